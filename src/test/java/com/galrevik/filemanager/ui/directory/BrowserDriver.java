/*
 * Robolectric test helper that starts the file browser activity and drives it the way a user
 * would. A static start builds the activity and hands it to a driver, whose instance methods all
 * read that one activity. Lookups go from the activity's list or the visible pager page down to
 * row views, found by a recursive, depth-first view search. Every action clicks and then calls
 * settle, so the main looper and background work catch up before the next query. Waits poll a
 * condition and fail the test after a fixed budget.
 */
package com.galrevik.filemanager.ui.directory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.widget.*;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileBaseAdapter;
import com.galrevik.filemanager.adapter.FileExploreListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/** Drives DirectFragmentActivity as the user does: entries, rows, bottom bar, menus, dialogs. */
public final class BrowserDriver {
    /** jt compiles only the sources a test names; the activity needs appcompat's R too. */
    static final Class<?> APPCOMPAT_R = android.support.v7.appcompat.R.class;

    /**
     * Set once when start builds the driver; every instance lookup and action goes through this
     * activity.
     */
    public final DirectFragmentActivity activity;

    private BrowserDriver(DirectFragmentActivity activity) {
        this.activity = activity;
    }

    public static File sdcard() {
        return Environment.getExternalStorageDirectory();
    }

    /** As the home screen's Files icon starts the browser. */
    public static Intent homeIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), DirectFragmentActivity.class).putExtra("launch", 1);
    }

    public static BrowserDriver start(Intent intent) {
        BrowserDriver b = new BrowserDriver(Robolectric.buildActivity(DirectFragmentActivity.class, intent).setup().get());
        // Gives the activity's first load 300 ms of looper time before the driver is used.
        settle(300);
        return b;
    }

    /** From the Files icon, taps the storage entry. */
    public static BrowserDriver openSdcard() {
        BrowserDriver b = start(homeIntent());
        // Matched by prefix because the storage entry's label goes on after the parenthesis.
        b.tapEntry("sdcard (");
        b.waitDir(sdcard().getPath());
        return b;
    }

    /** Runs the main looper and its clock for ms while background threads work. */
    public static void settle(long ms) {
        // Each 10 ms step advances the main looper's clock and then parks this thread for 2 ms of
        // real time, so worker threads can post results. For example, settle(300) runs 30 steps,
        // about 60 ms of wall time.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(2000000L);
        }
    }

    public static void waitUntil(String what, Callable<Boolean> cond) {
        // At most 500 tries, each followed by settle(30), which is about 15 s of looper time. An
        // exception from the condition, such as a view not built yet, counts as false rather than
        // ending the wait.
        for (int i = 0; i < 500; i++) {
            try {
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
            } catch (Exception notYet) {
                // checked again below
            }
            settle(30);
        }
        fail("timed out waiting for " + what);
    }

    public List<String> entries() {
        List<String> ret = new ArrayList<String>();
        // Reads only the children the list has laid out, taking the first TextView in each, so
        // off-screen entries are not listed.
        ViewGroup lv = (ViewGroup) activity.findViewById(R.id.listview);
        for (int i = 0; i < lv.getChildCount(); i++) {
            ret.add(((TextView) find(lv.getChildAt(i), v -> v instanceof TextView)).getText().toString());
        }
        return ret;
    }

    public void tapEntry(String prefix) {
        ListView lv = (ListView) activity.findViewById(R.id.listview);
        Predicate<View> p = v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix);
        waitUntil("entry " + prefix, () -> find(lv, p) != null);
        // Clicks by adapter position: the matched TextView is mapped back to its row's position,
        // and no item view is passed.
        lv.performItemClick(null, lv.getPositionForView(find(lv, p)), 0);
        settle(300);
    }

    public ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.dir_pager);
    }

    /** A view of the browser's page that shows. */
    public View pageView(int id) {
        // Resolves the id inside the view of the fragment the pager adapter gives for the current
        // page, not across the whole activity.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem()).getView().findViewById(id);
    }

    public AbsListView shown() {
        View lv = pageView(R.id.lv_files);
        // The page holds both a list and a grid, and only one is visible. The list is used when it
        // is VISIBLE, otherwise the grid.
        return (AbsListView) (lv.getVisibility() == View.VISIBLE ? lv : pageView(R.id.gridview_files));
    }

    public FileExploreListAdapter adapter() {
        return (FileExploreListAdapter) shown().getAdapter();
    }

    public String dir() {
        return adapter().getCurrentPath().getPath();
    }

    public List<String> rows() {
        List<String> ret = new ArrayList<String>();
        // Reads the adapter's data, so it includes items not yet laid out, unlike row() and
        // rowIn(), which only see child views.
        for (int i = 0; i < adapter().getCount(); i++) {
            ret.add(((FileBaseAdapter.ItemData) adapter().getItem(i)).file.getFileName());
        }
        return ret;
    }

    public void waitDir(String path) {
        // Also requires the ".." row to be drawn, so the wait ends only once the new listing is on
        // screen, not just when the path changes.
        waitUntil("folder " + path, () -> path.equals(dir()) && row("..") != null);
        settle(100);
    }

    public void waitRows(String... names) {
        for (String n : names) {
            waitUntil("row " + n, () -> row(n) != null);
        }
    }

    public View row(String name) {
        return rowIn(shown(), name);
    }

    /** The row of a file list (browser, target picker, path chooser) that shows name. */
    public static View rowIn(AbsListView lv, String name) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Exact text match inside the row's filename view. A child without that view yields
            // null and is skipped.
            if (findText(lv.getChildAt(i).findViewById(R.id.filename), name) != null) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    public void tap(String name) {
        waitRows(name);
        // Clicks the row view itself, after waitRows has ensured it exists.
        row(name).performClick();
        settle(200);
    }

    public void longPress(String name) {
        waitRows(name);
        row(name).performLongClick();
        settle(200);
    }

    /** A bottom-bar button: android:onClick takes it to the page that shows. */
    public void press(int buttonId) {
        pageView(buttonId).performClick();
        settle(200);
    }

    public boolean highlighted(String name) {
        View row = row(name);
        // Compares the drawable resource the background was created from, so only the highlight
        // selector counts. A row that is not shown gives false.
        return row != null && row.getBackground() != null
                && shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.list_selector_highlight_bg;
    }

    /** Chooses an item of the action bar's overflow by its title. */
    public void overflow(String title) {
        // A fresh menu is filled on every call, so the items and titles reflect the activity's
        // current state.
        Menu menu = new MenuBuilder(activity); // the menu class of the action bar
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(menu, title));
        settle(200);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            // Depth-first: a match inside a submenu wins over its parent. A parent is taken only
            // when its own title matches and nothing below it does.
            MenuItem sub = it.hasSubMenu() ? item(it.getSubMenu(), title) : null;
            if (sub != null || title.equals(String.valueOf(it.getTitle()))) {
                return sub != null ? sub : it;
            }
        }
        return null;
    }

    public void actionItem(String title) {
        // Clicks the first shown view, in depth-first order, whose content description or exact
        // text equals title. This covers both icon and text action items.
        find(activity.getWindow().getDecorView(), v -> v.isShown()
                && (title.equals(String.valueOf(v.getContentDescription())) || text(v, title))).performClick();
        settle(200);
    }

    /** Chooses an item of the selection bar's "More" popup by its title. */
    public void more(String title) {
        press(R.id.btn_more_file);
        // The popup opened by the More button is taken as the most recent one, and its listener is
        // called directly with the matched item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup.getMenu(), title));
        settle(200);
    }

    private static boolean text(View v, String text) {
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    public static View findText(View root, String text) {
        return find(root, v -> text(v, text));
    }

    public static View find(View v, Predicate<View> p) {
        // Pre-order search: the root is tested before its children, and a null root gives null.
        if (v == null || p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public static AlertDialog dialog() {
        // Until any dialog exists the lookup throws, which waitUntil treats as not yet. It then
        // returns whichever dialog was shown last.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text (if any) into the dialog's text field and presses button (BUTTON_*). */
    public static void answer(String text, int button) {
        AlertDialog d = dialog();
        if (text != null) {
            ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        }
        // button is one of the dialog's BUTTON_* constants. The 300 ms settle lets the dialog's
        // action and any refresh it starts complete.
        d.getButton(button).performClick();
        settle(300);
    }
}
