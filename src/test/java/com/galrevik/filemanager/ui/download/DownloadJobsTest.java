package com.galrevik.filemanager.ui.download;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.answer;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.sdcard;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.settle;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galrevik.filemanager.ui.docs.ListScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.DownloadPathManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.AddDownloadPathFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the downloads and their folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DownloadJobsTest {
    /**
     * Every names, row and tap call on the downloads list reads the file name from this view id.
     */
    private static final int TITLE = R.id.txt_music_title;
    /**
     * The folder the downloads screen lists when started with no extras.
     */
    private final File mDownload = new File(sdcard(), "Download");

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        mDownload.mkdirs();
    }

    /** The Intent of the home screen's Downloads icon. */
    private static ActivityController<DownloadActivity> start() {
        // Only the component is set, no extras, so the screen lists its default folders.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class, it).setup();
        settle(300);
        return c;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listview_audio_detail);
    }

    /** The downloaded files newest first, a picture's thumbnail, open, select, delete, Refresh. */
    @Test
    public void downloadsOpenSelectDeleteRefresh() throws Exception {
        // Worked order: a.png at 1600000000 s is newer than b.pdf at 1500000000 s, so it is listed
        // first; .partial is newer still but starts with a dot, and sub/inner.txt sits in a
        // subfolder, and the expected rows leave both out.
        write(new File(mDownload, "b.pdf"), 300, 1500000000L);
        // writePng returns the File, whose time is set here in milliseconds directly:
        // 1600000000000 ms is 1600000000 s.
        TestMediaFiles.writePng(new File(mDownload, "a.png"), 16, 16, 0x00cc00).setLastModified(1600000000000L);
        write(new File(mDownload, ".partial"), 1, 1700000000L);
        write(new File(mDownload, "sub/inner.txt"), 1, 1700000000L);
        DownloadActivity a = start().get();
        ListView lv = list(a);
        waitNames(lv, TITLE, "a.png", "b.pdf");
        // The title's count is that of the listed rows, 2, not of the four files written.
        assertEquals(a.getString(R.string.home_item_download) + " (2)", a.getSupportActionBar().getTitle().toString());
        ImageView thumb = (ImageView) row(lv, TITLE, "a.png").findViewById(R.id.doc_img);
        // A drawable made from a resource has a positive id, so an id of zero or less means a
        // bitmap decoded from the picture itself rather than a type icon.
        waitUntil("thumbnail", () -> thumb.getDrawable() != null && shadowOf(thumb.getDrawable()).getCreatedFromResId() <= 0); // decoded, no icon
        ImageView icon = (ImageView) row(lv, TITLE, "b.pdf").findViewById(R.id.doc_img);
        assertEquals(R.drawable.file_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tap(lv, TITLE, "b.pdf");
        // The tap must start an activity; sent fails the test when none was started.
        Intent view = sent(a);
        assertEquals(Uri.fromFile(new File(mDownload, "b.pdf")), view.getData());
        assertEquals("application/pdf", view.getType());

        // Ticking the check box selects the row and shows the bottom bar that bar needs.
        row(lv, TITLE, "a.png").findViewById(R.id.layout_cb).performClick(); // its check box
        settle(300);
        bar(a.getWindow().getDecorView(), a.getString(R.string.bt_delete));
        // Confirms the dialog the Delete button opens.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The file itself must leave the disk, not only its row.
        waitUntil("delete", () -> !new File(mDownload, "a.png").exists());
        waitNames(lv, TITLE, "b.pdf");

        // c.txt at 1650000000 s is newer than b.pdf at 1500000000 s, so after Refresh it heads the
        // list.
        write(new File(mDownload, "c.txt"), 1, 1650000000L);
        overflow(a, a.getString(R.string.refresh));
        waitNames(lv, TITLE, "c.txt", "b.pdf");

        // rows made with type -1 show the file's path in place of its date
        Intent paths = new Intent(a, DownloadActivity.class).putExtra("folders_id", -1L);
        // A second activity built straight with the extra, without going through the first screen.
        ListView lv2 = list(Robolectric.buildActivity(DownloadActivity.class, paths).setup().get());
        waitNames(lv2, TITLE, "c.txt", "b.pdf");
        assertEquals(new File(mDownload, "b.pdf").getPath(), ((TextView) row(lv2, TITLE, "b.pdf").findViewById(R.id.txt_doc_date)).getText().toString());
    }

    /**
     * Folder rows show either a path title or, on the add row, the add text; whichever is visible
     * is read, so the add row's label shows up as an entry too.
     */
    private static List<String> folders(ListView lv) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView title = (TextView) lv.getChildAt(i).findViewById(R.id.txt_path_title);
            TextView add = (TextView) lv.getChildAt(i).findViewById(R.id.txt_add_path);
            ret.add((title.getVisibility() == View.VISIBLE ? title : add).getText().toString());
        }
        return ret;
    }

    private static void tapFolder(ListView lv, String name) {
        int i = folders(lv).indexOf(name);
        assertTrue(name + " in " + folders(lv), i >= 0);
        // The child index is passed as the position, which holds only while the first visible row
        // is row 0; the tall screen qualifier keeps every row on screen.
        lv.performItemClick(lv.getChildAt(i), i, i);
        settle(300);
    }

    /**
     * Written by settings and read by back, so back must follow a settings call.
     */
    private ShadowActivity.IntentForResult mForResult;

    /** Downloads menu, Settings: the download folders screen, started for request 3. */
    private DownloadPathSetActivity settings(DownloadActivity d) {
        overflow(d, d.getString(R.string.home_item_setting));
        // The settings screen must be started for a result, with request code 3.
        mForResult = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(3, mForResult.requestCode);
        return Robolectric.buildActivity(DownloadPathSetActivity.class, mForResult.intent).setup().get();
    }

    /** Back from the folders screen: the downloads list reloads with their files. */
    private void back(DownloadPathSetActivity s, ActivityController<DownloadActivity> dc) {
        s.onBackPressed();
        // Robolectric does not pass results between activities by itself; receiveResult hands the
        // settings screen's code and Intent to the downloads activity.
        shadowOf(dc.get()).receiveResult(mForResult.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // A full pause-to-resume cycle, so whatever the downloads screen reloads on restart and
        // resume also runs.
        dc.pause().stop().restart().start().resume();
    }

    /** System and own folders; add, a duplicate refused, edit, delete; the downloads follow. */
    @Test
    public void downloadFolders() throws Exception {
        // Mine is not a download folder yet, so m.txt shows only once its entry is added.
        write(new File(sdcard(), "Mine/m.txt"), 1, 1500000000L);
        ActivityController<DownloadActivity> dc = start();
        DownloadPathSetActivity s = settings(dc.get());
        ListView lv = (ListView) s.findViewById(R.id.listview);
        String add = s.getString(R.string.add_other_download_path);
        // At first only the fixed system entry and the add row are listed.
        waitUntil("folders", () -> folders(lv).equals(Arrays.asList("ExtSdcard download", add)));

        tapFolder(lv, "ExtSdcard download");
        // Tapping the system entry edits nothing and only shows a toast.
        assertEquals(s.getString(R.string.download_not_modify), ShadowToast.getTextOfLatestToast());

        tapFolder(lv, add);
        // Picks the Mine folder, then names the new entry My files.
        pick(s, AddDownloadPathFragment.class, "Mine");
        answer("My files", DialogInterface.BUTTON_POSITIVE);
        waitUntil("added", () -> folders(lv).equals(Arrays.asList("ExtSdcard download", "My files", add)));
        // Picking the same folder again must be refused with a toast naming its path.
        tapFolder(lv, add); // the same folder again is refused
        pick(s, AddDownloadPathFragment.class, "Mine");
        answer("Again", DialogInterface.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.download_path_exists, new File(sdcard(), "Mine").getPath()), ShadowToast.getTextOfLatestToast());
        // The stored list still has three entries, so the refused duplicate added nothing.
        assertEquals(3, DownloadPathManager.getPathList(s).size());

        // Editing opens the picker already inside Mine, so no folder is opened and Save is pressed
        // at once.
        tapFolder(lv, "My files"); // edit: the picker opens in the folder
        pick(s, AddDownloadPathFragment.class, null);
        answer("Mine renamed", DialogInterface.BUTTON_POSITIVE);
        waitUntil("edited", () -> folders(lv).contains("Mine renamed"));
        // The edited entry keeps its place, index 1, after the system entry.
        assertEquals("Mine renamed", DownloadPathManager.getPathList(s).get(1).name);
        back(s, dc);
        // Back on the downloads list, m.txt now shows because Mine is a download folder.
        waitNames(list(dc.get()), TITLE, "m.txt");

        DownloadPathSetActivity s2 = settings(dc.get());
        ListView lv2 = (ListView) s2.findViewById(R.id.listview);
        waitUntil("folders again", () -> folders(lv2).contains("Mine renamed"));
        // On this screen the row's layout_cb area starts deleting the entry.
        lv2.getChildAt(folders(lv2).indexOf("Mine renamed")).findViewById(R.id.layout_cb).performClick(); // its delete area
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("deleted", () -> folders(lv2).equals(Arrays.asList("ExtSdcard download", add)));
        assertEquals(2, DownloadPathManager.getPathList(s2).size());
        back(s2, dc);
        // With the entry gone the downloads list is empty.
        waitNames(list(dc.get()), TITLE);
        assertTrue(new File(sdcard(), "Mine/m.txt").exists()); // only the entry went
    }
}
