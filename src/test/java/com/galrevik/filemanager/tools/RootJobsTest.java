/*
 * Drives the Tools screen, the Settings root switch, the file browser, the details dialog and the
 * notepad under Robolectric, against a real su and root server, through helpers in RootKit and
 * BrowserDriver. Clicks go to real views. Root work finishes later, so every result is awaited
 * with waitUntil before it is asserted, and dialogs are found through ShadowAlertDialog or by
 * fragment tag. SpConfig.setRootOpen sets the saved root setting directly. Tests that mount a
 * tmpfs unmount it in finally, and tearDown stops the root server so that no server carries over
 * into the next test.
 */
package com.galrevik.filemanager.tools;

import static com.galrevik.filemanager.tools.RootKit.app;
import static com.galrevik.filemanager.tools.RootKit.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TRemount;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.core.TRootFile;
import com.galrevik.filemanager.core.TRootServerStartup;
import com.galrevik.filemanager.notepad.NotepadActivity;
import com.galrevik.filemanager.ui.settings.SettingActivity;
import com.galrevik.filemanager.ui.directory.BrowserDriver;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs of the Tools screen and of root access, started as the home screen's Tools icon
 * starts them, with the real su and the root server.
 */
@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {
    static final Class<?> APPCOMPAT_R = android.support.v7.appcompat.R.class;

    @After
    public void tearDown() {
        // Stops any root server a test started, which the first test relies on when it asserts
        // that none runs.
        RootKit.stopServer();
    }

    private static TToolBoxs tools() {
        // setup takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(TToolBoxs.class, new Intent(app(), TToolBoxs.class)).setup().get();
    }

    private static AlertDialog latestDialog() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog that shows message; its button is pressed. */
    private static void answer(final String message, int button) {
        // Waits for a showing dialog whose message equals message, so a dialog with other text is
        // never answered, then presses button.
        waitUntil("dialog " + message, () -> latestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
        latestDialog().getButton(button).performClick();
    }

    /** The dialog fragment shown with tag. */
    private static DialogFragment fragment(final FragmentActivity activity, final String tag) {
        // Waits until the fragment found by tag has a showing dialog, then returns that fragment.
        waitUntil(tag, () -> ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String rowText(View view, int rowId) {
        // Each details row holds its value in an R.id.content view inside the row's own view.
        return ((TextView) view.findViewById(rowId).findViewById(R.id.content)).getText().toString();
    }

    private static String text(int resId) {
        return app().getString(resId);
    }

    /**
     * With root off, a root tool offers to turn root on; its button saves it and starts the server,
     * removing a copy left by an earlier rootServerCode.
     */
    @Test
    public void turningRootOnStartsTheServerAndTurningItOffStopsIt() throws Exception {
        assertFalse(RootKit.serverRunning());
        File oldCopy = new File(app().getFilesDir(), "root_server_0");
        // createNewFile returns true only when the file did not exist, so the leftover copy is
        // really put in place.
        assertTrue(oldCopy.createNewFile());
        tools().findViewById(R.id.host_edit).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(text(R.string.dlg_title_root_to_proceed), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("root server running", RootKit::serverRunning);
        assertTrue(SpConfig.isRootOpened(app()));
        // Starting the server must delete root_server_0 and leave root_server_1 in the files
        // folder.
        assertFalse(oldCopy.exists());
        assertTrue(new File(app().getFilesDir(), "root_server_1").exists());

        // Settings' switch turned off stops it
        TRootServerStartup.asynKillRootServer(app());
        waitUntil("root server stopped", () -> !RootKit.serverRunning());
    }

    /** Settings' switch turns root on and off; with no su it stays off with the root_failed toast. */
    @Test
    public void settingsSwitchTurnsRootOnAndOff() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app(), SettingActivity.class)).setup().get();
        final View row = settings.findViewById(R.id.open_root);
        // With su hidden, the click must leave root off and show the root_failed toast; su is back
        // for the next click.
        RootKit.withoutSu(row::performClick);
        assertFalse(SpConfig.isRootOpened(app()));
        assertEquals(text(R.string.root_failed), ShadowToast.getTextOfLatestToast());

        row.performClick();
        waitUntil("root server running", RootKit::serverRunning);
        assertTrue(SpConfig.isRootOpened(app()));
        // A second click on the same row turns root off again and stops the server.
        row.performClick();
        waitUntil("root server stopped", () -> !RootKit.serverRunning());
        assertFalse(SpConfig.isRootOpened(app()));
    }

    /** With root on, Edit hosts and Edit build.prop open the notepad on that file. */
    @Test
    public void editorsOpenTheNotepadWithRootOn() {
        SpConfig.setRootOpen(app(), true);
        TToolBoxs activity = tools();
        activity.findViewById(R.id.host_edit).performClick();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotepadActivity.class.getName(), it.getComponent().getClassName());
        // The notepad is started on a file Uri of the system hosts file, with type text/plain.
        assertEquals(Uri.fromFile(new File("/system/etc/hosts")), it.getData());
        assertEquals("text/plain", it.getType());

        activity.findViewById(R.id.build_prop_edit).performClick();
        assertEquals(Uri.fromFile(new File("/system/build.prop")), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** With no su the editors only warn. */
    @Test
    public void editorsWarnWithoutSu() throws Exception {
        SpConfig.setRootOpen(app(), true);
        final TToolBoxs activity = tools();
        // Inside withoutSu the root check must already fail, and the click made there must show
        // the no-root message instead of starting the notepad.
        RootKit.withoutSu(() -> {
            assertFalse(TRootChecker.getSingleton().isRootEnvironment());
            activity.findViewById(R.id.build_prop_edit).performClick();
        });
        AlertDialog dialog = latestDialog();
        assertEquals(text(R.string.editor_host_failed_no_root), shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Opens Tools, Remount and sets the row of dir to read-only or read-write. */
    private static DialogFragment remountDialogWith(File dir, boolean readOnly) {
        TToolBoxs activity = tools();
        activity.findViewById(R.id.remount).performClick();
        DialogFragment fragment = fragment(activity, "dialog_remount");
        ListView list = (ListView) fragment.getDialog().findViewById(R.id.listview);
        View row = null;
        // Scans the adapter's rows through getView until one shows dir's path; the loop ends on
        // the first match.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (dir.getPath().equals(((TextView) v.findViewById(R.id.path)).getText().toString())) {
                row = v;
            }
        }
        assertNotNull("row of " + dir, row);
        // Every row for the mount must start read-write, so the caller's tmpfs has to be mounted
        // read-write.
        assertTrue("read-write shown", ((android.widget.RadioButton) row.findViewById(R.id.read_write)).isChecked());
        row.findViewById(readOnly ? R.id.read_only : R.id.read_write).performClick();
        return fragment;
    }

    /** Tools, Remount switches a mount to read-only. */
    @Test
    public void remountDialogRemountsAMount() throws Exception {
        SpConfig.setRootOpen(app(), true);
        File dir = RootKit.tmpfs();
        try {
            DialogFragment fragment = remountDialogWith(dir, true);
            ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final String done = String.format(text(R.string.toast_tool_remount_suc), dir.getPath());
            waitUntil("toast", () -> done.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(TRemount.isReadOnlyPartition(dir.getPath()));
            // The spaces around dir in the grep pattern match the mount point as a whole field of
            // /proc/mounts, and " ro," checks that the options begin with ro.
            assertTrue(RootKit.sh("grep ' " + dir + " ' /proc/mounts").contains(" ro,"));
        } finally {
            RootKit.umount(dir);
        }
    }

    /** The screen is recreated (rotation) while the remount dialog shows: no crash, no empty dialog. */
    @Test
    public void remountDialogOnRecreation() {
        ActivityController<TToolBoxs> c = Robolectric.buildActivity(TToolBoxs.class, new Intent(app(), TToolBoxs.class)).setup();
        c.get().findViewById(R.id.remount).performClick();
        fragment(c.get(), "dialog_remount");
        c.recreate();
        // After recreation the tag is gone, so the dialog is not restored empty.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog_remount"));
    }

    /** Without root on, nothing is remounted. */
    @Test
    public void remountNeedsRootOn() throws Exception {
        File dir = RootKit.tmpfs();
        try {
            DialogFragment fragment = remountDialogWith(dir, true);
            ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Without the saved root setting, the confirm button only shows toast_need_open_root,
            // and the mount stays read-write.
            waitUntil("toast", () -> text(R.string.toast_need_open_root).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(TRemount.isReadOnlyPartition(dir.getPath()));
        } finally {
            RootKit.umount(dir);
        }
    }

    /** With root on, the first-level list offers the root folders, and a folder out of the app's reach is listed through root. */
    @Test
    public void browserListsRootFoldersAndForeignFoldersThroughRoot() throws Exception {
        SpConfig.setRootOpen(app(), true);
        final BrowserDriver home = BrowserDriver.start(BrowserDriver.homeIntent());
        // With root on, the home list must include these system folders among its entries.
        waitUntil("root folders", () -> home.entries().containsAll(Arrays.asList("/system/etc", "/system/app", "/data/data")));

        // outside the app's storage, owned by another user, closed to others
        File secret = new File(Files.createTempDirectory("root7").toFile(), "secret");
        try {
            assertTrue(new File(secret, "plans").mkdirs());
            Files.write(new File(secret, "notes.txt").toPath(), "x".getBytes());
            // Mode 700 leaves the folder readable only by uid 1234 and by root.
            RootKit.sh("chown -R 1234:1234 " + secret + " && chmod 700 " + secret);
            BrowserDriver b = BrowserDriver.start(new Intent(app(), DirectFragmentActivity.class)
                    .putExtra("path", secret.getPath()).putExtra("launch", 2));
            b.waitRows("plans", "notes.txt");
            // The browser's current path being a TRootFile shows that the rows came through root.
            assertTrue(b.adapter().getCurrentPath() instanceof TRootFile);
            assertTrue(RootKit.serverRunning());
        } finally {
            // Removes the whole temporary parent through root, since the folder now belongs to uid
            // 1234.
            RootKit.sh("rm -rf " + secret.getParent());
        }
    }

    /** The details show mode, owner and group with root on; changing them changes the file. */
    @Test
    public void detailsChangeModeOwnerAndGroup() throws Exception {
        SpConfig.setRootOpen(app(), true);
        File file = new File(BrowserDriver.sdcard(), "perm.txt");
        Files.write(file.toPath(), "x".getBytes());
        // Owner root, group root and mode 644 give the known starting values asserted below.
        RootKit.sh("chown 0:0 " + file + " && chmod 644 " + file);
        BrowserDriver b = BrowserDriver.openSdcard();
        b.longPress("perm.txt");
        b.press(R.id.btn_detail);
        final View details = fragment(b.activity, "detail_dialog").getDialog().findViewById(R.id.privilege);
        assertEquals(View.VISIBLE, details.getVisibility());
        waitUntil("mode shown", () -> "-rw-r--r--".equals(rowText(details, R.id.permission)));
        assertEquals("root", rowText(details, R.id.owner));
        assertEquals("root", rowText(details, R.id.group));

        // mode: group may write
        details.findViewById(R.id.permission).findViewById(R.id.bt_change).performClick();
        final Dialog modes = fragment(b.activity, "dialog_permission_set").getDialog();
        final CheckBox groupWrite = (CheckBox) modes.findViewById(R.id.group).findViewById(R.id.write);
        // The checkbox's tag is set once the current mode has been read, so the click waits for
        // it.
        waitUntil("modes read", () -> groupWrite.getTag() != null);
        groupWrite.performClick();
        ((AlertDialog) modes).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("mode changed", () -> text(R.string.toast_change_permission_suc).equals(ShadowToast.getTextOfLatestToast()));
        // 644 with group write added is 0664; & 0777 drops the file-type bits that unix:mode also
        // carries.
        assertEquals(0664, ((Number) Files.getAttribute(file.toPath(), "unix:mode")).intValue() & 0777);
        assertEquals("-rw-rw-r--", rowText(details, R.id.permission));

        // Each choice updates the row text only later, so the wait comes before the file's numeric
        // uid or gid is checked.
        pick(b, details, R.id.owner, "nobody");
        waitUntil("owner changed", () -> "nobody".equals(rowText(details, R.id.owner)));
        assertEquals(65534, Files.getAttribute(file.toPath(), "unix:uid"));
        pick(b, details, R.id.group, "daemon");
        waitUntil("group changed", () -> "daemon".equals(rowText(details, R.id.group)));
        assertEquals(1, Files.getAttribute(file.toPath(), "unix:gid"));
    }

    /** Presses the change button of a row and picks name from the list. */
    private static void pick(BrowserDriver b, View details, int rowId, String name) {
        details.findViewById(rowId).findViewById(R.id.bt_change).performClick();
        ListView list = ((AlertDialog) fragment(b.activity, "dialog_permission_set").getDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // performItemClick gets a new view from getView, with i as both the position and
                // the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test when name is not among the offered items.
        throw new AssertionError(name + " not offered");
    }

    /** Editing a file on a read-only mount remounts it, saves, and mounts it read-only again. */
    @Test
    public void notepadRemountsToSave() throws Exception {
        SpConfig.setRootOpen(app(), true);
        File dir = RootKit.tmpfs();
        try {
            File hosts = new File(dir, "hosts");
            Files.write(hosts.toPath(), "127.0.0.1 localhost\n".getBytes());
            // The tmpfs is made read-only only after the file is written, so editing has to ask
            // for a remount.
            RootKit.sh("mount -o remount,ro " + dir);
            final NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class,
                    new Intent(app(), NotepadActivity.class).setDataAndType(Uri.fromFile(hosts), "text/plain")).setup().get();
            waitUntil("text shown", () -> ((TextView) notepad.findViewById(R.id.textView)).getText().toString().contains("localhost"));

            RootKit.chooseMenu(notepad, text(R.string.action_edit));
            // The remount question is accepted; the mount must then be read-write while the text
            // is edited.
            answer(text(R.string.dlg_msg_remount_readonly_partition), DialogInterface.BUTTON_POSITIVE);
            waitUntil("editing", () -> notepad.findViewById(R.id.textEdit).getVisibility() == View.VISIBLE);
            assertFalse(TRemount.isReadOnlyPartition(dir.getPath()));

            ((TextView) notepad.findViewById(R.id.textEdit)).setText("10.0.0.1 router\n");
            notepad.onBackPressed();
            answer(String.format(text(R.string.do_you_want_to_save_x), "hosts"), DialogInterface.BUTTON_POSITIVE);
            // The new text and the return to read-only are awaited together, since saving and
            // remounting finish after the dialog.
            waitUntil("saved, read-only again", () -> new String(Files.readAllBytes(hosts.toPath())).equals("10.0.0.1 router\n")
                    && TRemount.isReadOnlyPartition(dir.getPath()));

            // edited again, and left without saving: read-only again too
            waitUntil("shown", () -> notepad.findViewById(R.id.textView).getVisibility() == View.VISIBLE);
            RootKit.chooseMenu(notepad, text(R.string.action_edit));
            // The second edit is awaited without answering any remount dialog; only a read-write
            // mount is expected.
            waitUntil("editing", () -> notepad.findViewById(R.id.textEdit).getVisibility() == View.VISIBLE);
            assertFalse(TRemount.isReadOnlyPartition(dir.getPath()));
            ((TextView) notepad.findViewById(R.id.textEdit)).setText("10.0.0.2 other\n");
            notepad.onBackPressed();
            // Declining the save keeps the first saved text, and the mount still goes back to
            // read-only.
            answer(String.format(text(R.string.do_you_want_to_save_x), "hosts"), DialogInterface.BUTTON_NEGATIVE);
            waitUntil("read-only again", () -> TRemount.isReadOnlyPartition(dir.getPath()));
            assertEquals("10.0.0.1 router\n", new String(Files.readAllBytes(hosts.toPath())));
        } finally {
            RootKit.umount(dir);
        }
    }
}
