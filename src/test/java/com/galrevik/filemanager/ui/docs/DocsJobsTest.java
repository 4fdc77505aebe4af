/*
 * Drives the documents screen through the ListScreens helpers. Its first page lists all documents
 * and its second lists folders holding documents. Each test writes files with given sizes and
 * times, starts DocsActivity, then finds the page fragment by class and its list. It waits on row
 * names, since the lists fill after start. Selections start with a long press, and operations come
 * from the page's bottom bar or the overflow menu. Results are checked on disk, in the list and in
 * started intents.
 */
package com.galrevik.filemanager.ui.docs;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.answer;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.dialog;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.sdcard;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.settle;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.waitUntil;
import static com.galrevik.filemanager.ui.docs.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.ChoosePathDialog;
import com.galrevik.filemanager.detail.TFileDetailDialogFragment;
import com.galrevik.filemanager.entities.listviewitem.DocsListViewItem;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.SelectAndCopyFileFragment;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The documents screen's two pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DocsJobsTest {
    /**
     * Title view id of the rows in the documents lists.
     */
    private static final int TITLE = R.id.txt_music_title;
    private final File mDocs = new File(sdcard(), "Docs");

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        CacheManager.getInstance().getDocCache().clear(3); // the cache outlives one test's app
    }

    /** The Intent of the home screen's Documents icon. */
    private static DocsActivity start() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DocsActivity.class);
        DocsActivity a = Robolectric.buildActivity(DocsActivity.class, it).setup().get();
        // Gives the first load time before the list is read.
        settle(300);
        return a;
    }

    /**
     * Returns the first attached fragment of the class; get throws if there is none.
     */
    private static <T extends Fragment> T page(DocsActivity a, Class<T> clz) {
        return clz.cast(a.getSupportFragmentManager().getFragments().stream().filter(clz::isInstance).findFirst().get());
    }

    private static ListView list(DocsActivity a, Class<? extends Fragment> clz) {
        return (ListView) page(a, clz).getView().findViewById(R.id.listview_doc);
    }

    /** Every document with date, size and type icon; sort both ways (kept); a tap views it. */
    @Test
    public void allDocumentsSortedAndOpened() throws Exception {
        // The date check below treats this value times 1000 as milliseconds.
        write(new File(mDocs, "a_big.pdf"), 5000, 1500000000L);
        write(new File(mDocs, "b_small.txt"), 10, 1600000000L);
        TestMediaFiles.writePng(new File(mDocs, "pic.png"), 8, 8, 0xff0000); // no document
        DocsActivity a = start();
        ListView lv = list(a, DocsFragment.class);
        // Only the pdf and the txt are listed.
        waitNames(lv, TITLE, "a_big.pdf", "b_small.txt");
        View big = row(lv, TITLE, "a_big.pdf");
        // The size text is compared with the platform formatter's output for the same context.
        assertEquals(Formatter.formatFileSize(a, 5000), ((TextView) big.findViewById(R.id.txt_doc_size)).getText().toString());
        String day = android.text.format.DateFormat.getDateFormat(a).format(new java.util.Date(1500000000000L));
        // Only the date at the start of the row's text is compared.
        assertTrue(((TextView) big.findViewById(R.id.txt_doc_date)).getText().toString().startsWith(day));
        assertEquals(R.drawable.file_pdf, shadowOf(((ImageView) big.findViewById(R.id.doc_img)).getDrawable()).getCreatedFromResId());

        longPress(lv, TITLE, "a_big.pdf"); // a selection: the sorted rows start without it, and so do the bars
        View bar = page(a, DocsFragment.class).getView().findViewById(R.id.bottom_tool_bar);
        // Ascending by size puts b_small.txt (10) before a_big.pdf (5000).
        sortBySize(a, DialogInterface.BUTTON_NEGATIVE); // ascending
        waitNames(lv, TITLE, "b_small.txt", "a_big.pdf");
        waitUntil("bars without the selection", () -> !bar.isShown());
        // lv now belongs to the new activity, so later steps take the activity from its context.
        lv = list(start(), DocsFragment.class); // kept for the next visit
        waitNames(lv, TITLE, "b_small.txt", "a_big.pdf");
        sortBySize((DocsActivity) lv.getContext(), DialogInterface.BUTTON_POSITIVE); // descending
        waitNames(lv, TITLE, "a_big.pdf", "b_small.txt");

        tap(lv, TITLE, "b_small.txt");
        // sent reads the intent the activity started.
        Intent view = sent((DocsActivity) lv.getContext());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(mDocs, "b_small.txt")), view.getData());
        assertEquals("text/plain", view.getType());
    }

    /**
     * Item 1 of the sort dialog is the size key, as the orders checked above show; button chooses
     * the direction.
     */
    private static void sortBySize(DocsActivity a, int button) {
        overflow(a, a.getString(R.string.menu_sort_text));
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(button).performClick();
        settle(300);
    }

    /** Select documents and copy, move, rename, compress, share, show details and delete. */
    @Test
    public void bottomBarOperations() throws Exception {
        write(new File(mDocs, "one.txt"), 100, 1500000000L);
        write(new File(mDocs, "two.doc"), 200, 1500000100L);
        new File(sdcard(), "Target").mkdirs();
        DocsActivity a = start();
        ListView lv = list(a, DocsFragment.class);
        View screen = page(a, DocsFragment.class).getView();
        waitNames(lv, TITLE, "one.txt", "two.doc");

        longPress(lv, TITLE, "one.txt");
        bar(screen, a.getString(R.string.bt_copy));
        pick(a, SelectAndCopyFileFragment.class, null); // it opens on the storage
        // With no folder picked, the copy lands in the storage root.
        waitUntil("copy", () -> new File(sdcard(), "one.txt").isFile());
        done(a);
        // The copy is a document too, so one.txt is listed twice.
        waitNames(lv, TITLE, "one.txt", "one.txt", "two.doc");

        longPress(lv, TITLE, "two.doc");
        bar(screen, a.getString(R.string.bt_move_to));
        pick(a, SelectAndCopyFileFragment.class, "Target");
        waitUntil("move", () -> new File(sdcard(), "Target/two.doc").isFile() && !new File(mDocs, "two.doc").exists());
        done(a);
        String moved = new File(sdcard(), "Target/two.doc").getPath();
        // Names alone would not show the reload, so the third row's path must be the moved file's.
        waitUntil("list reloaded", () -> moved.equals(((DocsListViewItem) lv.getAdapter().getItem(2)).getDoc().getPath()));
        waitNames(lv, TITLE, "one.txt", "one.txt", "two.doc");

        longPress(lv, TITLE, "two.doc");
        bar(screen, a.getString(R.string.bt_rename));
        answer("three.doc", DialogInterface.BUTTON_POSITIVE);
        waitUntil("rename", () -> new File(sdcard(), "Target/three.doc").isFile());
        waitNames(lv, TITLE, "one.txt", "one.txt", "three.doc");

        longPress(lv, TITLE, "three.doc");
        bar(screen, a.getString(R.string.bt_compress));
        // Pressing OK in the path picker without opening a folder puts document.zip in the storage
        // root.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChoosePathDialog.ChoosePathFragment) {
                f.getView().findViewById(R.id.choose_path_dialog_ok_buuton).performClick();
            }
        }
        waitUntil("zip", () -> new File(sdcard(), "document.zip").length() > 0);
        settle(500);

        longPress(lv, TITLE, "three.doc");
        bar(screen, a.getString(R.string.bt_share));
        // Sharing one document starts a send with that file as the stream.
        Intent share = sent(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(sdcard(), "Target/three.doc")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Details and delete then act on the same selection.
        bar(screen, a.getString(R.string.bt_detail));
        waitUntil("details", () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TFileDetailDialogFragment));

        bar(screen, a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("delete", () -> !new File(sdcard(), "Target/three.doc").exists());
        // Deleting leaves the two one.txt rows.
        waitNames(lv, TITLE, "one.txt", "one.txt");
    }

    /** Folders with counts, a folder's documents, Hide (not "misc"), Refresh, the hidden list. */
    @Test
    public void foldersPage() throws Exception {
        write(new File(mDocs, "a.txt"), 1, 1500000000L);
        write(new File(mDocs, "b.pdf"), 1, 1500000001L);
        write(new File(sdcard(), "Work/c.xls"), 1, 1500000002L);
        write(new File(sdcard(), "loose.txt"), 1, 1500000003L); // lies in the storage root: "misc"
        DocsActivity a = start();
        // Navigation item 1 is the folders page.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        settle(300);
        ListView lv = list(a, DocFoldersFragment.class);
        waitNames(lv, R.id.file_title, "Docs", "Work", "misc");
        // Docs holds a.txt and b.pdf, so its count is 2.
        assertEquals("2", ((TextView) row(lv, R.id.file_title, "Docs").findViewById(R.id.file_num)).getText().toString());
        // The misc row shows no path.
        assertEquals(View.GONE, row(lv, R.id.file_title, "misc").findViewById(R.id.path).getVisibility());

        tap(lv, R.id.file_title, "Docs");
        // Tapping a folder starts DocsDetailActivity, which is built here from that intent.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(DocsDetailActivity.class.getName(), open.getComponent().getClassName());
        DocsDetailActivity detail = Robolectric.buildActivity(DocsDetailActivity.class, open).setup().get();
        waitNames((ListView) detail.findViewById(R.id.listview_doc), TITLE, "b.pdf", "a.txt"); // newest first
        // The title joins the folder name and its document count.
        assertEquals("Docs (2)", detail.getSupportActionBar().getTitle().toString());

        longPress(lv, R.id.file_title, "misc");
        // misc cannot be hidden, and a toast says so.
        assertEquals(a.getString(R.string.misc_hide_not_available), ShadowToast.getTextOfLatestToast());
        longPress(lv, R.id.file_title, "Work");
        // The action mode is read from DocFoldersFragment's private mMode by reflection, so its
        // first menu item can be performed directly.
        Field modeField = DocFoldersFragment.class.getDeclaredField("mMode"); // its menu: Hide only
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(page(a, DocFoldersFragment.class));
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(0), 0);
        settle(300);
        waitNames(lv, R.id.file_title, "Docs", "misc");
        // The hide is stored with type 3, the value setUp clears the doc cache with and the
        // hidden-list intent carries below.
        assertTrue(new HideFileManager().isHide(a, new File(sdcard(), "Work").getPath(), 3));

        // A new folder with a document shows only after Refresh.
        write(new File(sdcard(), "Late/d.rtf"), 1, 1500000004L);
        overflow(a, a.getString(R.string.refresh));
        waitNames(lv, R.id.file_title, "Docs", "Late", "misc");

        overflow(a, a.getString(R.string.menu_hide_list));
        Intent hidden = shadowOf(a).getNextStartedActivity();
        assertEquals(TCommonHidenActivity.class.getName(), hidden.getComponent().getClassName());
        // The hidden list opens for type 3.
        assertEquals(3, hidden.getIntExtra("type", 0));
        // Work stays hidden after the refresh.
        assertFalse(names(lv, R.id.file_title).contains("Work"));
    }
}
