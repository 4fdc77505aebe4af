package com.galrevik.filemanager.ui.hiden;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static com.galrevik.filemanager.ui.docs.ListScreens.overflow;
import static com.galrevik.filemanager.ui.docs.ListScreens.write;
import static com.galrevik.filemanager.ui.pic.GalleryDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.audio.AudioDetailActivity;
import com.galrevik.filemanager.ui.docs.DocsDetailActivity;
import com.galrevik.filemanager.ui.hidelist.HideListActivity;
import com.galrevik.filemanager.ui.pic.PicActivity;
import com.galrevik.filemanager.ui.pic.PicThumbActivity;
import com.galrevik.filemanager.ui.video.VideoActivity;
import com.galrevik.filemanager.ui.video.VideoThumbActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Hiding folders from the folder pages, the hide/restore screen, the hidden list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HiddenFoldersJobsTest {
    /**
     * The application context used both to build activities and to query the stored hidden state.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Parents of fixture files: the folders the tests hide and restore.
     */
    private File mCamera, mTrip;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        // Cleared so cached lists from another test cannot stand in for the files written below.
        CacheManager.getInstance().clearAllCache();
        mCamera = pic("DCIM/Camera/a.png", 3, 1, 9).getParentFile();
        pic("Pictures/Screenshots/s.png", 3, 2, 9);
        mTrip = TestMediaFiles.writeMp4(new File(sdcard(), "Movies/Trip/v.mp4"), 5000).getParentFile();
    }

    /**
     * Builds and sets up an activity, then lets its posted loading run.
     */
    private static <T extends Activity> T start(Class<T> clz, Intent it) {
        T a = Robolectric.buildActivity(clz, it).setup().get();
        settle(300);
        return a;
    }

    /**
     * A new HideFileManager on each call, so every check reads the state as stored at that moment.
     */
    private boolean hidden(File dir, int type) {
        return new HideFileManager().isHide(mContext, dir.getPath(), type);
    }

    /** Long-press a folder on the Folders page of pictures and of videos, Hide: it leaves the list. */
    @Test
    public void hideFromFolderPages() {
        final PicActivity p = start(PicActivity.class, new Intent(mContext, PicActivity.class));
        // Selects the tab that lists folders: index 2 on PicActivity and, below, index 1 on
        // VideoActivity.
        p.getSupportActionBar().setSelectedNavigationItem(2);
        waitUntil("folders", () -> row(p, "Camera") != null && row(p, "Screenshots") != null);
        row(p, "Camera").performLongClick();
        actionModeItem(p, p.getString(R.string.bt_hide));
        // Screenshots must remain, so only the chosen folder left the list.
        waitUntil("Camera gone", () -> row(p, "Camera") == null && row(p, "Screenshots") != null);
        // Picture folders are stored under type 4 and video folders under type 2, as these checks
        // pair them.
        assertTrue(hidden(mCamera, 4));

        final VideoActivity v = start(VideoActivity.class, new Intent(mContext, VideoActivity.class));
        v.getSupportActionBar().setSelectedNavigationItem(1);
        waitUntil("video folders", () -> row(v, "Trip") != null);
        row(v, "Trip").performLongClick();
        actionModeItem(v, v.getString(R.string.bt_hide));
        waitUntil("Trip gone", () -> row(v, "Trip") == null);
        assertTrue(hidden(mTrip, 2));
    }

    private TCommonHidenActivity hideScreen(int type) {
        return start(TCommonHidenActivity.class, new Intent(mContext, TCommonHidenActivity.class).putExtra("type", type));
    }

    /** The Hide/Restore button of a folder's row: its label, after a tap when tap is set. */
    private static String button(Activity a, String folder, boolean tap) {
        // The label is read after the optional tap, so it shows the action now offered: Hide for a
        // shown folder, Restore for a hidden one.
        View button = row(a, folder).findViewById(R.id.bt_hide_remove);
        if (tap) {
            button.performClick();
        }
        return ((TextView) button.findViewById(R.id.text)).getText().toString();
    }

    /** Hide, restore, restore all, Refresh, open a folder read-only; every media kind lists its folders and its hidden list. */
    @Test
    public void hideRestoreScreen() throws Exception {
        final TCommonHidenActivity a = hideScreen(4);
        waitUntil("picture folders", () -> row(a, "Screenshots") != null);
        final String hide = a.getString(R.string.bt_hide), restore = a.getString(R.string.bt_restore);
        assertEquals(hide, button(a, "Camera", false));
        // One tap hides Camera, turns its label to Restore, shows a toast with its path and sets
        // RESULT_OK for the caller.
        assertEquals(restore, button(a, "Camera", true));
        assertTrue(hidden(mCamera, 4));
        assertEquals(a.getString(R.string.hide_file_success, mCamera.getPath()), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(hide, button(a, "Camera", true));
        assertFalse(hidden(mCamera, 4));
        // Trips is written after the screen loaded and must appear only through Refresh.
        pic("Pictures/Trips/t.png", 3, 3, 9);
        overflow(a, a.getString(R.string.refresh)); // the screen's overflow
        waitUntil("new folder", () -> row(a, "Trips") != null);

        button(a, "Camera", true);
        button(a, "Screenshots", true);
        // After two folders are hidden, remove all must restore every one of them.
        a.findViewById(R.id.remove_all_btn).performClick();
        waitUntil("all restored", () -> !hidden(mCamera, 4) && hide.equals(button(a, "Screenshots", false)));

        button(a, "Camera", true); // hide it, then open it
        // Even a hidden folder opens in the thumbnail screen when its row is tapped.
        row(a, "Camera").performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PicThumbActivity.class.getName(), it.getComponent().getClassName());
        final PicThumbActivity t = start(PicThumbActivity.class, it);
        waitUntil("hidden folder's pictures", () -> days(t).size() == 1);
        t.findViewById(R.id.listview_pic).findViewWithTag("0#0#0").findViewById(R.id.pic).performLongClick();
        settle(300);
        // On a hidden folder a long press selects nothing, so the bottom bar stays hidden.
        assertFalse(t.findViewById(R.id.bottom_tool_bar).isShown()); // read-only: nothing selected
        // The hidden list is started for a result; restoring everything there must update this
        // screen's labels once the result comes back.
        overflow(a, a.getString(R.string.menu_hide_list)); // restore all there: the rows reload on return
        ShadowActivity.IntentForResult forList = shadowOf(a).getNextStartedActivityForResult();
        final HideListActivity l = start(HideListActivity.class, forList.intent);
        waitUntil("hidden entry", () -> row(l, mCamera.getPath()) != null);
        l.findViewById(R.id.remove_all_btn).performClick();
        l.onBackPressed();
        shadowOf(a).receiveResult(forList.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        waitUntil("labels after the hidden list", () -> hide.equals(button(a, "Camera", false)));

        // An audio file and a document give types 1 and 3 a folder to list.
        TestMediaFiles.writeMp3(new File(sdcard(), "Music/Songs/s.mp3"), "S", "A", "B", 3);
        write(new File(sdcard(), "Documents/Notes/n.txt"), 4, 0);
        // Each entry holds a type, the folder expected on its screen, and the activity a tap on
        // that row must start.
        Object[][] kinds = { { 1, "Songs", AudioDetailActivity.class }, { 2, "Trip", VideoThumbActivity.class },
                { 3, "Notes", DocsDetailActivity.class } };
        for (Object[] k : kinds) {
            final TCommonHidenActivity h = hideScreen((Integer) k[0]);
            waitUntil("folders of type " + k[0], () -> row(h, (String) k[1]) != null);
            row(h, (String) k[1]).performClick();
            assertEquals(((Class<?>) k[2]).getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
            if ((Integer) k[0] == 1) { // a row scrolled in from a folder with a thumbnail shows the plain icon
                ListView lv = (ListView) row(h, "Songs").getParent();
                // The Songs row is drawn into the Camera row from the picture screen, which had a
                // thumbnail; the adapter must show the plain icon and hide the thumbnail area
                // again.
                View reused = lv.getAdapter().getView(0, row(a, "Camera"), lv);
                assertEquals(View.VISIBLE, reused.findViewById(R.id.icon2).getVisibility());
                assertEquals(View.GONE, reused.findViewById(R.id.icon_layout).getVisibility());
            }
            overflow(h, h.getString(R.string.menu_hide_list)); // the hidden list of the screen's type
            ShadowActivity.IntentForResult list = shadowOf(h).getNextStartedActivityForResult();
            // The hidden list is started with request code 5 and the screen's own type in
            // KEY_TYPE.
            assertEquals(5, list.requestCode);
            assertEquals(k[0], list.intent.getIntExtra(HideListActivity.KEY_TYPE, -1));
        }
    }

    /** The hidden list of a type, restore one, remove all, and the result for the caller. */
    @Test
    public void hiddenList() {
        // Two folders are stored under type 4 and one file under type 0, straight through
        // HideFileManager.
        HideFileManager.addHideFileByPath(mContext, mCamera.getPath(), 4);
        HideFileManager.addHideFileByPath(mContext, mTrip.getPath(), 4);
        File doc = new File(sdcard(), "secret.txt");
        HideFileManager.addHideFileByPath(mContext, doc.getPath(), 0);

        final HideListActivity a = start(HideListActivity.class, new Intent(mContext, HideListActivity.class).putExtra(HideListActivity.KEY_TYPE, 4));
        waitUntil("entries", () -> row(a, mCamera.getPath()) != null && row(a, mTrip.getPath()) != null);
        // The type 0 entry must not appear in the type 4 list.
        assertNull(row(a, doc.getPath()));
        assertTrue(a.getSupportActionBar().getTitle().toString().endsWith("(2)"));
        // The row's layout_cb area restores just that entry and drops its row.
        row(a, mTrip.getPath()).findViewById(R.id.layout_cb).performClick();
        settle(200);
        assertNull(row(a, mTrip.getPath()));
        assertTrue(!hidden(mTrip, 4) && hidden(mCamera, 4));

        a.findViewById(R.id.remove_all_btn).performClick();
        settle(200);
        assertNull(row(a, mCamera.getPath()));
        // Remove all clears only the type shown; the type 0 file stays hidden.
        assertTrue(!hidden(mCamera, 4) && hidden(doc, 0));
        a.onBackPressed();
        // Leaving the screen returns a result whose is_refresh extra is true.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("is_refresh", false));
    }
}
