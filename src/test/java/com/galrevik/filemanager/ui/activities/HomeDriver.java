/*
 * Helpers that act on the home screens as a user would and then wait for the results under
 * Robolectric. showRing must run before tapIcon, because the icons take no taps until the ring's
 * animation is over and the view has been drawn. showRing and ringPercent read HomeView's private
 * fields by reflection. waitUntil only runs posts that are already due on the main looper, so
 * delayed posts never fire while it waits.
 */
package com.galrevik.filemanager.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.customview.HomeView;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the home screen and the screens around it the way the user does, for the job tests of
 * the start, home and settings, and for the starter: waits, taps on HomeView's icons, menus by
 * title, the texts on screen and screenshots.
 */
public final class HomeDriver {
    /** jt compiles only the sources a test names; the activities need appcompat's R too. */
    static final Class<?> APPCOMPAT_R = android.support.v7.appcompat.R.class;

    private HomeDriver() {
    }

    /** Runs the main looper without moving its clock, so background threads and posts get done. */
    public static void waitUntil(String what, Callable<Boolean> cond) {
        // 300 rounds of a 20 ms real sleep give background threads about 6 s; idle runs the main
        // looper's due work without moving its clock, and a condition that throws counts as false.
        for (int i = 0; i < 300; i++) {
            try {
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for the usage ring that Home2Activity starts 300 ms after resuming (on a timer
     * thread), plays its animation to the end if the screen's frames have not yet (icons take no
     * taps before), and draws the view once so its icons have their places.
     */
    public static HomeView showRing(Activity home) {
        final HomeView hv = (HomeView) home.findViewById(R.id.homeview);
        // Either the ring animation has been set on the view or the private mLoadInit flag is
        // already true; either one ends the wait.
        waitUntil("usage ring", () -> hv.getAnimation() != null || field(hv, "mLoadInit").getBoolean(hv));
        Animation a = hv.getAnimation();
        if (a != null) {
            Transformation t = new Transformation();
            // The first call, at the current time, lets the animation take its start time; the
            // second asks for the frame at start plus offset plus duration, its last one, so it
            // ends as if played through.
            a.getTransformation(SystemClock.uptimeMillis(), t);
            a.getTransformation(a.getStartTime() + a.getStartOffset() + a.getDuration(), t);
            hv.clearAnimation();
        }
        // The view must already be laid out: Bitmap.createBitmap throws on a zero width or height.
        hv.draw(new Canvas(Bitmap.createBitmap(hv.getWidth(), hv.getHeight(), Bitmap.Config.ARGB_8888)));
        return hv;
    }

    private static Field field(HomeView hv, String name) throws Exception {
        // getDeclaredField looks only at HomeView itself, not a subclass, and setAccessible opens
        // the private field.
        Field f = HomeView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The usage the ring shows, in percent. */
    public static float ringPercent(HomeView hv) throws Exception {
        return field(hv, "mDiskUageRotate").getFloat(hv);
    }

    /** Taps the middle of icon id (0 to 8) of HomeView, which must have been drawn. */
    public static void tapIcon(HomeView hv, int id) {
        long sx = 0, sy = 0, n = 0;
        // Samples every second pixel, asks getClickPos which icon a press there would hit, and
        // averages the hits: an icon hit for x from 100 to 198 gets tapped at x 149.
        for (int y = 0; y < hv.getHeight(); y += 2) {
            for (int x = 0; x < hv.getWidth(); x += 2) {
                MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
                if (hv.getClickPos(e) == id) {
                    sx += x;
                    sy += y;
                    n++;
                }
                e.recycle();
            }
        }
        if (n == 0) {
            fail("no icon " + id);
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make the tap; the idle then runs what the
        // click posted.
        hv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx / n, sy / n, 0));
        hv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx / n, sy / n, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the options-menu item with this title, as the overflow does. */
    public static void chooseMenu(Activity activity, String title) {
        // appcompat's own menu: the overflow is a submenu, which RoboMenu does not carry.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = find(menu, title);
        assertNotNull("menu item " + title, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // Idles after the selection, so work the selection posts has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, with an item's own title checked before its submenu; null when nothing matches.
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (title.equals(String.valueOf(it.getTitle()))) {
                return it;
            }
            if (it.hasSubMenu() && find(it.getSubMenu(), title) != null) {
                return find(it.getSubMenu(), title);
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (buttons too) of the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> ret = new ArrayList<String>();
        collect(root, ret);
        return ret;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE, whether GONE or INVISIBLE, is skipped with all its children;
        // empty texts are left out, and parents come before their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
