/*
 * Exercises the three pager pages of AppManagerMainActivity: user apps, system apps and APK files.
 * setUp registers Notes and Games as user apps and Clock as a system app, and the tests write APK
 * files under the external storage directory. list and status pick each page's list and summary
 * text by page index, because page 2 uses other view ids. The tests click tabs, checkboxes and
 * buttons, then wait on rows, toasts and started intents. They feed results back with
 * receiveResult, after which the page is expected to reload.
 */
package com.galrevik.filemanager.app2;

import static com.galrevik.filemanager.app2.AppsKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.ui.customview.TCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** The app manager as the home screen's Apps icon starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerJobsTest {
    private static final int NAME = R.id.layout_li_mtt_mbt_rbutton_mttext;
    private static final int APK_NAME = R.id.layout_li_mtt_mbt_rcheckbox_mttext;
    /**
     * The file install wrote as Notes' sourceDir; the backup copy is compared with it.
     */
    private File mNotesApk;
    /**
     * The file install wrote as Clock's sourceDir, which the root uninstall must delete.
     */
    private File mClockApk;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install(); // the backup copies tell the media store
        mNotesApk = install("org.example.notes", "Notes", false, 5 * 1048576L);
        install("org.example.games", "Games", false, 3 * 1048576L);
        mClockApk = install("org.example.clock", "Clock", true, 1048576L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppManagerMainActivity.class);
        mActivity = Robolectric.buildActivity(AppManagerMainActivity.class, intent).setup().get();
        // Gives the pages' first background loads time to start before any test reads them.
        settle(200);
    }

    private ListView list(int page) {
        return (ListView) page(mActivity, page).findViewById(page == 2
                ? R.id.idPackageManagerInstalledPackageList : R.id.activity_app_manager_listview);
    }

    private String status(int page) {
        return text(page(mActivity, page), page == 2 ? R.id.idPackageManagerPackageCount : R.id.activity_app_manager_textview);
    }

    private Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void userAndSystemPagesListAppsAndRowOpensDetails() {
        ListView users = list(0);
        waitTexts(users, NAME, "File Manager", "Games", "Notes");
        // Notes was installed with a code size of 5 × 1048576 bytes, shown as 5.00 MB.
        assertEquals("5.00 MB", text(row(users, NAME, "Notes"), R.id.layout_li_mtt_mbt_rbutton_mbtext));
        // Totals cover user apps only: 5 + 3 MB for Notes and Games, with File Manager adding less
        // than 0.005 MB.
        waitUntil("totals", () -> status(0).equals("3 apps, 8.00 MB"));

        click(mActivity.findViewById(R.id.tab_sys_app));
        waitTexts(list(1), NAME, "Clock");
        // Clock alone: 1048576 bytes makes 1.00 MB.
        assertEquals("1 apps, 1.00 MB", status(1));

        click(mActivity.findViewById(R.id.tab_user_app));
        // Notes is checked before the row click, and the click still opens its details.
        click(row(users, NAME, "Notes").findViewById(R.id.checkbox));
        click(row(users, NAME, "Notes"));
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:org.example.notes"), details.getData());
        // the user uninstalls it there and comes back
        shadowOf(pm()).removePackage("org.example.notes");
        // After Notes is removed, the result brings the list down to two rows and the total down
        // to Games' 3.00 MB.
        shadowOf(mActivity).receiveResult(details, Activity.RESULT_OK, null);
        waitTexts(users, NAME, "File Manager", "Games");
        assertEquals("2 apps, 3.00 MB", status(0));
    }

    @Test
    public void selectedAppsAreBackedUp() {
        ListView users = list(0);
        waitTexts(users, NAME, "File Manager", "Games", "Notes");
        // The page's all checkbox checks every row, File Manager included.
        click(page(mActivity, 0).findViewById(R.id.all_checkbox));
        assertTrue(shows(mActivity, "3 selected"));
        assertTrue(((TCheckBox) row(users, NAME, "Games").findViewById(R.id.checkbox)).isChecked());
        // Unchecking File Manager leaves Notes and Games to back up.
        click(row(users, NAME, "File Manager").findViewById(R.id.checkbox));
        assertTrue(shows(mActivity, "2 selected"));

        click(page(mActivity, 0).findViewById(R.id.app_all_backup));
        // The copies land in backups/apps under the external storage directory, named by app
        // label.
        File backup = new File(sdcard(), "backups/apps");
        // each copy waits up to 3 s for the media scanner, which Robolectric never answers
        waitUntil("Notes.apk", () -> new File(backup, "Notes.apk").exists());
        waitUntil("Games.apk", () -> new File(backup, "Games.apk").exists());
        waitUntil("done", () -> mActivity.getString(R.string.toast_backup_suc).equals(ShadowToast.getTextOfLatestToast()));
        // The copy keeps the source's length, which is the 17 bytes of the package name that
        // install wrote.
        assertEquals(mNotesApk.length(), new File(backup, "Notes.apk").length());
        // Once the backup ends, the selection count text is no longer shown.
        waitUntil("selection ended", () -> !shows(mActivity, "2 selected"));

        // a layout that names the box's own drawables
        TCheckBox own = new TCheckBox(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checkboxOn, "@drawable/done").build());
        // The assertion expects setChecked(true) to show the drawable named by checkboxOn as the
        // first child's background.
        own.setChecked(true);
        assertEquals(R.drawable.done, shadowOf(own.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void uninstallUserAppsByIntentAndSystemAppThroughRoot() {
        waitTexts(list(0), NAME, "File Manager", "Games", "Notes");
        click(row(list(0), NAME, "Notes").findViewById(R.id.checkbox));
        click(row(list(0), NAME, "Games").findViewById(R.id.checkbox));
        click(page(mActivity, 0).findViewById(R.id.app_all_uninstall));
        Intent first = nextStarted();
        // Two delete intents, one per checked app, compared as a set.
        Intent second = nextStarted();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.parse("package:org.example.games"), Uri.parse("package:org.example.notes"))),
                new HashSet<Uri>(Arrays.asList(first.getData(), second.getData())));

        // With root on in SpConfig, the system page's uninstall asks in a dialog and, once
        // confirmed, is expected to remove Clock's APK file.
        SpConfig.setRootOpen(mActivity, true);
        click(mActivity.findViewById(R.id.tab_sys_app));
        waitTexts(list(1), NAME, "Clock");
        click(row(list(1), NAME, "Clock").findViewById(R.id.checkbox));
        click(page(mActivity, 1).findViewById(R.id.app_all_uninstall));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold: Clock's sourceDir file is deleted and the system list shows no rows.
        waitUntil("APK removed", () -> !mClockApk.exists() && list(1).getChildCount() == 0);
        assertEquals(mActivity.getString(R.string.app_uninstall_suc), ShadowToast.getTextOfLatestToast());
    }

    /** Two refresh broadcasts at once rescan the APK files once, and the rescanned rows start unselected. */
    @Test
    public void apkRefreshRescansOnceAndClearsTheSelection() throws Exception {
        // Only notes.apk exists at the first scan, so the count is 1, and a file this small rounds
        // to 0.00 MB.
        apk(new File(sdcard(), "Download/notes.apk"), "Notes");
        click(mActivity.findViewById(R.id.tab_package));
        waitUntil("count", () -> status(2).equals("1 APK files, 0.00 MB"));
        // This check on Notes must not survive the rescan.
        click(row(list(2), APK_NAME, "Notes").findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox));
        apk(new File(sdcard(), "Download/clock.apk"), "Clock");
        // Sent back to back, so the second arrives while the first rescan may still be running.
        mActivity.sendBroadcast(new Intent(TBroadcastSender.ACTION_PACKAGE_REFRESH));
        mActivity.sendBroadcast(new Intent(TBroadcastSender.ACTION_PACKAGE_REFRESH));
        waitUntil("rescanned", () -> status(2).equals("2 APK files, 0.00 MB"));
        // Extra time for a second scan to finish, if one was started, before the rows are counted;
        // two rows means no duplicates.
        settle(500);
        assertEquals(2, list(2).getAdapter().getCount());
        click(row(list(2), APK_NAME, "Clock").findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox));
        // "1 selected" rather than 2 shows that Notes' earlier check was dropped.
        assertTrue(shows(mActivity, "1 selected"));
    }

    @Test
    public void apkFilesPageInstallsAndDeletes() throws Exception {
        File notes = apk(new File(sdcard(), "Download/notes.apk"), "Notes");
        // Clock's APK sits in the backup folder, and its package is removed so its row reads Not
        // installed, while Notes stays installed from setUp.
        File clock = apk(new File(sdcard(), "backups/apps/clock.apk"), "Clock");
        shadowOf(pm()).removePackage("org.example.clock");
        click(mActivity.findViewById(R.id.tab_package));
        ListView apks = list(2);
        waitTexts(apks, APK_NAME, "Notes", "Clock");
        assertEquals("Installed", text(row(apks, APK_NAME, "Notes"), R.id.layout_li_mtt_mbt_rcheckbox_flag));
        assertEquals("Not installed", text(row(apks, APK_NAME, "Clock"), R.id.layout_li_mtt_mbt_rcheckbox_flag));
        waitUntil("count", () -> status(2).equals("2 APK files, 0.00 MB"));

        // With nothing checked, Delete only shows a toast.
        click(page(mActivity, 2).findViewById(R.id.idPackageManagerDelete));
        assertEquals(mActivity.getString(R.string.please_select_apk), ShadowToast.getTextOfLatestToast());

        click(row(apks, APK_NAME, "Notes").findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox));
        click(page(mActivity, 2).findViewById(R.id.idPackageManagerDelete));
        // Confirming deletes only the checked Notes file and drops its row.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        assertFalse(notes.exists());
        assertTrue(clock.exists());
        assertEquals(Arrays.asList("Clock"), texts(apks, APK_NAME));

        // A tap on an APK row starts a view intent for that file with the package archive type.
        click(row(apks, APK_NAME, "Clock"));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(clock), install.getData());
        // Clock is registered again before the result arrives, so the reload finds it installed.
        install("org.example.clock", "Clock", true, 1);
        shadowOf(mActivity).receiveResult(install, Activity.RESULT_OK, null);
        waitUntil("installed", () -> text(row(apks, APK_NAME, "Clock"), R.id.layout_li_mtt_mbt_rcheckbox_flag).equals("Installed"));
    }
}
