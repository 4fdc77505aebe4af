/*
 * Home screen that shows storage usage in two pie charts and free/total text, and opens the
 * category screens. onCreate gives the buttons one shared click listener keyed on each view's
 * string tag. It adds a gesture detector so a fling on the directory button also opens the
 * directory screen. It starts a worker thread that shows any cached disk-usage chart, refreshes
 * the cache, then posts the new data back through the static handler. onStart rewrites the
 * free/total text each time the screen becomes visible, and onResume redraws both charts. Back
 * must be pressed twice within two seconds to leave, and onDestroy stops TService.
 */
package com.galrevik.filemanager.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.app.AppManagerActivity;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.datacenter.DiskUsageAnalyzer2;
import com.galrevik.filemanager.datacenter.DiskUsageCache;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.services.TService;
import com.galrevik.filemanager.tools.TToolBoxs;
import com.galrevik.filemanager.ui.PieChartView;
import com.galrevik.filemanager.ui.PieChartView.ItemData;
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

public class HomeOldActivity extends BaseActivity {
   
    /**
     * Time in milliseconds of the last back press that showed the exit tip; it starts at zero, so
     * the first press always shows the tip.
     */
    private long backPressedTime;
    /**
     * Built in gestureDetector() before onCreate sets the touch listener, which calls it on every
     * event, so that listener never sees it null.
     */
    private GestureDetector mGestureDetector;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * initialises this class; the disk-usage thread and the beta dialog both post their view work
     * through it.
     */
    private final static Handler handler = new Handler();
    protected static final String TAG = HomeOldActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	strictMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        StringUtils.init(this);
        initClickEvents();
        // Must run before the touch listener below is attached, because onTouch calls
        // mGestureDetector without a null check.
        gestureDetector();// 手势监听。
        asynUpdateDiskInfo();// 异步更新磁盘信息。

        // The inner chart gets a single white slice with weight 1, so it fills the whole chart
        // with one colour.
        PieChartView pcvInner = (PieChartView) findViewById(R.id.home_chart_inner);
        pcvInner.setBackgroundColor(Color.WHITE);
        ItemData itemData = new ItemData();
        itemData.mNumber= 1;
        itemData.mColor = Color.WHITE;
        List<ItemData> blankData= new ArrayList<ItemData>();
        blankData.add(itemData);
        pcvInner.setItemDatas(blankData);
        
        mDirectoryLayout = (RelativeLayout) findViewById(R.id.home_dir_button);
        // This button also gets the shared click listener in initClickEvents. Because onDown
        // returns false, the detector does not consume the touch, and the view's own click
        // handling still runs; only a fling consumes the release, so it does not also click.
        mDirectoryLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The title takes the pressed colour on DOWN and goes back to white on UP or
                // CANCEL, so a touch that is cancelled does not leave it highlighted.
                TextView titleText = (TextView) findViewById(R.id.bt_dir_text);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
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
                }
                return mGestureDetector.onTouchEvent(event);
            }
        });

        checkIsBeta();
    }
    
    @Override
    public void onBackPressed() {
        // Example: backPressedTime is 0 and back is pressed at 10000 ms, giving 10000 > 2000, so
        // the tip shows and 10000 is stored. A press at 11500 gives 1500, so super finishes the
        // screen. A press at 12500 instead would show the tip again.
        if (System.currentTimeMillis() - backPressedTime > 2000) {
            showToast(R.string.exit_tips);
            backPressedTime = System.currentTimeMillis();
        } else {
            super.onBackPressed(); 
        }
    }

    /**
     * 手势监听。实现：fling 时打开目录视图。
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
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {        
                    // Any fling opens the directory screen, whatever its direction or speed. This
                    // path sends the extra "isHomeLaunch", while the click path sends "launch"
                    // with LAUNCH_FROM_HOME, so the directory screen gets a different extra
                    // depending on how it was opened.
                    Intent dir = new Intent(getBaseContext(), DirectFragmentActivity.class);
                    dir.putExtra("isHomeLaunch", true);
                    startActivity(dir);
                    overridePendingTransition(R.anim.slide_in_bottom,
                            R.anim.stop);
                // Consumes the release, so the button's click does not open the screen again.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected tells these three items apart by their title text, not by id.
        ViewHub.addOverflowItems(menu, R.string.menu_tools, R.string.home_item_setting, R.string.setting_about);
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the menu key this looks up a view by a fixed numeric id and clicks it. If no such
        // view exists, the key falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = findViewById(1862270977);
            if (view != null) {
                view.performClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 设置 菜单监听。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Titles are compared with the same string resources used in onCreateOptionsMenu, so two
        // items with equal text would both go to the first matching branch.
        String title = item.getTitle().toString();
        if (title.equals(getResources().getString(R.string.home_item_setting))) {
            Intent it = new Intent(this, SettingActivity.class);
            startActivity(it);
            // Settings also finishes this home screen, while About and Tools leave it on the back
            // stack.
            this.finish();
        } else if (title.equals(StringUtils.getStr(this, R.string.setting_about))) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
        }else if (title.equals(StringUtils.getStr(this, R.string.menu_tools))) {
            Intent i = new Intent(this, TToolBoxs.class);
            startActivity(i);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        Context context = getBaseContext();
        // The values are re-read each time the screen starts; Formatter turns the byte counts into
        // short human-readable sizes with units.
        String s = getString(R.string.disk_free_size) + " " + Formatter.formatFileSize(context, (long)DiskUsageAnalyzer2.getFreeSpace());
        TextView txt = (TextView) findViewById(R.id.disk_usage_free);
        txt.setText(s);
        
        s = getString(R.string.disk_total_size) + " " + Formatter.formatFileSize(context, DiskUsageAnalyzer2.getTotalSpace());
        txt = (TextView) findViewById(R.id.disk_usage_total);
        txt.setText(s);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Stops TService when the home screen is destroyed.
    	stopService(new Intent(this, TService.class));
        super.onDestroy();
    }
    
    private void strictMode() {        
    }

    private void initClickEvents() {
        View.OnClickListener buttonListener = new ButtonOnClickListener();
        findViewById(R.id.home_music_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_img_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_vedio_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_doc_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_app_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_setting_button).setOnClickListener(buttonListener);
        findViewById(R.id.home_dir_button).setOnClickListener(buttonListener);
        // The disk-usage area opens the system internal-storage settings by action string and logs
        // an event.
        findViewById(R.id.diskusage_layout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                startActivity(intent); 
                TInfoc.onEvent("open_system_storage");
            }});
    }

    private class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each registered button must carry a decimal string tag. A missing or non-numeric tag
            // makes Integer.valueOf throw NumberFormatException. Tags 0 to 6 open a screen, and
            // any other value does nothing.
            Integer type = Integer.valueOf((String) v.getTag());
            Context context = getBaseContext();
            int pageTitle = 0;
            
            switch (type) {
            case 0: {
                pageTitle = R.string.home_item_music;
                Intent intent = new Intent(context, AudioActivity.class);
                startActivity(intent);

            }
                break;
            case 1: {
                pageTitle = R.string.home_item_pic;
                Intent intent = new Intent(context, PicActivity.class);
                startActivity(intent);
            }
                break;
            case 2: {
                pageTitle = R.string.home_item_video;
                Intent intent = new Intent(context, VideoActivity.class);
                startActivity(intent);
            }
                break;
            case 3: {
                pageTitle = R.string.home_item_file;
                Intent intent = new Intent(context, DocsActivity.class);
                startActivity(intent);
            }
                break;
            case 4: {
                pageTitle = R.string.home_item_app;
                Intent intent = new Intent(context, AppManagerActivity.class);
                startActivity(intent);
            }
                break;
            case 5: {
                pageTitle = R.string.home_item_dir;
                Intent dir = new Intent(context, DirectFragmentActivity.class);
                dir.putExtra("launch", DirectFragmentActivity.LAUNCH_FROM_HOME);
                startActivity(dir);
                overridePendingTransition(R.anim.slide_in_bottom,
                        R.anim.stop);
            }
                break;
            case 6: {
                pageTitle = R.string.home_item_download;
                Intent intent = new Intent(context, DownloadActivity.class);
                startActivity(intent);
            }
                break;
            default:
                break;
            }
            
            // pageTitle stays 0 for unknown tags, so only the seven handled cases log. For tag "2"
            // the id is "home_enter_" plus the video title string in the current locale, so the
            // event id changes with the device language.
            if (pageTitle != 0) {
                final String eventId = "home_enter_" + getResources().getString(pageTitle);
                TInfoc.onEvent(eventId);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws both charts each time the screen returns to the front, picking up data the
        // worker thread has already set.
        refreshDiskPie();
    }
    
    private void refreshDiskPie() {
        PieChartView pcv = (PieChartView) findViewById(R.id.home_chart_view);
        pcv.refresh();
        
        pcv = (PieChartView) findViewById(R.id.home_chart_inner);
        pcv.refresh();
    }
    
    private void asynUpdateDiskInfo() {
        final PieChartView pcv = (PieChartView) findViewById(R.id.home_chart_view);
        // The outer chart shows the free-space colour until usage data arrives.
        pcv.setBackgroundColor(getResources().getColor(R.color.home_pie_free));
        Thread thread = new Thread(){
            @Override
            public void run() {
                // First post: shows the cached chart and usage text if a cache exists, otherwise
                // the "calculating" indicator.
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

                // The scan runs on this worker thread, not on the handler's looper, so only the
                // posted runnables touch the views.
                DiskUsageCache.getInstance().refreshCache(getBaseContext());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update once the activity is finishing, since the scan can
                        // outlast the screen. If the cache is still null, the calculating
                        // indicator stays up.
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
        };
        thread.start();
        
    }
        
    /**
     * 提示调试信息
     */
    private void checkIsBeta() {
        Context context = getBaseContext();
        // Only a version name containing "beta" shows the debug dialog, 300 ms after onCreate,
        // with the version name as its message.
        final String code = Utils.getVersionName(context);
        if (code.indexOf("beta") != -1) {

            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeOldActivity.this);
                    builder.setTitle("Debug");
                    builder.setMessage(code);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }}, 300);
        }
    }

    /**
     * Set in onCreate to attach the press-colour touch listener to the directory button.
     */
    private RelativeLayout mDirectoryLayout;
}
