/*
 * Test helpers shared by the picture and video screen tests. pic writes a small PNG under external
 * storage and sets its modified time, which the screens use to put it under a day. Every lookup
 * starts from views, a depth-first walk that keeps only views on screen, so days, texts, shown and
 * row see what a user would see, in child order. actionModeItem searches that same walk for action
 * menu bars and fires the item whose title matches. It waits through BrowserDriver.settle before
 * the search, so the bar exists, and after the choice, so its work has happened.
 */
package com.galrevik.filemanager.ui.pic;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.settle;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.stubs.TestMediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What the media screens' tests add to BrowserDriver and ListScreens: pictures to show, the
 * day headers and rows on screen, and the items of the selection's action mode.
 */
public final class GalleryDriver {
    /** jt compiles only the sources a test names: the activities need appcompat's R, and
     *  WallpaperManager the stand-in in stubs/ that lets Robolectric load it on SDK 35. */
    static final Class<?>[] NEEDED = { android.support.v7.appcompat.R.class, android.app.wallpaper.WallpaperDescription.class };

    private GalleryDriver() {
    }

    /** A picture under the sdcard, last modified (and so taken) in 2021 at that month, day and hour. */
    public static File pic(String path, int month, int day, int hour) throws Exception {
        File file = TestMediaFiles.writePng(new File(Environment.getExternalStorageDirectory(), path), 16, 16, 0x3366cc + day * 40 + hour);
        Calendar c = Calendar.getInstance();
        // clear drops the fields that getInstance filled from the current time, so the stamp is
        // exact; without it the modified time would carry the milliseconds of the moment the test
        // ran.
        c.clear();
        // Calendar months count from 0, so month 3 becomes index 2, which is March; pic(..., 3, 2,
        // 18) stamps 2021-03-02 18:00:00 in the default time zone.
        c.set(2021, month - 1, day, hour, 0, 0);
        file.setLastModified(c.getTimeInMillis());
        return file;
    }

    /** The day headers of the thumbnail list on screen, in order. */
    public static List<String> days(Activity activity) {
        List<String> ret = new ArrayList<String>();
        // Headers come in the walk's pre-order, which follows the list's child order, so the
        // result reads top to bottom as shown.
        for (View v : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v.getId() == R.id.header_day) {
                ret.add(((TextView) v).getText().toString());
            }
        }
        return ret;
    }

    /** Every text shown under v, in order. */
    public static List<String> texts(View v) {
        List<String> ret = new ArrayList<String>();
        for (View t : views(v, new ArrayList<View>())) {
            // Empty TextViews are skipped, so a blank label never appears as "" in the result.
            if (t instanceof TextView && ((TextView) t).getText().length() > 0) {
                ret.add(((TextView) t).getText().toString());
            }
        }
        return ret;
    }

    private static List<View> views(View v, List<View> out) {
        // A view that is not shown is left out with all its children, since isShown is false for
        // any view under a hidden ancestor.
        if (v.isShown()) {
            out.add(v);
            // The loop condition tests for ViewGroup on each pass, so a leaf view simply ends the
            // recursion.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The view under root that shows text on screen, or null. */
    public static View shown(View root, String text) {
        for (View v : views(root, new ArrayList<View>())) {
            // Only an exact match of the whole text counts, and the first match in walk order
            // wins.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /** The list row (a direct child of a ListView) that shows text, or null. */
    public static View row(Activity activity, String text) {
        View v = shown(activity.getWindow().getDecorView(), text);
        // Climbs from the matching TextView until its parent is a ListView; at the top the parent
        // is not a View, so the climb ends with null when the text is not inside a list.
        while (v != null && !(v.getParent() instanceof ListView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** Chooses an item of the selection's action mode by title, from its bar or its overflow. */
    public static void actionModeItem(Activity activity, String title) {
        // The wait lets the action mode bar be laid out first, since the walk only sees shown
        // views.
        settle(300);
        for (View v : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            // Items moved to the overflow still belong to the ActionMenuView's menu, so items on
            // the bar and in the overflow are both found here.
            Menu menu = v instanceof ActionMenuView ? ((ActionMenuView) v).getMenu() : null;
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (title.equals(String.valueOf(item.getTitle()))) {
                    ((MenuBuilder) menu).performItemAction(item, 0);
                    settle(300);
                    return;
                }
            }
        }
        // Reached when no shown menu has that title; the failure names the missing title.
        throw new AssertionError("no action mode item " + title);
    }
}
