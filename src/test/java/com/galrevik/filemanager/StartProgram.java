/*
 * Drives one launch step by step. It resolves the launcher activity, builds each activity with
 * Robolectric, starts the services it queued, and then takes its next started activity. This
 * repeats until Home2Activity appears or five steps pass. A screen that starts nothing and stays
 * open is waited on through HomeDriver and tapped. Every screen goes through show, which uses the
 * shared mShots counter to number its PNG.
 */
package com.galrevik.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.ui.activities.Home2Activity;
import com.galrevik.filemanager.ui.activities.HomeDriver;
import com.galrevik.filemanager.ui.customview.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program on its host, Robolectric: registers the stand-ins the host lacks (the
 * MediaStore), sends the launcher's Intent to the activity the manifest names for it
 * (LaunchActivity), runs the services the screens start, and follows the activities they start
 * until the home screen, Home2Activity, shows. On a first launch the splash shows until its
 * button appears, which it then taps. It prints the texts of each screen and saves a screenshot
 * of each under target/ (start-1.png, ...).
 *
 * Kept out of the test run by its name; run it with
 * {@code mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Keeps each created service referenced. The list's size also numbers their start ids 1, 2 and
     * so on.
     */
    private final List<Service> mServices = new ArrayList<Service>();
    private int mShots = 0;

    @Test
    public void start() throws Exception {
        MediaStoreStandInInstaller.install();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        // The first match is used. Setting the class name makes the intent explicit, so
        // getComponent() in the loop is not null.
        launcher.setClassName(mApp.getPackageName(), found.get(0).activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Intent next = launcher;
        Activity shown = null;
        // The cap of five steps makes a loop between screens end in the assertion below instead of
        // running forever.
        for (int step = 0; step < 5 && next != null; step++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + cls.getSimpleName() + " " + next);
            // setup() brings the activity through create, start and resume and makes it visible,
            // so the window has a size when it is screenshotted.
            shown = Robolectric.buildActivity(cls, next).setup().get();
            // Services are drained after every screen, since a screen may ask for one while it
            // starts.
            runStartedServices();
            if (cls == Home2Activity.class) {
                break;
            }
            next = shadowOf(shown).getNextStartedActivity();
            // A screen that started nothing and is not finishing is waiting for the user; only the
            // splash is expected to do this.
            if (next == null && !shown.isFinishing()) {
                // The first launch's splash: its button shows after the preload, then it is tapped.
                final View go = shown.findViewById(R.id.launch_page_button);
                HomeDriver.waitUntil("the splash's button", () -> go.getVisibility() == View.VISIBLE);
                show(shown, "");
                go.performClick();
                // If the tap starts nothing either, next is null and the loop ends.
                next = shadowOf(shown).getNextStartedActivity();
            }
        }
        if (!(shown instanceof Home2Activity)) {
            throw new AssertionError("the home screen did not show, last: " + shown);
        }
        HomeView ring = HomeDriver.showRing(shown);
        String[] icons = shown.getResources().getStringArray(R.array.icon_type);
        show(shown, "  home icons: " + Arrays.toString(icons) + "\n  storage used: "
                + (int) HomeDriver.ringPercent(ring) + "%");
    }

    /** Creates and starts the services the screens asked for, as the system would. */
    private void runStartedServices() throws Exception {
        Intent svc;
        while ((svc = shadowOf(mApp).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(svc.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("service: " + cls.getSimpleName());
            // The start id is the number of services already started plus one, so the first
            // service gets 1.
            mServices.add(Robolectric.buildService(cls, svc).create().startCommand(0, mServices.size() + 1).get());
        }
    }

    private void show(Activity activity, String more) throws Exception {
        // The counter is incremented before the name is built, so the first file is start-1.png.
        File png = screenshot(activity, new File("target/start-" + (++mShots) + ".png"));
        System.out.println("screen: " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String text : HomeDriver.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (more.length() > 0) {
            System.out.println(more);
        }
    }

    /** Draws the activity's window into a PNG file. */
    private static File screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, which setup() does, because createBitmap
        // rejects a width or height of zero.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // Creates target/ when it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
