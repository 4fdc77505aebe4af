/*
 * Runs the home screen: a HomeView of icons whose clicks open the media, document, download, app,
 * directory and tool screens or the system storage settings, plus an overflow menu for settings,
 * rating and about. A disk usage pie is zeroed in onStop and refreshed 300 ms after each onResume.
 * A language-switch broadcast only sets a flag. The next onStart acts on that flag by relaunching
 * LaunchActivity and finishing this screen, and it marks mIsReStart so onDestroy leaves TService
 * running. The service is started in onCreate, and the receiver registered there is unregistered
 * in onDestroy.
 */
package com.galrevik.filemanager.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.app2.AppManagerMainActivity;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.datacenter.DiskUsageAnalyzer2;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.services.TService;
import com.galrevik.filemanager.tools.TToolBoxs;
import com.galrevik.filemanager.ui.TGuideUserToRate;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.audio.AudioActivity;
import com.galrevik.filemanager.ui.customview.HomeView;
import com.galrevik.filemanager.ui.customview.IconObj;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.ui.docs.DocsActivity;
import com.galrevik.filemanager.ui.download.DownloadActivity;
import com.galrevik.filemanager.ui.pic.PicActivity;
import com.galrevik.filemanager.ui.settings.AboutActivity;
import com.galrevik.filemanager.ui.settings.SettingActivity;
import com.galrevik.filemanager.ui.video.VideoActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class Home2Activity extends BaseActivity {

    protected static final String TAG = Home2Activity.class.getSimpleName();
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long backPressedTime;
    /**
     * Written by the receiver on the main thread and read in onStart.
     */
    private volatile boolean mLanguageChanged = false;
    
    private static final Handler handler = new Handler();
    private LanguageChangeReceiver mLanguageChangeReceiver = new LanguageChangeReceiver();
	private boolean mIsReStart = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	strictMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);

        StringUtils.init(this);
        mHomeView = (HomeView)findViewById(R.id.homeview);
        mHomeView.setIconOnClickListener(new IconOnClickListeners());
        
        checkIsBeta();
        
        IntentFilter it = new IntentFilter();
        it.addAction(TBroadcastSender.ACTION_LANGUAGE_SWITCH);
        registerReceiver(mLanguageChangeReceiver, it);
        
        Intent intent = new Intent(this, TService.class);
        startService(intent);
    }
    
    /**
     * Returning true keeps BaseActivity.onCreate from finishing this screen when it is recreated,
     * and lets its fragments be restored.
     */
    @Override
    protected boolean supportRestoreState() {
    	return true;
    }
    
    @Override
    public void onBackPressed() {
    	// Two presses within 2000 ms exit. A press at t=0 shows the toast and stores 0. A press at
    	// t=1500 gives 1500, not above 2000, so the activity closes; a press at t=2500 would
    	// instead show the toast again and restart the window.
    	if ((System.currentTimeMillis() - backPressedTime) > 2000) {
    		showToast(R.string.exit_tips);
    		backPressedTime = System.currentTimeMillis();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	ViewHub.addOverflowItems(menu, R.string.home_item_setting, R.string.menu_google_play_rate, R.string.setting_about);
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // overflow menu button of the action bar
            View optionBtn = findViewById(1862270977); 
            if (optionBtn != null) {
                optionBtn.performClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by their title text, so two menu entries with the same text would both
        // take the first matching branch.
        String title = item.getTitle().toString();
        if (title.equals(getResources().getString(R.string.home_item_setting))) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (title.equals(StringUtils.getStr(this, R.string.setting_about))) {
        	Intent intent = new Intent(this, AboutActivity.class);
        	startActivity(intent);
        } else if (title.equals(StringUtils.getStr(this, R.string.menu_google_play_rate))) { 
        	// 界面菜单
        	TGuideUserToRate.showGooglePlayDetail(this);
        	TInfoc.onEvent("Manual_Rate_From_Menu");
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
 
    @Override
    protected void onStart() {
        super.onStart();
        
        // The flag is consumed once, so the relaunch happens only on the first start after the
        // broadcast.
        if (mLanguageChanged) {
        	mLanguageChanged = false;
        	mIsReStart = true; // INFO 此处修改目的在于告诉onDestroy不要执行stopService()
        	Log.d(TAG, "language changed");
            switchLanguage(StringUtils.getLocale(SpConfig.getLanguage(this)));
            Intent intent = new Intent(this, LaunchActivity.class);
            // CLEAR_TOP with NEW_TASK closes any activities above an existing LaunchActivity in
            // the task, so the app is rebuilt under the newly applied locale.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Context context = getBaseContext();
            // The rate check runs only on starts without a pending relaunch, and the rate state is
            // recorded right after the dialog is shown.
            if (TGuideUserToRate.canGuideUserToRate(context)) {
                TGuideUserToRate.showRateDialog(this);
                SpConfig.setGuidedRate(context);
            }
        }
    }
    
	@Override
    protected void onStop() {
        super.onStop();
        // The pie shows zero from here until the delayed refresh that follows the next onResume.
        mHomeView.setUsageRate(0.0f);
    }
    
    @Override
    protected void onDestroy() {
        // Stopping TService happens only on a normal exit, not after the language-change
        // relaunch; the receiver is unregistered on both.
        if(!mIsReStart){
        	Intent intent = new Intent(this, TService.class);
            stopService(intent);
        }
        unregisterReceiver(mLanguageChangeReceiver);
        super.onDestroy();
    }

    class LanguageChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares against the one action registered for, so other intents are ignored.
            if(intent.getAction().equals(TBroadcastSender.ACTION_LANGUAGE_SWITCH)){
                mLanguageChanged = true;
            }
        } 
    }
    
    private class IconOnClickListeners implements IconObj.IconOnClickListener {
        @Override
        public void onClick(MotionEvent e, IconObj v) {
            int iconId = v.getId();
            Context context = Home2Activity.this.getBaseContext();
            // Stays 0 for the storage icon and for any id not listed, so no home_enter_ event is
            // sent for them; the storage case logs its own event.
            int pageTitle = 0;
            switch(iconId) {
            case HomeView.ACTIVITY_PIC:// 图片
            	pageTitle = R.string.home_item_pic;
                Intent intent = new Intent(context, PicActivity.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_MUSIC:// 音乐
            	pageTitle = R.string.home_item_music;
                intent = new Intent(context, AudioActivity.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_VIDEOS:// 视频
            	pageTitle = R.string.home_item_video;
                intent = new Intent(context, VideoActivity.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_DOCS:// 文档
            	pageTitle = R.string.home_item_file;
                intent = new Intent(context, DocsActivity.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_DOWNLOAD:// 下载
            	pageTitle = R.string.home_item_download;
                intent = new Intent(context, DownloadActivity.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_APPS:// 应用
            	pageTitle = R.string.home_item_app;
                intent = new Intent(context, AppManagerMainActivity.class);
                Home2Activity.this.startActivity(intent);
                break;

            case HomeView.ACTIVITY_DIRECTORY:// 文件浏览器
                pageTitle = R.string.home_item_dir;
                intent = new Intent(context, DirectFragmentActivity.class);
                // The launch extra tells the directory screen it was opened from home.
                intent.putExtra("launch", DirectFragmentActivity.LAUNCH_FROM_HOME);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_TOOLBOX:// 工具
            	pageTitle = R.string.menu_tools;
                intent = new Intent(context, TToolBoxs.class);
                Home2Activity.this.startActivity(intent);
                break;
                
            case HomeView.ACTIVITY_DATA:// 存储
            	intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            	Home2Activity.this.startActivity(intent);
            	TInfoc.onEvent("open_system_storage");
            	break;
            }
            
            if (pageTitle != 0) {
                // The event name uses the string resolved in the current language, so the same
                // icon yields different names per language; a title resolving to Music gives
                // home_enter_Music.
                String eventId = "home_enter_" + getResources().getString(pageTitle);
                TInfoc.onEvent(eventId);
            }
        }
    }
    
    private void strictMode(){
    }
    
    private HomeView mHomeView;
    
    @Override
    protected void onResume() {
        super.onResume();
        final Timer timer = new Timer();
        // Delays the refresh by 300 ms on a timer thread; the pie update itself is posted back to
        // the UI thread because HomeView is a view.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The only task: its timer's thread ends once it has run.
                timer.cancel();
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        refreshDiskPie();
                    }
                });
            }
        }, 300);
    }

    private void refreshDiskPie() {
        double free = DiskUsageAnalyzer2.getFreeSpace();
        long total = DiskUsageAnalyzer2.getTotalSpace();
        Log.v(TAG, "free:" + free + " total:" + total);
        // free is a double, so the subtraction and division run in floating point instead of
        // truncating to 0: free 25e9 and total 100e9 give (100e9 - 25e9) / 100e9 = 0.75.
        float usageRate = (float) ((total - free) / total);
        mHomeView.setUsageRate(usageRate);
    }
    
    private void checkIsBeta() {
        Context context = getBaseContext();
        // Any version name containing beta shows a dialog holding that name 300 ms after onCreate,
        // posted on the shared static handler.
        final String code = Utils.getVersionName(context);
        if (code.indexOf("beta") != -1) { // INFO 显示debug版本对话框
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home2Activity.this);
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
