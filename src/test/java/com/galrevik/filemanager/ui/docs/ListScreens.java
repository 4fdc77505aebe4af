/*
 * Static helpers that drive Robolectric screens the way a user would: they write fixture files
 * with a set size and time, read and wait for the names of a ListView's rows, tap or long-press a
 * row by name, fire overflow items and bottom-bar buttons by title, and answer folder-picker
 * fragments. Rows are always found through the text of the TextView with the given title id, so
 * row, tap and longPress all go through names and see only the children the ListView has laid out.
 * Each action ends with settle so that the screen's posted work runs before the next step reads
 * it.
 */
package com.galrevik.filemanager.ui.docs;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.findText;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.settle;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.ui.SelectAndCopyFileFragment;

import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the documents and downloads tests do on their list screens: read the rows, tap them,
 * choose an overflow item or a bottom-bar button by its title, and answer a folder picker.
 */
public final class ListScreens {
    private ListScreens() {
    }

    /** Writes size bytes to file, modified at the given time (seconds since the epoch). */
    public static File write(File file, int size, long seconds) throws IOException {
        // Any missing parent folders are made first, so nested paths such as sub/inner.txt can be
        // written in one call; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        // The content is size zero bytes; only the length and the time matter to the screens.
        Files.write(file.toPath(), new byte[size]);
        // setLastModified takes milliseconds, so 1500000000 seconds becomes 1500000000000.
        file.setLastModified(seconds * 1000);
        return file;
    }

    /** The names the list's rows on screen show, top to bottom. */
    public static List<String> names(ListView lv, int titleId) {
        List<String> ret = new ArrayList<String>();
        // Only laid-out children are read, so rows scrolled off screen are missing and index 0 is
        // the first visible row, not adapter position 0.
        for (int i = 0; i < lv.getChildCount(); i++) {
            ret.add(((TextView) lv.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return ret;
    }

    /**
     * Polls until the visible rows show exactly these names in this order; passing no names waits
     * for an empty list.
     */
    public static void waitNames(ListView lv, int titleId, String... names) {
        waitUntil("rows " + Arrays.toString(names), () -> names(lv, titleId).equals(Arrays.asList(names)));
        settle(400); // the bottom bar slides out after a reload
    }

    public static View row(ListView lv, int titleId, String name) {
        // indexOf gives the first match, so with two rows of the same name the upper one is
        // returned; a missing name fails the test and reports the names that were there.
        int i = names(lv, titleId).indexOf(name);
        assertTrue("row " + name + " in " + names(lv, titleId), i >= 0);
        return lv.getChildAt(i);
    }

    /** A tap on the row, through the row's own listener or the ListView's. */
    public static void tap(ListView lv, int titleId, String name) {
        View row = row(lv, titleId, name);
        // indexOfChild counts from the first visible row, so getFirstVisiblePosition is added to
        // get the adapter position, which is also passed as the id.
        int pos = lv.getFirstVisiblePosition() + lv.indexOfChild(row);
        // performClick returns false when the row has no click listener of its own, and only then
        // is the ListView's item click listener called, so one tap is never delivered twice.
        if (!row.performClick()) {
            lv.performItemClick(row, pos, pos);
        }
        settle(200);
    }

    public static void longPress(ListView lv, int titleId, String name) {
        View row = row(lv, titleId, name);
        int pos = lv.getFirstVisiblePosition() + lv.indexOfChild(row);
        // The ListView's item long-click listener is called directly when the row is not
        // long-clickable or its own handler does not consume the press, so that listener is
        // expected to be set.
        if (!row.isLongClickable() || !row.performLongClick()) {
            lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        }
        settle(200);
    }

    /** Chooses the action bar's overflow item with this title. */
    public static void overflow(Activity activity, String title) {
        // A fresh MenuBuilder is filled through onCreatePanelMenu, the path the system uses for
        // the options panel, so the activity's own menu code decides which items exist.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(menu, title));
        settle(200);
    }

    /**
     * Depth-first: an item's submenu is searched before the item's own title is compared, so a
     * match inside a submenu wins over its parent; null when no title matches.
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
            if (sub != null || title.equals(String.valueOf(it.getTitle()))) {
                return sub != null ? sub : it;
            }
        }
        return null;
    }

    /** Presses the shown bottom bar's button with this title, or picks it under More. */
    public static void bar(View screen, String title) {
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.bottom_tool_bar);
        assertTrue("the bottom bar shows", bar.getVisibility() == View.VISIBLE);
        // The bar's first child holds the buttons, each tagged with its title; findViewWithTag
        // compares with equals, so the tag must be exactly the title string.
        ViewGroup tool = (ViewGroup) bar.getChildAt(0);
        View button = tool.findViewWithTag(title);
        if (button != null) {
            button.performClick();
        } else {
            // A title with no button lives under More: findText locates the More label, child
            // climbs to the tool's direct child holding it, and clicking that opens the PopupMenu
            // read on the next line.
            child(tool, findText(tool, tool.getContext().getString(R.string.btn_more_text))).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem item = find(popup.getMenu(), title);
            assertNotNull("bottom bar item " + title, item);
            // The popup's item listener is invoked through the shadow with the found item, in
            // place of clicking a popup view.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        settle(300);
    }

    /** The child of parent that holds v. */
    private static View child(ViewGroup parent, View v) {
        // Climbs one parent at a time until the next parent is parent itself, so v must lie inside
        // parent.
        while (v.getParent() != parent) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** In a folder picker dialog of class clz: opens the folder sub (if any), then Paste or Save. */
    public static void pick(FragmentActivity activity, Class<? extends Fragment> clz, String sub) {
        // The fragment is looked up again on every poll because it is added through a transaction;
        // it must be both added and have a view before its buttons can be found.
        waitUntil("folder picker", () -> picker(activity, clz) != null && picker(activity, clz).getView() != null);
        View view = picker(activity, clz).getView();
        if (sub != null) {
            ListView lv = (ListView) view.findViewById(R.id.listview_files);
            waitUntil("picker row " + sub, () -> findText(lv, sub) != null);
            // The row holding the folder's name is clicked; the wait then needs the ".." row to
            // appear and sub to vanish, which shows the listing is now inside sub.
            child(lv, findText(lv, sub)).performClick();
            waitUntil("picker in " + sub, () -> findText(lv, "..") != null && findText(lv, sub) == null);
        }
        // The same id_paste_button serves as Paste in the copy picker and as Save in the
        // add-folder picker.
        view.findViewById(R.id.id_paste_button).performClick();
        settle(500);
    }

    /** Closes the copy or move picker with its Done button, once its paste is through. */
    public static void done(FragmentActivity activity) {
        // The Done button has the id id_cancle_button; the copy picker fragment must still be
        // added here.
        picker(activity, SelectAndCopyFileFragment.class).getView().findViewById(R.id.id_cancle_button).performClick();
        settle(300);
    }

    /**
     * The first added fragment of the class, or null; isAdded skips fragments still in the
     * manager's list but no longer attached.
     */
    private static Fragment picker(FragmentActivity activity, Class<? extends Fragment> clz) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (clz.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    /** The Intent the screen sent to another app, unwrapped from a chooser. */
    public static Intent sent(Activity activity) {
        // getNextStartedActivity takes the Intent off Robolectric's queue, so each call returns
        // the next one started.
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no Intent sent", it);
        // A chooser carries the real Intent in EXTRA_INTENT; unwrapping it lets tests check data
        // and type directly.
        return Intent.ACTION_CHOOSER.equals(it.getAction()) ? (Intent) it.getParcelableExtra(Intent.EXTRA_INTENT) : it;
    }
}
