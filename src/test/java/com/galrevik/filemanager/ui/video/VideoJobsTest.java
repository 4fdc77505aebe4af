/*
 * Drives VideoActivity and VideoThumbActivity on short MP4 files written to the sdcard. video
 * writes a file with a given playing time and copies the modified time pic gives, so each video is
 * dated 2021-05-day at 12:00 and grouped under that day. thumb finds a video's cell by the
 * duration text it shows, which is how the tests tell videos apart. The first test runs the grid,
 * playing, the bottom bar and the Folders page in order, each step waiting for the reload the one
 * before causes. The second checks deleting a video that has been scrolled off screen.
 */
package com.galrevik.filemanager.ui.video;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static com.galrevik.filemanager.ui.docs.ListScreens.*;
import static com.galrevik.filemanager.ui.pic.GalleryDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.detail.TFileDetailDialogFragment;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The videos: the All grid, the Folders page, a folder's videos, play, the bottom bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class VideoJobsTest {
    /**
     * Trip holds v1 (1:05) and v2 (0:05) on May 1; Camera holds v3 (2:05) on May 2.
     */
    private File mV1, mV2, mV3;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        CacheManager.getInstance().clearAllCache();
        mV1 = video("Movies/Trip/v1.mp4", 65000, 1);
        mV2 = video("Movies/Trip/v2.mp4", 5000, 1);
        mV3 = video("DCIM/Camera/v3.mp4", 125000, 2);
    }

    private static File video(String path, long ms, int day) throws Exception {
        File f = TestMediaFiles.writeMp4(new File(sdcard(), path), ms);
        // pic stamps a throwaway PNG with May, the given day and 12:00; the video copies that
        // time, and the PNG is removed again, leaving only the video.
        f.setLastModified(pic("tmp.png", 5, day, 12).lastModified());
        new File(sdcard(), "tmp.png").delete();
        return f;
    }

    /** The thumbnail of the video whose playing time shows as hms. */
    private static View thumb(Activity a, String hms) {
        // The duration text's parent is the cell, which also holds the thumb view.
        return ((View) shown(a.findViewById(R.id.listview_video), hms).getParent()).findViewById(R.id.thumb);
    }

    @Test
    public void gridFoldersPlayAndBottomBar() throws Exception {
        final VideoActivity a = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup().get();
        // v3's day, 05-02, comes before the day of v1 and v2.
        waitUntil("grid", () -> days(a).equals(Arrays.asList("2021-05-02", "2021-05-01")));
        // Durations show as minutes and seconds: 125000 ms is 2:05, 65000 ms is 1:05 and 5000 ms
        // is 0:05.
        assertTrue(texts(a.findViewById(R.id.listview_video)).containsAll(Arrays.asList("2:05", "1:05", "0:05")));
        // TimeUtils.getHms formats 65000 ms as "1:05", the same text the grid shows for v1.
        assertEquals("1:05", TimeUtils.getHms(a, mV1.length() > 0 ? 65000 : 0));

        // A tap asks another app to play the video: ACTION_VIEW with the file URI and the type
        // video/mp4.
        thumb(a, "1:05").performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(mV1), play.getData());
        assertEquals("video/mp4", play.getType());

        // A long-press selects the video and brings up the bottom bar.
        thumb(a, "1:05").performLongClick();
        final View screen = a.getWindow().getDecorView(), bar = a.findViewById(R.id.bottom_tool_bar);
        waitUntil("bar", () -> bar.isShown());
        bar(screen, a.getString(R.string.bt_share));
        assertEquals(Uri.fromFile(mV1), sent(a).getParcelableExtra(Intent.EXTRA_STREAM));
        bar(screen, a.getString(R.string.bt_detail));
        // Details shows as a TFileDetailDialogFragment tagged "detail_dialog", which is dismissed
        // before the rename.
        waitUntil("details", () -> a.getSupportFragmentManager().findFragmentByTag("detail_dialog") instanceof TFileDetailDialogFragment);
        ((TFileDetailDialogFragment) a.getSupportFragmentManager().findFragmentByTag("detail_dialog")).dismiss();
        bar(screen, a.getString(R.string.bt_rename));
        answer("trip.mp4", DialogInterface.BUTTON_POSITIVE);
        final File renamed = new File(mV1.getParent(), "trip.mp4");
        waitUntil("rename", () -> renamed.isFile() && !mV1.exists());

        // The renamed video keeps its 1:05 cell after the reload, and the bar hides as the
        // selection ends.
        waitUntil("reloaded", () -> shown(a.findViewById(R.id.listview_video), "1:05") != null && !bar.isShown());
        thumb(a, "0:05").performLongClick();
        waitUntil("bar", () -> bar.isShown());
        bar(screen, a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // v2's 0:05 cell leaves the grid together with the file.
        waitUntil("deleted", () -> !mV2.exists() && shown(a.findViewById(R.id.listview_video), "0:05") == null);

        // Navigation item 1 is the Folders page.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitUntil("folders", () -> row(a, "Trip") != null && row(a, "Camera") != null);
        // Trip now holds one video, since v2 was deleted, and shows its path.
        assertTrue(texts(row(a, "Trip")).containsAll(Arrays.asList("1", mV1.getParent())));
        row(a, "Camera").performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoThumbActivity.class.getName(), it.getComponent().getClassName());
        // Camera's row starts VideoThumbActivity carrying the folder's path; that screen lists
        // only May 2 and has "Camera (1)" as its title.
        assertEquals(mV3.getParent(), ((VideoFolders.FolderData) it.getSerializableExtra(VideoThumbActivity.KEY_DOCUMENT_DATA)).mFolderPath);
        final VideoThumbActivity t = Robolectric.buildActivity(VideoThumbActivity.class, it).setup().get();
        waitUntil("folder grid", () -> days(t).equals(Arrays.asList("2021-05-02")));
        assertEquals("Camera (1)", t.getTitle().toString());
    }

    /** A delete of a video scrolled out of view drops it from the grid. */
    @Test
    public void deleteScrolledOut() throws Exception {
        // Nine days of videos, May 9 the newest, so the top one can be scrolled away; only m9 runs
        // 0:09, which tells its cell apart.
        File top = video("Movies/Many/m9.mp4", 9000, 9);
        for (int day = 3; day < 9; day++) {
            video("Movies/Many/m" + day + ".mp4", 5000, day);
        }
        final VideoActivity a = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.listview_video);
        waitUntil("grid", () -> days(a).contains("2021-05-09"));
        thumb(a, "0:09").performLongClick();
        waitUntil("bar", () -> a.findViewById(R.id.bottom_tool_bar).isShown());
        // Scrolling down one list height takes the selected cell off screen, while it stays
        // selected.
        lv.scrollListBy(lv.getHeight());
        waitUntil("scrolled", () -> shown(lv, "0:09") == null);
        bar(a.getWindow().getDecorView(), a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The file is deleted even though its cell was not on screen.
        waitUntil("deleted", () -> !top.exists());
        // Gives the grid time to update before scrolling back.
        settle(300);
        // Scrolling up twice the height reaches the top again, where May 8 must now lead and May 9
        // must be gone.
        lv.scrollListBy(-2 * lv.getHeight());
        waitUntil("row gone", () -> days(a).contains("2021-05-08") && !days(a).contains("2021-05-09"));
    }
}
