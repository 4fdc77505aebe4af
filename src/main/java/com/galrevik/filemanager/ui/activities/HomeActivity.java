/*
 * Runs the file manager's home screen, which holds category buttons that open media, document,
 * app, download and directory screens, a storage pie chart and free/total space labels. onCreate
 * wires the click, touch and fling listeners and starts a background thread that posts cached
 * disk-usage data to the chart, rebuilds the cache, then posts the new data. onStart fills the
 * space labels and onResume redraws both pie charts. The static handler carries the thread's and
 * the beta check's work onto its looper, and backPressedTime holds the state for the two-press
 * exit.
 */
package com.galrevik.filemanager.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.app2.AppManagerMainActivity;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.datacenter.DiskUsageAnalyzer2;
import com.galrevik.filemanager.datacenter.DiskUsageCache;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.services.TService;
import com.galrevik.filemanager.tools.TToolBoxs;
import com.galrevik.filemanager.ui.PieChartView;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.audio.AudioActivity;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.ui.docs.DocsActivity;
import com.galrevik.filemanager.ui.download.DownloadActivity;
import com.galrevik.filemanager.ui.pic.PicActivity;
import com.galrevik.filemanager.ui.settings.AboutActivity;
import com.galrevik.filemanager.ui.settings.SettingActivity;
import com.galrevik.filemanager.ui.video.VideoActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    protected static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Static, so it is created once when the class is initialised and bound to that thread's
     * looper; every runnable posted below, including those touching views, runs there.
     */
    private static final Handler handler = new Handler();
    private RelativeLayout mDirectoryLayout;
    private GestureDetector mGestureDetector;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    private long backPressedTime = 0;
    @Override
    protected boolean supportRestoreState() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms. For example, with a press at 10000 and the field
        // at 0, the gap 10000 is over 2000, so the hint shows and 10000 is stored. A second press
        // at 11500 has a gap of 1500 and finishes the activity. A gap of exactly 2000 also exits,
        // since the test is strictly greater.
        if ((System.currentTimeMillis() - backPressedTime) > 2000) {
            Toast.makeText(getBaseContext(), R.string.exit_tips, Toast.LENGTH_SHORT).show();
            backPressedTime = System.currentTimeMillis();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        strictMode();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        StringUtils.init(this);

        initClickEvents();

        gestureDetector();

        // Started before the inner chart and the directory button are set up; the disk work only
        // posts to the handler, so its view updates run after onCreate returns.
        asynUpdateDiskInfo();

        PieChartView pcvInner = (PieChartView) findViewById(R.id.home_chart_inner);
        pcvInner.setBackgroundColor(Color.WHITE);
        // The inner chart gets a single white slice of weight 1.0, so it draws as a full white
        // disc over the outer chart.
        PieChartView.ItemData itemData = new PieChartView.ItemData();
        itemData.mNumber = 1.0d;
        itemData.mColor = Color.WHITE;
        List<PieChartView.ItemData> blankData = new ArrayList<>();
        blankData.add(itemData);
        pcvInner.setItemDatas(blankData);

        mDirectoryLayout = (RelativeLayout) findViewById(R.id.home_dir_button);
        // The directory layout also gets the shared click listener in initClickEvents; this touch
        // listener only recolours its label and feeds the gesture detector.
        mDirectoryLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                TextView titleText = (TextView)findViewById(R.id.bt_dir_text);

                // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change the label colour. Every other
                // action leaves it as it is.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                        if (titleText != null) {
                            titleText.setTextColor(getResources().getColor(R.color.home_bt_text_press));
                        }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                        if (titleText != null) {
                            titleText.setTextColor(getResources().getColor(android.R.color.white));
                        }
                    break;
                default:
                    break;
                }

                // The gesture detector's result is returned. Its onDown returns false, so the
                // layout's own click listener (tag 5 in ButtonOnClickListener) still gets the
                // touch; onFling returns true, so a fling's release does not click as well.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        checkIsBeta();
    }

    /**
     * Builds the detector used by the directory button's touch listener, so it must run before any
     * touch reaches that button. Every callback but onFling declines the event.
     */
    public void gestureDetector() {
        mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling in any direction or speed opens the directory screen with the
                // "isHomeLaunch" extra, unlike a tap, which passes the "launch" extra instead.
                Intent dir = new Intent(getBaseContext(), DirectFragmentActivity.class);
                dir.putExtra("isHomeLaunch", true);
                startActivity(dir);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.stop);
                // Consumes the release, so the button's click does not open the screen again.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The three items are added from string resources, so onOptionsItemSelected below tells
        // them apart by title text.
        ViewHub.addOverflowItems(menu, R.string.menu_tools, R.string.home_item_setting,
                R.string.setting_about);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If no view has that id, the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // id of the overflow menu button
            View view = findViewById(1862270977);
            if (view != null) {
                view.performClick();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        final String title = item.getTitle().toString();
        // Items are matched on their displayed title against the same strings used to add them.
        // Settings also finishes this activity after starting its screen, while About and Tools
        // leave it on the back stack; any other title goes to the superclass.
        if (title.equals(getResources().getString(R.string.home_item_setting))) {
            Intent it = new Intent(this, SettingActivity.class);
            startActivity(it);
            finish();
        }else if (title.equals(StringUtils.getStr(this, R.string.setting_about))) {
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
        }else if (title.equals(StringUtils.getStr(this, R.string.menu_tools))) {
            Intent i = new Intent(this, TToolBoxs.class);
            startActivity(i);
        }else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onStart() {

        // Runs on each start, so the labels show the current free and total space from
        // DiskUsageAnalyzer2 as a label, a space, then a size string from
        // Formatter.formatFileSize.
        Context context = getBaseContext();
        // disk usage
        StringBuilder usage = new StringBuilder();
        usage.append(getString(R.string.disk_free_size)).append(" ");
        long freeSize = (long) DiskUsageAnalyzer2.getFreeSpace();
        usage.append(Formatter.formatFileSize(context, freeSize));
        ((TextView) findViewById(R.id.disk_usage_free)).setText(usage.toString());

        // Clears the builder so it can be reused for the total-space label.
        usage.setLength(0);
        usage.append(getString(R.string.disk_total_size)).append(" ");
        long totalSpace = DiskUsageAnalyzer2.getTotalSpace();
        usage.append(Formatter.formatFileSize(context, totalSpace));
        ((TextView) findViewById(R.id.disk_usage_total)).setText(usage.toString());

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * One instance serves every home button and routes on the view's tag. The tag must be a string
     * of digits, since Integer.valueOf throws NumberFormatException on a missing or non-numeric
     * tag. Tags 0 to 6 each start one screen; any other number starts nothing.
     */
    private class ButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String temp = (String) v.getTag();
            Integer tag = Integer.valueOf(temp);
            Context context = getBaseContext();
            int pageTitle = 0;

            Intent intent;
            switch (tag) {
                case 0:
                    pageTitle = R.string.home_item_music;
                    intent = new Intent(context, AudioActivity.class);
                    startActivity(intent);
                    break;

                case 1:
                    pageTitle = R.string.home_item_pic;
                    intent = new Intent(context, PicActivity.class);
                    startActivity(intent);
                    break;

                case 2:
                    pageTitle = R.string.home_item_video;
                    intent = new Intent(context, VideoActivity.class);
                    startActivity(intent);
                    break;
                case 3:
                    pageTitle = R.string.home_item_file;
                    intent = new Intent(context, DocsActivity.class);
                    startActivity(intent);
                    break;
                case 4:
                    pageTitle = R.string.home_item_app;
                    intent = new Intent(context, AppManagerMainActivity.class);
                    startActivity(intent);
                    break;

                case 5:
                    pageTitle = R.string.home_item_dir;
                    intent = new Intent(context, DirectFragmentActivity.class);
                    // Only tag 5 slides the new screen in from the bottom, the same animation the
                    // fling uses.
                    intent.putExtra("launch", DirectFragmentActivity.LAUNCH_FROM_HOME);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stop);

                    break;
                case 6:
                    pageTitle = R.string.home_item_download;
                    intent = new Intent(context, DownloadActivity.class);
                    startActivity(intent);

                    break;
                default:
                    break;
            }

            // infoc
            if (pageTitle != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("home_enter_").append(getResources().getString(pageTitle));
                TInfoc.onEvent(sb.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops TService when the home screen is destroyed, whatever screen started it.
        stopService(new Intent(this, TService.class));
        super.onDestroy();
    }

    private void strictMode() {
    }

    private void initClickEvents() {
        // The shared listener is set on each category button; their layout tags decide which
        // screen opens.
        View.OnClickListener listener = new ButtonOnClickListener();

        findViewById(R.id.home_music_button).setOnClickListener(listener);
        findViewById(R.id.home_img_button).setOnClickListener(listener);
        findViewById(R.id.home_vedio_button).setOnClickListener(listener);
        findViewById(R.id.home_doc_button).setOnClickListener(listener);
        findViewById(R.id.home_app_button).setOnClickListener(listener);

        findViewById(R.id.home_setting_button).setOnClickListener(listener);

        findViewById(R.id.home_dir_button).setOnClickListener(listener);
        // disk usage

        findViewById(R.id.diskusage_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system's internal storage settings and records the
                // "open_system_storage" event.
                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivity(intent);
                TInfoc.onEvent("open_system_storage");
            }

        });

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Redraws both charts each time the screen comes back to the front, after data set by the
        // background thread or in onCreate.
        refreshDiskPie();
    }

    private void refreshDiskPie() {
        PieChartView pcv = (PieChartView) findViewById(R.id.home_chart_view);
        pcv.refresh();

        PieChartView pcv1 = (PieChartView) findViewById(R.id.home_chart_inner);
        pcv1.refresh();
    }

    private void asynUpdateDiskInfo(){
        final PieChartView pcv = (PieChartView) findViewById(R.id.home_chart_view);
        // Until slices are set, the chart shows the free-space colour as its background.
        pcv.setBackgroundColor(getResources().getColor(R.color.home_pie_free));
        new Thread(){
            @Override
            public void run() {
                // The first post shows any cached usage straight away, or the calculating
                // indicator if there is no cache yet. It is queued before the refresh, so the
                // cached chart can appear while the refresh runs on this background thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        DiskUsageCache.CacheData usageData = DiskUsageCache.getInstance().getCache(getBaseContext());
                        if (usageData != null) {
                            pcv.setItemDatas(usageData.mChartItemsData);
                            findViewById(R.id.disk_usage_txt).setVisibility(View.VISIBLE);
                            findViewById(R.id.calculating).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.calculating).setVisibility(View.VISIBLE);
                            findViewById(R.id.disk_usage_txt).setVisibility(View.INVISIBLE);
                        }
                    }
                });
                // Blocks this background thread, not the UI, while the cache is rebuilt.
                DiskUsageCache.getInstance().refreshCache(getBaseContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Skips the update once the activity is finishing. If the rebuilt cache is
                        // still null, nothing changes and the calculating indicator stays visible.
                        if (!isFinishing()) {
                            DiskUsageCache.CacheData usageData = DiskUsageCache.getInstance().getCache(getBaseContext());
                            if (usageData != null) {
                                pcv.setItemDatas(usageData.mChartItemsData);
                                refreshDiskPie();
                                findViewById(R.id.calculating).setVisibility(View.GONE);
                                findViewById(R.id.disk_usage_txt).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                super.run();
            }
        }.start();
    }

    /**
     * Only when the version name contains "beta", a dialog showing that name is posted to the
     * handler with a 300 ms delay; its OK button just dismisses it.
     */
    private void checkIsBeta() {
        Context context = getBaseContext();
        final String code = Utils.getVersionName(context);
        if (code.indexOf("beta") != -1) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Debug");
                    builder.setMessage(code);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }

                    });
                    builder.create().show();
                }
            }, 300);
        }
    }
}
