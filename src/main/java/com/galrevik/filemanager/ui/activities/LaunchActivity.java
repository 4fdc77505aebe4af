/*
 * First-run splash. On the first launch, as recorded in SpConfig, it shows a progress bar and a
 * hidden button that opens Home2Activity. The button appears after three seconds, when the
 * preload-finish broadcast arrives, or when the screen is started again after a stop. Later
 * launches go straight to Home2Activity and finish this screen. In every case TPreloadService is
 * started.
 */
package com.galrevik.filemanager.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.services.TPreloadService;

public class LaunchActivity extends Activity {

    private final static Handler handler = new Handler();
    /**
     * Set in onStop and never cleared, so once the screen has been stopped the three-second timer
     * no longer reveals the button; onStart does that instead through isReStart.
     */
    private boolean isStop;
    private MyReceiver receiver;
    private boolean isReStart = false;
    private static final boolean TEST_MODE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getBaseContext();
        // With TEST_MODE true, the splash would show on every launch.
        if (SpConfig.isFirstLaunch(context) || TEST_MODE) {
            SpConfig.disableFirstLaunch(context);
            SpConfig.setInstallTime(context);
            setContentView(R.layout.activity_launch);
            init();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isStop) {
                        showGotoBt();
                    }
                }
            }, 3000);
        } else {
            startMainActivity();
            finish();
        }
        
        TPreloadService.start(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so a broadcast sent while the screen is
        // stopped is missed. isReStart covers that by revealing the button on return.
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galrevik.filemanager.preload_finish");
        registerReceiver(receiver, filter);
        if (isReStart) {
            showGotoBt();
        }
    }

    @Override
    protected void onStop() {
        isStop = true;
        unregisterReceiver(receiver);
        receiver = null;
        isReStart = true;
        super.onStop();
    }

    private void startMainActivity() {
        Intent it = new Intent(this, Home2Activity.class);
        startActivity(it);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void init() {
        findViewById(R.id.launch_page_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity();
                finish();
            }
        });
    }
    
    private void showGotoBt() {
        findViewById(R.id.launch_page_button).setVisibility(View.VISIBLE);
        findViewById(R.id.launch_page_progress_bar).setVisibility(View.GONE);
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("com.galrevik.filemanager.preload_finish")) {
                    showGotoBt();
                }
            }
        }
    }
}
