/*
 * Drives the directory browser through a BrowserDriver on a tall screen, checking the first-level
 * list, folder navigation, sorting, search, the common-folders popup and the overflow menu. setUp
 * fills a fake storage before every test. Alpha holds a png, a Beta/mid_dir chain and three files
 * whose sizes and ages differ, so each sort key gives its own order. Other/mid_other exists so
 * search can be shown to stay inside the current folder. Each test starts from the home or storage
 * screen, acts through taps and dialogs, then polls with waitUntil or waitRows until the page
 * shows the expected state.
 */
package com.galrevik.filemanager.ui.directory;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.datacenter.DirectoryHistoryManager;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.hidelist.HideListActivity;
import com.galrevik.filemanager.ui.pic.GalleryDriver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

/** The first-level list, browsing, sort and search, common folders, overflow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BrowserJobsTest {
    /**
     * The folder most tests enter; its path is compared with the driver's current directory.
     */
    private final File mAlpha = new File(sdcard(), "Alpha");

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        new File(mAlpha, "Beta/mid_dir").mkdirs();
        new File(sdcard(), "Other/mid_other").mkdirs();
        TestMediaFiles.writePng(new File(mAlpha, "pic.png"), 32, 32, 0x3366cc);
        String[] names = {"a_big.log", "b_small.txt", "c_mid.dat"};
        int[] sizes = {300, 10, 100};
        for (int i = 0; i < 3; i++) { // ages: a oldest, then c, then b
            File f = new File(mAlpha, names[i]);
            // setLength gives each file its byte size without writing content: 300, 10 and 100
            // bytes.
            new RandomAccessFile(f, "rw").setLength(sizes[i]);
            // The day offsets {0, 2, 1} give a_big.log the base time, c_mid.dat one day later and
            // b_small.txt two days later, so the time sort in sortAndSearch has a fixed expected
            // order.
            f.setLastModified(1500000000000L + new int[] {0, 2, 1}[i] * 86400000L);
        }
    }

    /** Storages with their use, Download, cloud entries, a saved host; a tap opens the pager. */
    @Test
    public void firstLevelList() {
        // Starting with homeIntent opens the first-level list rather than a folder.
        BrowserDriver b = start(homeIntent());
        String e = b.entries().toString();
        // The regex needs the entries in this order, with the sdcard entry carrying a pair of
        // sizes such as "sdcard (1.2 GB/8.0 GB)".
        assertTrue(e, e.matches(".*device, sdcard \\(\\S+ \\w+/\\S+ \\w+\\), sdcard/Download, Cloud, Dropbox, Google Drive.*"));
        b.tapEntry(b.activity.getString(R.string.add_network));
        dialog().getListView().performItemClick(null, 0, 0); // SMB
        // Gives the host form time to appear before dialog() is read again.
        settle(300);
        ((TextView) dialog().findViewById(R.id.add_host_host)).setText("127.0.0.1/share");
        answer(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil("host row", () -> b.entries().contains("smb://127.0.0.1/share"));
        // Only the start of the sdcard label is given, since the sizes after it depend on the
        // storage.
        b.tapEntry("sdcard (");
        b.waitDir(sdcard().getPath());
        b.waitRows("Alpha");
    }

    /**
     * Returns the resource id the row's image drawable was created from. Robolectric reports -1
     * for a drawable not loaded from a resource, which is how a decoded thumbnail is told from a
     * type icon.
     */
    private static int icon(BrowserDriver b, String row) {
        return shadowOf(((ImageView) b.row(row).findViewById(R.id.file_img)).getDrawable()).getCreatedFromResId();
    }

    /** Folders, "..", path bar, Back, empty tip, thumbnails, list/grid kept. */
    @Test
    public void browse() {
        BrowserDriver b = openSdcard();
        b.tap("Alpha");
        b.waitDir(mAlpha.getPath());
        b.waitRows("Beta", "pic.png");
        waitUntil("thumbnail", () -> icon(b, "pic.png") == -1); // decoded from the file, not an icon
        assertTrue(icon(b, "Beta") > 0);
        b.tap("Beta");
        b.tap("mid_dir");
        b.waitDir(new File(mAlpha, "Beta/mid_dir").getPath());
        // mid_dir is empty, so the empty tip must show with the empty-folder text.
        assertTrue(b.pageView(R.id.empty_tip).isShown());
        assertNotNull(findText(b.pageView(R.id.empty_tip), b.activity.getString(R.string.txt_empty_folder)));
        ((View) findText(b.pageView(R.id.path_bar), "Alpha").getParent()).performClick();
        b.waitDir(mAlpha.getPath());
        // ".." leads from Alpha to the storage root.
        b.tap("..");
        b.waitDir(sdcard().getPath());
        b.activity.onBackPressed(); // history: Alpha, Beta, mid_dir, Alpha
        b.waitDir(mAlpha.getPath());
        // A second Back reaches mid_dir, because the path-bar jump was recorded as a visit of its
        // own.
        b.activity.onBackPressed();
        b.waitDir(new File(mAlpha, "Beta/mid_dir").getPath());

        // Switches the page from list to grid; a fresh openSdcard below must show the grid too, so
        // the layout choice outlives the page.
        b.press(R.id.btn_viewlayout);
        assertEquals(View.GONE, b.pageView(R.id.lv_files).getVisibility());
        assertEquals(View.VISIBLE, openSdcard().pageView(R.id.gridview_files).getVisibility());
    }

    /**
     * Opens the sort dialog, picks the key at index which, confirms with button, then waits until
     * the underscore-named files show in the given order. Filtering on "_" leaves out Beta,
     * pic.png and "..", whose places are not checked.
     */
    private static void sort(BrowserDriver b, int which, int button, String... order) {
        b.press(R.id.btn_sortFile);
        dialog().getListView().performItemClick(null, which, 0);
        answer(null, button);
        waitUntil(Arrays.toString(order), () -> Arrays.asList(order).equals(
                b.rows().stream().filter(n -> n.contains("_")).collect(Collectors.toList())));
    }

    /** Sort by each key both ways, kept in the settings; search with a count; open a hit. */
    @Test
    public void sortAndSearch() {
        BrowserDriver b = openSdcard();
        b.tap("Alpha");
        b.waitRows("a_big.log");
        // The negative button sorts ascending and the positive one descending, as the expected
        // orders show.
        int asc = AlertDialog.BUTTON_NEGATIVE, desc = AlertDialog.BUTTON_POSITIVE;
        // Traced from setUp: key 1 ascending gives sizes 10, 100, 300. Key 2 ascending gives ages
        // oldest first. Key 3 descending orders extensions txt, log, dat. Key 0 descending orders
        // names c, b, a.
        sort(b, 1, asc, "b_small.txt", "c_mid.dat", "a_big.log");
        sort(b, 1, desc, "a_big.log", "c_mid.dat", "b_small.txt");
        sort(b, 2, asc, "a_big.log", "c_mid.dat", "b_small.txt");
        sort(b, 3, desc, "b_small.txt", "a_big.log", "c_mid.dat");
        sort(b, 0, desc, "c_mid.dat", "b_small.txt", "a_big.log");
        // The last choice, key 0 descending, is what the settings hold: method 0 and order true.
        assertEquals(0, SpConfig.getSortMethod(b.activity));
        assertTrue(SpConfig.getSortOrder(b.activity));

        b.press(R.id.btn_search);
        ((TextView) b.pageView(R.id.txt_search)).setText("mid");
        // Rows matching "mid" in Alpha and below show: mid_dir from Beta and c_mid.dat.
        b.waitRows("mid_dir", "c_mid.dat");
        waitUntil("count", () -> "2".equals(((TextView) b.pageView(R.id.search_count)).getText().toString()));
        // mid_other lies under Other, outside Alpha, so the search must not reach it.
        assertFalse(b.rows().contains("mid_other"));
        b.tap("mid_dir");
        // Tapping a hit starts a new browser activity, which must open in that folder.
        start(shadowOf(b.activity).getNextStartedActivity()).waitDir(new File(mAlpha, "Beta/mid_dir").getPath());
    }

    /** A folder worked in shows in the popup and opens; Clear empties the history. */
    @Test
    public void commonFolders() {
        BrowserDriver b = openSdcard();
        b.tap("Alpha");
        b.press(R.id.btn_createFolder); // working in a folder records it
        // The dialog is cancelled, so no folder is made; the history entry comes from pressing the
        // button in Alpha.
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        b.tap("..");
        b.waitDir(sdcard().getPath());
        b.pageView(R.id.bt_common).performClick();
        ListView popup = (ListView) dialog().findViewById(R.id.listview_history);
        // The popup lists recent folders by full path next to fixed entries such as Dropbox.
        waitUntil("recent folder", () -> findText(popup, mAlpha.getPath()) != null);
        assertNotNull(findText(popup, "Dropbox"));
        // getPositionForView turns the found row back into its adapter position for the click.
        popup.performItemClick(null, popup.getPositionForView(findText(popup, mAlpha.getPath())), 0);
        b.waitDir(mAlpha.getPath());

        b.pageView(R.id.bt_common).performClick();
        dialog().findViewById(R.id.btn_clear).performClick();
        // Clear empties the stored list, not only the popup.
        assertTrue(DirectoryHistoryManager.getIntance().getPathList(b.activity).isEmpty());
        b.pageView(R.id.bt_common).performClick();
        // After clearing, the popup still lists fixed entries such as device, but no recent path.
        waitUntil("defaults only", () -> findText(dialog().findViewById(R.id.listview_history), "device") != null
                && findText(dialog().findViewById(R.id.listview_history), mAlpha.getPath()) == null);
    }

    /** Refresh shows a file made meanwhile; Hidden list opens that screen, and a restore there shows again. */
    @Test
    public void overflow() throws Exception {
        BrowserDriver b = openSdcard();
        b.tap("Alpha");
        b.waitRows("Beta");
        // The file is made outside the browser, so it only shows after Refresh.
        assertTrue(new File(mAlpha, "late.txt").createNewFile());
        b.overflow(b.activity.getString(R.string.refresh));
        b.waitRows("late.txt");
        File late = new File(mAlpha, "late.txt");
        // Recording the path in the hidden list with type 0 hides it, and the next Refresh drops
        // the row.
        HideFileManager.addHideFileByPath(b.activity, late.getPath(), 0); // hidden earlier
        b.overflow(b.activity.getString(R.string.refresh));
        waitUntil("late.txt hidden", () -> b.row("late.txt") == null);

        b.overflow(b.activity.getString(R.string.setting_hide_list));
        ShadowActivity.IntentForResult it = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(HideListActivity.class.getName(), it.intent.getComponent().getClassName());
        // The hidden-list screen opens for type 0, the same type the file was hidden with.
        assertEquals(0, it.intent.getIntExtra("KEY_TYPE", -1));
        // The started intent is built into a real HideListActivity, since Robolectric only records
        // the start.
        HideListActivity list = Robolectric.buildActivity(HideListActivity.class, it.intent).setup().get();
        waitUntil("hidden entry", () -> GalleryDriver.row(list, late.getPath()) != null);
        GalleryDriver.row(list, late.getPath()).findViewById(R.id.layout_cb).performClick(); // restore
        list.onBackPressed();
        // Robolectric does not return activity results by itself, so the hidden list's result is
        // handed back to the browser, which then reloads the page.
        shadowOf(b.activity).receiveResult(it.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        b.waitRows("late.txt"); // the shown page reloads with it
    }
}
