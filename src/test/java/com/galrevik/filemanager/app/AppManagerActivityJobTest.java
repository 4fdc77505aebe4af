/*
 * Runs AppManagerActivity against three apps registered with the Robolectric package manager, plus
 * a fourth row, File Manager, that the test does not install. The sort and tap helpers drive the
 * overflow Sort dialog and row clicks. Each helper then settles the main looper so the list can
 * reload. The one test checks the three sort orders and that a row tap enters select mode. It also
 * checks that the detail and uninstall buttons start the matching system intents.
 */
package com.galrevik.filemanager.app;

import static com.galrevik.filemanager.app2.AppsKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.galrevik.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The older app manager, started by its Intent. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityJobTest {
    private static final int TITLE = R.id.package_list_view_item_title;

    private static void sort(Activity activity, int which, int orderButton) {
        overflow(activity, "Sort");
        AlertDialog d = dialog();
        // which picks the sort key in the dialog's list; the test uses 0 for name and 1 for size.
        shadowOf(d).clickOnItem(which);
        // The button sets the order: in the test, positive gives descending and negative
        // ascending.
        d.getButton(orderButton).performClick();
        settle(200);
    }

    private static void tap(ListView lv, String name) {
        View row = row(lv, TITLE, name);
        // The position is the row's index among the list's laid-out children, the same index that
        // row and texts use.
        lv.performItemClick(row, lv.indexOfChild(row), 0);
        settle(400);
    }

    @Test
    public void listsSortsUninstallsAndOpensDetails() throws Exception {
        install("org.example.notes", "Notes", false, 5 * 1048576L);
        install("org.example.games", "Games", false, 3 * 1048576L);
        install("org.example.clock", "Clock", true, 1048576L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppManagerActivity.class);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
        ListView lv = (ListView) activity.findViewById(R.id.listview);
        waitTexts(lv, TITLE, "Clock", "File Manager", "Games", "Notes");
        // The title counts every listed app, four here.
        assertEquals("Apps (4)", activity.getSupportActionBar().getTitle().toString());

        sort(activity, 1, DialogInterface.BUTTON_POSITIVE); // size, descending
        // Sizes are 5, 3 and 1 MB from install, and File Manager comes last in descending size
        // order.
        waitTexts(lv, TITLE, "Notes", "Games", "Clock", "File Manager");
        sort(activity, 1, DialogInterface.BUTTON_NEGATIVE); // size, ascending
        waitTexts(lv, TITLE, "File Manager", "Clock", "Games", "Notes");
        sort(activity, 0, DialogInterface.BUTTON_POSITIVE); // name, descending
        waitTexts(lv, TITLE, "Notes", "Games", "File Manager", "Clock");

        tap(lv, "Notes");
        assertTrue(shows(activity, "1 selected"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_mode_bottom_bar).getVisibility());
        activity.findViewById(R.id.btn_detail).performClick();
        // In select mode the detail button starts the settings screen for the one selected
        // package.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:org.example.notes"), details.getData());

        tap(lv, "Games");
        assertTrue(shows(activity, "2 selected"));
        activity.findViewById(R.id.btn_unintall).performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        // One delete intent per selected app; they are compared as sets, so their order does not
        // matter.
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.parse("package:org.example.notes"), Uri.parse("package:org.example.games"))),
                new HashSet<Uri>(Arrays.asList(first.getData(), second.getData())));
        // the user confirms the removal of Games only
        shadowOf(pm()).removePackage("org.example.games");
        // Only Games is gone from the package manager when the result arrives, so the reloaded
        // list keeps Notes, still in name-descending order, and the title drops to three.
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        waitTexts(lv, TITLE, "Notes", "File Manager", "Clock");
        assertEquals("Apps (3)", activity.getSupportActionBar().getTitle().toString());
    }
}
