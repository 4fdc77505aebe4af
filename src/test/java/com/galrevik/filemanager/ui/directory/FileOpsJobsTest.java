/*
 * Covers file operations in the browser and in the pickers that FileOperator opens. These include
 * new folder, rename and delete, copy and move across the two pager pages, moves and copies under
 * a new name, and compress and extract. setUp makes Work with a.txt and b.txt plus an empty
 * Target, and opens Work in b, the driver all tests share. Operations started through FileOperator
 * or TPastedOrMove bypass the browser's buttons. Those tests find the picker fragments by type,
 * walk into folders with open, and wait for the files on disk.
 */
package com.galrevik.filemanager.ui.directory;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.ChoosePathDialog;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.SelectAndCopyFileFragment;
import com.galrevik.filemanager.ui.TPastedOrMove;
import com.galrevik.filemanager.ui.customview.TProgressDialogFragment;
import com.galrevik.filemanager.utils.FileCopyHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.*;
import java.util.*;
import java.util.zip.ZipFile;

/** New folder, rename, delete; copy and move; compress and extract. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileOpsJobsTest {
    private final File mWork = new File(sdcard(), "Work");
    private final File mTarget = new File(sdcard(), "Target");
    /**
     * One driver per test, left open in Work by setUp.
     */
    private BrowserDriver b;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        mTarget.mkdirs();
        mWork.mkdirs();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            FileWriter w = new FileWriter(new File(mWork, name));
            w.write("text of " + name);
            w.close();
        }
        b = openSdcard();
        b.tap("Work");
        b.waitDir(mWork.getPath());
    }

    /** New folder, rename (highlighted), delete with its confirmation. */
    @Test
    public void newFolderRenameDelete() {
        b.press(R.id.btn_createFolder);
        // The name is given to the create dialog; the folder must exist on disk as well as in the
        // list.
        answer("Gamma", AlertDialog.BUTTON_POSITIVE);
        b.waitRows("Gamma");
        assertTrue(new File(mWork, "Gamma").isDirectory());

        b.longPress("Gamma");
        b.more(b.activity.getString(R.string.bt_rename));
        // Renaming keeps the row highlighted under its new name while the old name disappears.
        answer("Delta", AlertDialog.BUTTON_POSITIVE);
        waitUntil("renamed row highlighted", () -> b.highlighted("Delta") && b.row("Gamma") == null);
        assertTrue(new File(mWork, "Delta").isDirectory() && !new File(mWork, "Gamma").exists());

        b.longPress("a.txt");
        b.actionItem(b.activity.getString(R.string.menu_select_all));
        // Select all counts a.txt, b.txt and Delta; ".." is not counted.
        assertEquals(3, b.adapter().getSelectedNum());
        b.press(R.id.btn_deleteFile);
        answer(null, AlertDialog.BUTTON_POSITIVE); // confirm
        // Once everything is deleted, only the ".." row is left.
        waitUntil("all deleted", () -> mWork.list().length == 0 && b.rows().equals(Arrays.asList("..")));
        assertEquals(View.VISIBLE, b.pageView(R.id.ly_notchkButton).getVisibility());
    }

    /** Copy on one page and paste on the other, then move the same way. */
    @Test
    public void copyAndMoveBetweenPages() {
        b.longPress("a.txt");
        b.press(R.id.btn_copyFile);
        // Pressing copy switches the pager to its second page, where the target is chosen.
        assertEquals(1, b.pager().getCurrentItem());
        b.tap("Target");
        b.waitDir(mTarget.getPath());
        // Pasting copies, so the file exists in both folders.
        b.press(R.id.btn_plasterFile);
        b.waitRows("a.txt");
        assertTrue(new File(mTarget, "a.txt").isFile() && new File(mWork, "a.txt").isFile());

        b.pager().setCurrentItem(0); // swipe back
        settle(200);
        b.longPress("b.txt");
        // The move button relabels the paste button as Move.
        b.press(R.id.btn_moveto);
        assertNotNull(findText(b.pageView(R.id.btn_plasterFile), b.activity.getString(R.string.bt_move)));
        b.press(R.id.btn_plasterFile);
        b.waitRows("b.txt");
        // Moving leaves no file behind in Work.
        assertTrue(new File(mTarget, "b.txt").isFile() && !new File(mWork, "b.txt").exists());
    }

    /** A folder moved to its own folder under another name (a rename), then copied under another name. */
    @Test
    public void folderUnderAnotherName() throws Exception {
        File dir = new File(mWork, "Dir");
        assertTrue(new File(dir, "in").mkdirs());
        new FileWriter(new File(dir, "in/x.txt")).close();
        // Moving Dir into its own parent under the name Renamed acts as a rename; the last
        // argument, true, asks for a move.
        new TPastedOrMove(b.activity).start(new FileCopyHelper.CopyBaseFile(TFileFactory.newFile(b.activity, dir.getPath()), "Renamed"), mWork.getPath(), true);
        waitUntil("renamed", () -> new File(mWork, "Renamed/in/x.txt").isFile() && !dir.exists());
        // With false the folder is copied, and it lands under the given name Copy.
        new TPastedOrMove(b.activity).start(new FileCopyHelper.CopyBaseFile(TFileFactory.newFile(b.activity, new File(mWork, "Renamed").getPath()), "Copy"), mTarget.getPath(), false);
        waitUntil("copied", () -> new File(mTarget, "Copy/in/x.txt").isFile());
        // The source name is not used at the target.
        assertFalse(new File(mTarget, "Renamed").exists());
    }

    /** The screen is recreated (rotation) while the target picker shows: no crash, no picker without files. */
    @Test
    public void pickerOnRecreation() {
        // Built with a controller so it can be recreated.
        ActivityController<DirectFragmentActivity> c = Robolectric.buildActivity(DirectFragmentActivity.class, homeIntent()).setup();
        new FileOperator(c.get()).copy(files("a.txt"), CopyPathHelper.FileType.DOC, null);
        settle(300);
        c.recreate();
        settle(300);
        // After recreation the picker is not restored, since it would have no files to copy.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("selectAndCopyDialog"));
    }

    /**
     * Wraps one Work file. singletonList is fixed-size, so a caller that adds to it copies it
     * first.
     */
    private List<BaseFile> files(String name) {
        return Collections.singletonList(new BaseFile(TFileFactory.newFile(b.activity, new File(mWork, name).getPath())));
    }

    /**
     * Returns the list view of the first attached fragment of the given type, or null if none is
     * attached.
     */
    private AbsListView list(Class<? extends Fragment> type, int id) {
        for (Fragment f : b.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (AbsListView) f.getView().findViewById(id);
            }
        }
        return null;
    }

    /**
     * Waits for the row, clicks it, then waits until the row is gone and ".." shows, meaning the
     * list now holds that folder's contents.
     */
    private static void open(AbsListView lv, String name) {
        waitUntil("row " + name, () -> rowIn(lv, name) != null);
        rowIn(lv, name).performClick();
        waitUntil("opened " + name, () -> rowIn(lv, name) == null && rowIn(lv, "..") != null);
    }

    /** The target picker of the media screens' bottom bars: new folder, move there. */
    @Test
    public void targetPicker() {
        // -1 marks that no callback has come yet; the callback receives the number of files moved.
        int[] moved = {-1};
        new FileOperator(b.activity).moveFiles(files("a.txt"), CopyPathHelper.FileType.DOC, n -> moved[0] = n);
        settle(300);
        AbsListView lv = list(SelectAndCopyFileFragment.class, R.id.listview_files);
        // The picker starts where Target is listed, the storage root.
        open(lv, "Target");
        // The create and paste buttons sit outside the list, so they are found from its root view.
        lv.getRootView().findViewById(R.id.id_create_folder_button).performClick();
        settle(200);
        answer("Inbox", AlertDialog.BUTTON_POSITIVE);
        // The new folder is opened and pasted into, so a.txt must end up in Target/Inbox.
        open(lv, "Inbox");
        assertTrue(new File(mTarget, "Inbox").isDirectory());
        lv.getRootView().findViewById(R.id.id_paste_button).performClick();
        waitUntil("moved", () -> moved[0] == 1);
        assertTrue(new File(mTarget, "Inbox/a.txt").isFile() && !new File(mWork, "a.txt").exists());
    }

    /** The progress dialog, told the job is done before its view exists, and closed with no content. */
    @Test
    public void progressDialogDoneEarlyAndClosedWithoutContent() {
        TProgressDialogFragment d = new TProgressDialogFragment();
        // The progress is set before show, while the fragment has no view yet.
        d.setProgress(100);
        d.show(b.activity.getSupportFragmentManager(), "progress");
        settle(100);
        // The cancel button shows the finished text once the view exists, so the early progress
        // was kept.
        assertEquals(b.activity.getString(R.string.copy_finished), ((TextView) d.getView().findViewById(R.id.btn_cancel)).getText().toString());
        d.dismiss();
        settle(600);
        // After dismiss and a settle, the fragment must be removed.
        assertNull(b.activity.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    /** Compress the selection here, extract it here, compress to a chosen folder. */
    @Test
    public void compressAndExtract() throws Exception {
        b.longPress("a.txt");
        b.longPress("b.txt");
        // Compressing in place names the zip after the current folder: Work.zip.
        b.more(b.activity.getString(R.string.bt_compress));
        b.waitRows("Work.zip");
        ZipFile z = new ZipFile(new File(mWork, "Work.zip"));
        assertTrue(z.getEntry("a.txt") != null && z.getEntry("b.txt") != null);
        b.longPress("Work.zip");
        b.more(b.activity.getString(R.string.bt_extract));
        // Extracting in place makes a Work folder inside Work holding both files.
        b.waitRows("Work");
        assertTrue(new File(mWork, "Work/b.txt").isFile());

        String[] made = {null};
        // Copied into an ArrayList because the list from files is fixed-size.
        List<BaseFile> both = new ArrayList<BaseFile>(files("b.txt"));
        both.addAll(files("Work")); // the folder just extracted, holding b.txt too
        // The callback receives the path of the zip it made.
        new FileOperator(b.activity).compress(both, "b.zip", path -> made[0] = path);
        settle(300);
        AbsListView lv = list(ChoosePathDialog.ChoosePathFragment.class, R.id.choose_path_dialog_listview);
        open(lv, "Target");
        // Confirms Target, the folder just opened, as the destination.
        lv.getRootView().findViewById(R.id.choose_path_dialog_ok_buuton).performClick();
        waitUntil("zip in Target", () -> made[0] != null);
        assertEquals(new File(mTarget, "b.zip").getPath(), made[0]);
        assertNotNull(new ZipFile(made[0]).getEntry("b.txt"));
        // Both a file and a folder are stored, with the folder's content under its name.
        assertNotNull(new ZipFile(made[0]).getEntry("Work/b.txt"));
    }
}
