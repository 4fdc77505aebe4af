/*
 * Drives PicActivity and PicThumbActivity end to end on picture files, using helpers from
 * BrowserDriver, ListScreens and GalleryDriver. setUp runs MediaStoreStandInInstaller.install,
 * empties CacheManager and writes four dated pictures: three in DCIM/Camera and one in
 * Pictures/Screenshots. start opens the screen and waits for the All page. thumb finds a picture's
 * cell through the adapter's position, and select long-presses that cell and waits for the bottom
 * bar. Each test then acts through the view tree and uses waitUntil until the files and the list
 * agree.
 */
package com.galrevik.filemanager.ui.pic;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static com.galrevik.filemanager.ui.docs.ListScreens.*;
import static com.galrevik.filemanager.ui.pic.GalleryDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.ChoosePathDialog;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.detail.TPicDetailDialogFragment;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.ui.SelectAndCopyFileFragment;
import com.galrevik.filemanager.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** The pictures screens: pages, a folder, the viewer, the bottom bar, picking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory opens the files as on a phone
public class PicturesJobsTest {
    /**
     * The three Camera pictures: a on March 1 at 9:00, b on March 2 at 9:00 and c on March 2 at
     * 18:00; the Screenshots picture of March 3 is not kept in a field.
     */
    private File mA, mB, mC;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        // Clears what earlier loads cached, so one test's lists cannot leak into the next.
        CacheManager.getInstance().clearAllCache();
        mA = pic("DCIM/Camera/a.png", 3, 1, 9);
        mB = pic("DCIM/Camera/b.png", 3, 2, 9);
        mC = pic("DCIM/Camera/c.png", 3, 2, 18);
        pic("Pictures/Screenshots/s.png", 3, 3, 8);
    }

    /** The home screen's Pictures icon (with the pick extra); waits for the All page. */
    private static PicActivity start(boolean pick) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PicActivity.class);
        if (pick) {
            // With this extra set, a tap returns a picture instead of zooming in (see pickMode).
            it.putExtra("picture_pick_mode", true);
        }
        PicActivity a = Robolectric.buildActivity(PicActivity.class, it).setup().get();
        // setup has created, started and resumed the activity, but the pictures load after that,
        // so the test waits for the three days 03-01 to 03-03.
        waitUntil("All page", () -> days(a).size() == 3);
        return a;
    }

    private static String count(Activity a) {
        // text2 holds the page's count in parentheses, such as "(4)".
        return ((TextView) a.findViewById(android.R.id.text2)).getText().toString();
    }

    private static PicListViewAdapter adapter(Activity a) {
        return (PicListViewAdapter) ((ListView) a.findViewById(R.id.listview_pic)).getAdapter();
    }

    /** The thumbnail of the picture file f (its cell is tagged "section#row#cell"), or null. */
    private static View thumb(Activity a, File f) {
        View lv = a.findViewById(R.id.listview_pic);
        for (Pic p : adapter(a).getPicList()) {
            // While a layout is pending, cells may still carry the tags of older data, so a match
            // counts only once the list has laid out; until then the caller gets null and
            // waitUntil tries again.
            if (p.getPath().equals(f.getPath()) && !lv.isLayoutRequested()) { // cells bound to the data shown
                int[] pos = adapter(a).getPosition(p.getOrigId());
                // The tag joins elements 0, 1 and 3 of getPosition, e.g. "0#1#0"; the view with id
                // pic inside that cell is returned.
                return lv.findViewWithTag(pos[0] + "#" + pos[1] + "#" + pos[3]).findViewById(R.id.pic);
            }
        }
        return null;
    }

    /** The thumbnail of f once the list shows it. */
    private static View shownThumb(Activity a, File f) {
        waitUntil("thumbnail of " + f, () -> thumb(a, f) != null);
        return thumb(a, f);
    }

    /** A long-press on the picture file f; the bottom bar slides in. */
    private static void select(Activity a, File f) {
        shownThumb(a, f).performLongClick();
        // The first selected file must be f, which shows the long-press both selected a picture
        // and hit the right cell.
        assertEquals(f.getPath(), adapter(a).getSelectedFiles().get(0).getPath());
        waitUntil("bottom bar", () -> a.findViewById(R.id.bottom_tool_bar).isShown());
    }

    /** All by day newest first, Screenshots, Folders, each page's count, Refresh. */
    @Test
    public void pagesCountsAndRefresh() throws Exception {
        final PicActivity a = start(false);
        // Newest day first: Screenshots on 03-03, then the two Camera days.
        assertEquals(Arrays.asList("2021-03-03", "2021-03-02", "2021-03-01"), days(a)); // newest first
        assertEquals("(4)", count(a));
        // The 03-02 header shows 2, for its two pictures b and c.
        assertTrue(texts(a.findViewById(R.id.listview_pic)).containsAll(Arrays.asList("2021-03-02", "2")));

        a.getSupportActionBar().setSelectedNavigationItem(1);
        // Navigation item 1 is Screenshots: only s.png, so one day and a count of 1.
        waitUntil("screenshots", () -> days(a).equals(Arrays.asList("2021-03-03")) && "(1)".equals(count(a)));

        a.getSupportActionBar().setSelectedNavigationItem(2);
        // Navigation item 2 lists folders, one row for each folder that holds pictures.
        waitUntil("folders", () -> row(a, "Camera") != null && row(a, "Screenshots") != null);
        // The Camera row shows its three pictures and its full path.
        assertTrue(texts(row(a, "Camera")).containsAll(Arrays.asList("3", mA.getParent())));
        // Here the count is of folders: Camera and Screenshots.
        assertEquals("(2)", count(a));

        a.getSupportActionBar().setSelectedNavigationItem(0);
        waitUntil("All again", () -> days(a).size() == 3);
        // A fifth picture, dated 03-04, appears only after Refresh, which puts the new day on top
        // and raises the count to 5.
        pic("DCIM/Camera/d.png", 3, 4, 10);
        overflow(a, a.getString(R.string.refresh));
        waitUntil("new day", () -> days(a).get(0).equals("2021-03-04") && "(5)".equals(count(a)));
    }

    /** A folder of the Folders page opens its pictures. */
    @Test
    public void folderOpensItsPictures() {
        final PicActivity a = start(false);
        a.getSupportActionBar().setSelectedNavigationItem(2);
        waitUntil("folders", () -> row(a, "Camera") != null);
        // The click starts PicThumbActivity with the folder's data as a serializable extra; that
        // same intent is then used to build the folder screen.
        row(a, "Camera").performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PicThumbActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("Camera", ((PictureFolders.FolderData) it.getSerializableExtra(PicThumbActivity.KEY_DOCUMENT_DATA)).mFolderName);

        final PicThumbActivity t = Robolectric.buildActivity(PicThumbActivity.class, it).setup().get();
        // The folder screen lists only Camera's days, so Screenshots' 03-03 is absent; its title
        // joins the folder name and the picture count.
        waitUntil("folder days", () -> days(t).equals(Arrays.asList("2021-03-02", "2021-03-01")));
        assertEquals("Camera (3)", t.getTitle().toString());
    }

    /** Zoom into the pager at the tapped picture, swipe, slide show, share, wallpaper, delete, Back. */
    @Test
    public void viewer() throws Exception {
        final PicActivity a = start(false);
        shownThumb(a, mB).performClick();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.imagebrowser_svp_pager);
        final TextView counter = (TextView) a.findViewById(R.id.imagebrowser_ptv_page);
        // In newest-first order s, c, b, a, picture b is third of four, hence "3/4"; the action
        // bar hides while the pager shows.
        waitUntil("zoomed in", () -> pager.isShown() && "3/4".equals(counter.getText().toString())
                && !a.getSupportActionBar().isShowing());

        // Index 3 is a.png, and its date line shows its modified time as formatted by TimeUtils.
        pager.setCurrentItem(3); // swipe to the last picture: a.png
        settle(500);
        assertEquals("4/4", counter.getText().toString());
        assertEquals(TimeUtils.getInstance(a).convertMillisToDate(mA.lastModified()),
                ((TextView) a.findViewById(R.id.date)).getText().toString());

        overflow(a, a.getString(R.string.menu_pic_slide_show));
        // The wait outlasts one turn of the slide show; from the last picture it wraps to the
        // first, "1/4".
        settle(3500);
        assertEquals("1/4", counter.getText().toString()); // the last picture turns to the first
        pager.setCurrentItem(2);
        // After a manual move to index 2 ("3/4") the show moves on by one, to "4/4", so it keeps
        // running after a manual change.
        settle(3500);
        assertEquals("4/4", counter.getText().toString()); // still turning

        overflow(a, a.getString(R.string.menu_pic_share));
        // Share sends the current picture, a.png, as a file URI in EXTRA_STREAM.
        assertEquals(Uri.fromFile(mA), sent(a).getParcelableExtra(Intent.EXTRA_STREAM));
        overflow(a, a.getString(R.string.menu_pic_set_as));
        // Set as leaves a system wallpaper bitmap on the shadow WallpaperManager.
        waitUntil("wallpaper", () -> shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

        overflow(a, a.getString(R.string.menu_pic_delete));
        // answer confirms the delete dialog; afterwards a.png is gone and the counter ends in /3.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("deleted", () -> !mA.exists() && counter.getText().toString().endsWith("/3"));

        a.onBackPressed();
        waitUntil("zoomed out", () -> !pager.isShown() && a.getSupportActionBar().isShowing());
        // With a.png gone, its only day, 03-01, leaves the list.
        waitUntil("list without a.png", () -> days(a).equals(Arrays.asList("2021-03-03", "2021-03-02")));
    }

    /** Select (long-press, check mark, Select all), then copy, move, rename, compress, share, details, delete. */
    @Test
    public void selectAndBottomBar() throws Exception {
        // Backup must exist before the picker opens, so that pick can choose it.
        new File(sdcard(), "Backup").mkdirs();
        final PicActivity a = start(false);
        final View screen = a.getWindow().getDecorView();
        select(a, mC);
        // Select all extends the single selection to all four pictures.
        actionModeItem(a, a.getString(R.string.menu_select_all));
        assertEquals(4, adapter(a).getSelectedNum());
        ((View) shownThumb(a, mC).getParent()).findViewById(R.id.checkbox).performClick();
        assertEquals(3, adapter(a).getSelectedNum());
        actionModeItem(a, a.getString(R.string.menu_select_all));
        actionModeItem(a, a.getString(R.string.menu_deselect_all));
        // Deselect all clears the selection, and the bottom bar hides with it.
        waitUntil("nothing selected", () -> adapter(a).getSelectedNum() == 0 && !a.findViewById(R.id.bottom_tool_bar).isShown());

        select(a, mC);
        bar(screen, a.getString(R.string.bt_copy));
        pick(a, SelectAndCopyFileFragment.class, "Backup");
        // A copy leaves the source file in place.
        waitUntil("copy", () -> new File(sdcard(), "Backup/c.png").isFile() && mC.isFile());
        done(a);

        // After the reload, the copy in Backup has a thumbnail of its own in the list.
        waitUntil("reloaded", () -> adapter(a).getSelectedNum() == 0 && thumb(a, new File(sdcard(), "Backup/c.png")) != null);
        select(a, mB);
        bar(screen, a.getString(R.string.bt_move_to));
        // Waits until a picker fragment has a view and that view shows "..", so pick acts on a
        // list that is already drawn.
        waitUntil("picker in Backup", () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(
                f -> f instanceof SelectAndCopyFileFragment && f.getView() != null && shown(f.getView(), "..") != null));
        pick(a, SelectAndCopyFileFragment.class, null); // the picker opens where the copy went
        // A move leaves no file at the old path.
        waitUntil("move", () -> new File(sdcard(), "Backup/b.png").isFile() && !mB.exists());
        adapter(a).notifyDataSetChanged(); // the moved picture's cell drawn again before the reload, as a scroll does
        done(a);

        waitUntil("reloaded", () -> adapter(a).getSelectedNum() == 0 && thumb(a, new File(sdcard(), "Backup/b.png")) != null);
        // Neither a file nor a thumbnail remains at b's old path, even after the cells were
        // rebound above.
        assertTrue(!mB.exists() && thumb(a, mB) == null); // a thumbnail load of the old path made no file there
        select(a, mA);
        bar(screen, a.getString(R.string.bt_rename));
        // answer types the new name into the rename dialog and confirms it.
        answer("renamed.png", DialogInterface.BUTTON_POSITIVE);
        final File renamed = new File(mA.getParent(), "renamed.png");
        waitUntil("rename", () -> renamed.isFile() && !mA.exists());

        // The reload must show the new name and drop the old one.
        waitUntil("reloaded", () -> adapter(a).getSelectedNum() == 0 && thumb(a, renamed) != null && thumb(a, mA) == null);
        select(a, renamed);
        bar(screen, a.getString(R.string.bt_compress));
        // Compress opens ChoosePathDialog; its OK button accepts the path it offers, and the
        // archive is written as picture.zip on the sdcard.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChoosePathDialog.ChoosePathFragment) {
                f.getView().findViewById(R.id.choose_path_dialog_ok_buuton).performClick();
            }
        }
        // A non-empty zip and a cleared selection together mark the end of the compress.
        waitUntil("zip", () -> new File(sdcard(), "picture.zip").length() > 0 && adapter(a).getSelectedNum() == 0);
        settle(400);

        select(a, renamed);
        bar(screen, a.getString(R.string.bt_share));
        // Share of a selection sends the selected file's URI.
        assertEquals(Uri.fromFile(renamed), sent(a).getParcelableExtra(Intent.EXTRA_STREAM));
        bar(screen, a.getString(R.string.bt_detail));
        // Details opens TPicDetailDialogFragment, and the selection is still there for the delete
        // that follows.
        waitUntil("details", () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TPicDetailDialogFragment));
        bar(screen, a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // renamed.png was the only picture of 03-01, so that day's header goes with it.
        waitUntil("delete", () -> !renamed.exists() && !days(a).contains("2021-03-01"));
    }

    /** In pick mode a tap returns the picture's content URI; Open returns several as ClipData. */
    @Test
    public void pickMode() throws Exception {
        final PicActivity a = start(true);
        // In pick mode the tap finishes the activity at once, with RESULT_OK and b's MediaStore
        // content URI as the data.
        shownThumb(a, mB).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(uri(mB), shadowOf(a).getResultIntent().getData());

        // A second activity is needed, since the first one has finished.
        final PicActivity b = start(true);
        shownThumb(b, mA).performLongClick();
        shownThumb(b, mC).performLongClick();
        // Open returns all the selected pictures together.
        actionModeItem(b, b.getString(R.string.menu_open));
        assertTrue(b.isFinishing());
        ClipData clip = shadowOf(b).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        // The clip lists c before a, which is the list's newest-first order, although a was
        // long-pressed first.
        assertEquals(uri(mC), clip.getItemAt(0).getUri());
        assertEquals(uri(mA), clip.getItemAt(1).getUri());
    }

    /** The content URI of a picture file, from the MediaStore. */
    private static Uri uri(File f) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?", new String[] { f.getPath() }, null);
        // The query matches on the file path; no row means the picture is not in the MediaStore,
        // and the test fails.
        assertTrue(c.moveToFirst());
        // The result is the images collection URI with the row's _ID appended.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        return uri;
    }
}
