/*
 * Robolectric tests of the start screen, the home screens and their helpers, run on a 360 by 640
 * dp screen. Each test builds its activities with Robolectric, drives them through HomeDriver or
 * by direct clicks, and reads what they started from the shadow queues. Every
 * getNextStartedActivity call removes one Intent, so the asserts must follow the order in which
 * the screens start things. Services are built and started by hand from the Intents the activities
 * recorded.
 */
package com.galrevik.filemanager.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.app.AppManagerActivity;
import com.galrevik.filemanager.app2.AppManagerMainActivity;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.datacenter.DiskUsageAnalyzer2;
import com.galrevik.filemanager.services.TPreloadService;
import com.galrevik.filemanager.services.TService;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.tools.TToolBoxs;
import com.galrevik.filemanager.ui.audio.AudioActivity;
import com.galrevik.filemanager.ui.customview.HomePageButton;
import com.galrevik.filemanager.ui.customview.HomeView;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.ui.directory.ProgressBarDemo;
import com.galrevik.filemanager.ui.docs.DocsActivity;
import com.galrevik.filemanager.ui.download.DownloadActivity;
import com.galrevik.filemanager.ui.pic.PicActivity;
import com.galrevik.filemanager.ui.settings.AboutActivity;
import com.galrevik.filemanager.ui.settings.SettingActivity;
import com.galrevik.filemanager.ui.video.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Jobs of the start and the home screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeJobsTest {
    /** Only layouts name it, and jt compiles what the test names. */
    static final Class<?> XML_ONLY = HomePageButton.class;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File sd = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test: MediaStoreStandInInstaller.install, an existing external storage
     * root, and the CacheManager caches emptied, since that singleton keeps its state from test to
     * test.
     */
    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        sd.mkdirs();
        CacheManager.getInstance().clearAllCache();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galrevik.filemanager", LaunchActivity.class.getName());
    }

    /**
     * Takes the next Intent from the queue, so each call checks one start; with none queued,
     * getComponent is called on null and the test fails.
     */
    private static void assertStarted(Activity from, Class<?> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
    }

    private void laterLaunch() {
        // commit writes at once, before the next activity reads first_launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_launch", false).commit();
    }

    @Test
    public void firstLaunchSplashShowsButtonAfterPreloadThenHome_laterLaunchGoesHome() {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
        View go = splash.findViewById(R.id.launch_page_button);
        View bar = splash.findViewById(R.id.launch_page_progress_bar);
        assertEquals(View.GONE, go.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The splash only records the service start; the test builds TPreloadService from that
        // Intent and runs onStartCommand itself, and the service stopping itself shows the preload
        // is over.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(TPreloadService.class.getName(), svc.getComponent().getClassName());
        TPreloadService preload = Robolectric.buildService(TPreloadService.class, svc).create().startCommand(0, 1).get();
        // waitUntil idles without moving the clock, so the button here comes from the finished
        // preload and not from the 3 s timer that the next test checks.
        HomeDriver.waitUntil("button after the preload", () -> go.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(shadowOf(preload).isStoppedBySelf());
        go.performClick();
        assertStarted(splash, Home2Activity.class);
        assertTrue(splash.isFinishing());

        // A second LaunchActivity in the same test goes to Home2Activity and finishes without
        // showing the button.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
        assertStarted(again, Home2Activity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashButtonAppearsAfterThreeSecondsWithoutPreload() {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
        View go = splash.findViewById(R.id.launch_page_button);
        // The clock moves 2900 ms, just short of 3 s, then 200 ms more to 3100 ms, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, go.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, go.getVisibility());
    }

    @Test
    public void homeRingShowsUsedShareAndIconsOpenTheScreens() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        HomeView hv = HomeDriver.showRing(home);
        // Used share in percent: with 100 GB total and 40 GB usable this is 60, and the ring may
        // differ from it by one point.
        double used = 100d * (sd.getTotalSpace() - sd.getUsableSpace()) / sd.getTotalSpace();
        assertEquals(used, HomeDriver.ringPercent(hv), 1d);
        // screens[i] is the activity that icon i opens, for icons 0 to 7; icon 8 opens the storage
        // settings.
        Class<?>[] screens = { PicActivity.class, AudioActivity.class, VideoActivity.class, DocsActivity.class,
                DownloadActivity.class, AppManagerMainActivity.class, DirectFragmentActivity.class, TToolBoxs.class };
        for (int i = 0; i < screens.length; i++) {
            HomeDriver.tapIcon(hv, i);
            Intent it = shadowOf(home).getNextStartedActivity();
            assertEquals("icon " + i, screens[i].getName(), it.getComponent().getClassName());
            // Only icon 6, DirectFragmentActivity, passes launch=1; every other icon passes none,
            // which reads as 0.
            assertEquals(i == 6 ? 1 : 0, it.getIntExtra("launch", 0));
            // Each tap starts exactly one activity.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        HomeDriver.tapIcon(hv, 8);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void homeMenuOpensSettingsAboutAndStore_backTwiceExits() {
        laterLaunch();
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        HomeDriver.chooseMenu(home, "Settings");
        assertStarted(home, SettingActivity.class);
        HomeDriver.chooseMenu(home, "About");
        assertStarted(home, AboutActivity.class);
        // From here on, an Intent that no activity resolves fails to start, so without a store the
        // app shows its toast instead of starting anything.
        shadowOf(app).checkActivities(true);
        HomeDriver.chooseMenu(home, "Rate on Google Play");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Google Play is not installed", ShadowToast.getTextOfLatestToast());
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Registering the store's activity with a VIEW filter for market: URIs lets the same menu
        // item start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(play, market);
        HomeDriver.chooseMenu(home, "Rate on Google Play");
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.galrevik.filemanager", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());

        // The first Back only shows the toast; a second one right after it finishes the screen.
        home.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void ratePromptOnceMoreThanADayAfterInstall() {
        laterLaunch();
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour: 23 hours after install is too soon for the prompt, while the 25
        // hours set below is late enough.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("install_time", now - 23 * 3600000L).commit();
        Robolectric.buildActivity(Home2Activity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("install_time", now - 25 * 3600000L).commit();
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.galrevik.filemanager", shadowOf(home).getNextStartedActivity().getDataString());
        // reset forgets the earlier dialog, so a prompt from the third home screen would be the
        // latest one again; none comes, as the prompt is shown only once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Home2Activity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cacheServiceEmptiesCachesOnFileChangeAndStopsWithHome() {
        laterLaunch();
        ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(TService.class.getName(), svc.getComponent().getClassName());
        // As with the preload, the recorded start of TService is run by hand before the caches can
        // fill.
        Robolectric.buildService(TService.class, svc).create().startCommand(0, 1);
        final DocCache cache = CacheManager.getInstance().getDocCache();
        HomeDriver.waitUntil("preloaded lists", () -> cache.getPics() != null && cache.getVideos() != null);
        TBroadcastSender.fileChanged(app);
        // idle delivers the file-changed broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cache.getPics());
        assertNull(cache.getVideos());
        home.pause().stop().destroy();
        // Destroying the home screen stops TService, which shows up as the next stopped service.
        assertEquals(TService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void olderHomeScreensShowSpaceAndPieAndOpenTheScreens() {
        // buttons[i] opens screens[i]; home_setting_button opens DownloadActivity.
        int[] buttons = { R.id.home_music_button, R.id.home_img_button, R.id.home_vedio_button, R.id.home_doc_button,
                R.id.home_app_button, R.id.home_dir_button, R.id.home_setting_button };
        Class<?>[] screens = { AudioActivity.class, PicActivity.class, VideoActivity.class, DocsActivity.class,
                AppManagerMainActivity.class, DirectFragmentActivity.class, DownloadActivity.class };
        for (Class<? extends Activity> cls : new Class[] { HomeActivity.class, HomeOldActivity.class }) {
            final Activity home = Robolectric.buildActivity(cls).setup().get();
            List<String> texts = HomeDriver.texts(home.findViewById(android.R.id.content));
            assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Music", "Pictures", "Videos",
                    "Documents", "Apps", "Downloads", "Files")));
            assertTrue(((TextView) home.findViewById(R.id.disk_usage_free)).getText().toString().startsWith("Free: "));
            assertTrue(((TextView) home.findViewById(R.id.disk_usage_total)).getText().toString().startsWith("Total: "));
            HomeDriver.waitUntil("pie", () -> home.findViewById(R.id.calculating).getVisibility() == View.GONE
                    && home.findViewById(R.id.disk_usage_txt).getVisibility() == View.VISIBLE);
            for (int i = 0; i < buttons.length; i++) {
                home.findViewById(buttons[i]).performClick();
                // Only HomeOldActivity's Apps button, index 4, opens AppManagerActivity instead of
                // AppManagerMainActivity.
                Class<?> want = i == 4 && cls == HomeOldActivity.class ? AppManagerActivity.class : screens[i];
                Intent it = shadowOf(home).getNextStartedActivity();
                assertEquals(want.getName(), it.getComponent().getClassName());
                // Only the Files button, index 5, passes launch=1.
                assertEquals(i == 5 ? 1 : 0, it.getIntExtra("launch", 0));
            }
            home.findViewById(R.id.diskusage_layout).performClick();
            assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
            if (cls == HomeOldActivity.class) { // a fling on the Files button opens the browser once
                View dir = home.findViewById(R.id.home_dir_button);
                // Down, move and up, 10 ms apart, at a quarter, a half and three quarters of the
                // button's width: for a 200 px button, x is 50, 100 and then 150, all at half its
                // height.
                float w = dir.getWidth(), y = dir.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i < 3; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                    dir.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, w * (i + 1) / 4f, y, 0));
                }
                shadowOf(Looper.getMainLooper()).idle();
                // isHomeLaunch marks the start that the fling made.
                assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("isHomeLaunch", false));
                assertNull(shadowOf(home).getNextStartedActivity());
            }
        }
    }

    @Test
    public void progressBarDemoButtonsMoveTheBarsAndOpenDialogs() {
        ProgressBarDemo demo = Robolectric.buildActivity(ProgressBarDemo.class).setup().get();
        android.widget.ProgressBar bar = (android.widget.ProgressBar) demo.findViewById(R.id.progress_horizontal);
        // Each press moves a bar by one: the presses give 51 and 77, and one decrease each brings
        // them to 50 and 76.
        demo.findViewById(R.id.increase).performClick();
        demo.findViewById(R.id.increase_secondary).performClick();
        demo.findViewById(R.id.increase_secondary).performClick();
        assertEquals(51, bar.getProgress());
        assertEquals(77, bar.getSecondaryProgress());
        demo.findViewById(R.id.decrease).performClick();
        demo.findViewById(R.id.decrease_secondary).performClick();
        assertEquals(50, bar.getProgress());
        assertEquals(76, bar.getSecondaryProgress());
        // The two dialog buttons each show a progress dialog, checked here by its message.
        demo.findViewById(R.id.btn_yuanxing).performClick();
        assertEquals("这是一个圆形进度条对话框", shadowOf(ShadowProgressDialog.getLatestAlertDialog()).getMessage().toString());
        demo.findViewById(R.id.btn_changxing).performClick();
        assertTrue(shadowOf(ShadowProgressDialog.getLatestAlertDialog()).getMessage().toString().startsWith("这是一个长形"));
    }

    @Test
    public void diskUsageAddsUpFilesByKind() throws Exception {
        // File i gets 1000 × (i + 1) zero bytes: a.mp3 1000, b.JPG 2000, c.mp4 3000, d.pdf 4000
        // and e.bin 5000.
        String[] files = { "Music/a.mp3", "DCIM/b.JPG", "Movies/c.mp4", "Documents/d.pdf", "Download/e.bin" };
        for (int i = 0; i < files.length; i++) {
            File file = new File(sd, files[i]);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1000 * (i + 1)]);
            }
        }
        SparseArray<Double> usage = DiskUsageAnalyzer2.getDiskUsage(app);
        // Keys 1, 2, 3 and 5 hold exactly the bytes of a.mp3, b.JPG, c.mp4 and d.pdf; the
        // upper-case extension still counts.
        assertEquals(1000d, usage.get(1), 0d);
        assertEquals(2000d, usage.get(2), 0d);
        assertEquals(3000d, usage.get(3), 0d);
        assertEquals(4000d, usage.get(5), 0d);
        double used = DiskUsageAnalyzer2.getTotalSpace() - DiskUsageAnalyzer2.getFreeSpace();
        // Key 0 is the used space less the 1000 + 2000 + 3000 + 4000 = 10000 bytes counted above,
        // within 1e6 bytes, and key 4 holds nothing here.
        assertEquals(used - 10000d, usage.get(0), 1e6);
        assertNull(usage.get(4));
    }
}
