package com.galrevik.filemanager.netstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.netstorage.smb.SmbManager;
import com.galrevik.filemanager.stubs.GDriveStandInServer;
import com.galrevik.filemanager.stubs.TestNetServers;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;
import com.galrevik.filemanager.ui.directory.DirectoryFragment;

import org.apache.ftpserver.FtpServer;
import org.filesys.smb.server.SMBServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the network storage, each through the browser as the home screen starts
 * it, against servers on 127.0.0.1: SMB and FTP servers, the Dropbox stand-in's folder and the
 * Drive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetStorageJobsTest {
    private static final String USER = "tester";
    private static final String PASSWORD = "secret";
    private static final String ACCOUNT = "tester@example.com";
    /**
     * Classes that only the libraries name, so that a build of this test alone compiles them too;
     * the project's build compiles them with the app anyway.
     */
    static final Class<?>[] LIBRARY_ONLY = { android.support.v7.appcompat.R.class,
            com.google.android.gms.auth.GoogleAuthUtil.class, com.google.android.gms.common.AccountPicker.class };

    /**
     * Shared by all tests: a null sSmbDir means the servers have not been started, which both
     * setUp and stopServers test.
     */
    private static File sSmbDir;
    private static File sFtpDir;
    private static int sSmbPort;
    private static int sFtpPort;
    private static SMBServer sSmb;
    private static FtpServer sFtp;
    private static GDriveStandInServer sDrive;

    /**
     * The Robolectric application, used to reach the managers and AuthStorage and to look up
     * strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Kept so the add-host test can drive the lifecycle and save instance state; launch sets it
     * together with mActivity.
     */
    private ActivityController<DirectFragmentActivity> mController;
    private DirectFragmentActivity mActivity;
    /**
     * The files folder under this test's Dropbox root, where Dropbox content is seeded and
     * checked.
     */
    private File mDropboxDir;

    @Before
    public void setUp() throws Exception {
        // The servers start only once per class run, because sSmbDir stays set between tests.
        if (sSmbDir == null) {
            sSmbDir = Files.createTempDirectory("smb").toFile();
            // SMB is bound to a port found up front, while the FTP server's port is read back
            // after it has started.
            sSmbPort = TestNetServers.freePort();
            sSmb = TestNetServers.startSmb(sSmbPort, "share", sSmbDir, USER, PASSWORD);
            sFtpDir = Files.createTempDirectory("ftp").toFile();
            sFtp = TestNetServers.startFtp(sFtpDir, USER, PASSWORD);
            sFtpPort = TestNetServers.ftpPort(sFtp);
            sDrive = GDriveStandInServer.start(Files.createTempDirectory("gdrive").toFile());
        }
        // A new temporary root for every test, set in the dropbox.standin.root system property, so
        // Dropbox files seeded in one test are not under the next test's root.
        File dropboxRoot = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.standin.root", dropboxRoot.getPath());
        mDropboxDir = new File(dropboxRoot, "files");
        // no Drive account from an earlier test
        GDriveManager.getInstance().unlink(mContext);
    }

    @AfterClass
    public static void stopServers() {
        // Skipped when no setUp ran, since the server fields are then still null.
        if (sSmbDir != null) {
            sSmb.shutdownServer(true);
            sFtp.stop();
            sDrive.stop();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addAndDeleteHosts() throws Exception {
        launch();
        addHost(0, "127.0.0.1:" + sSmbPort + "/share", USER, PASSWORD, false);
        // FTP is added as anonymous with an empty user and password, and the assertion below
        // checks that the anonymous flag was stored.
        addHost(1, "127.0.0.1:" + sFtpPort, "", "", true);
        String smbName = "smb://127.0.0.1:" + sSmbPort + "/share";
        String ftpName = "ftp://127.0.0.1:" + sFtpPort;
        // commonRow matches by prefix, so these scheme-prefixed names find the rows even if their
        // titles carry more text.
        waitFor("both hosts listed", () -> commonRow(smbName) >= 0 && commonRow(ftpName) >= 0);
        assertTrue(AuthStorage.getInstance(mContext).getAuthData(FtpManager.TYPE, ftpName).mAnonymous);

        ListView list = commonList();
        int row = commonRow(smbName);
        // A long click on a host row asks whether to delete it, and confirm() accepts; the row
        // index is passed as both position and id, with no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        confirm();
        waitFor("SMB host gone", () -> commonRow(smbName) < 0);
        assertTrue(SmbManager.getInstance(mContext).getAuthList(mContext).isEmpty());
        assertTrue(commonRow(ftpName) >= 0);

        // re-created while the add dialog shows (a rotation): the screen closes, as it does without one
        tapCommon("Add network");
        // Row 0 of the chooser opens the same add-host dialog used for SMB above; waitForDialog
        // then tells it apart from the chooser by its host field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForDialog(R.id.add_host_host);
        Bundle state = new Bundle();
        // The activity is taken down with its state saved while the dialog shows, then rebuilt
        // from that state with the same intent.
        mController.pause().stop().saveInstanceState(state).destroy();
        assertTrue(Robolectric.buildActivity(DirectFragmentActivity.class, mActivity.getIntent()).create(state).get().isFinishing());
    }

    @Test
    public void browseCopyDeleteOpenOnSmbAndFtp() throws Exception {
        // Paired by index: entry 0 is the SMB host's job2 folder and entry 1 the FTP one, with
        // dirs[i] the server-side folder on disk behind urls[i].
        String[] urls = { "smb://127.0.0.1:" + sSmbPort + "/share/job2", "ftp://127.0.0.1:" + sFtpPort + "/job2" };
        File[] dirs = { new File(sSmbDir, "job2"), new File(sFtpDir, "job2") };
        // Hosts are saved through the managers before launch, so they are listed without the add
        // dialog; the same URL fills the first two string arguments.
        SmbManager.getInstance(mContext).setHost(mContext, urls[0], urls[0], USER, PASSWORD, false);
        FtpManager.getInstance(mContext).setHost(mContext, urls[1], urls[1], USER, PASSWORD, false);
        launch();
        for (int i = 0; i < 2; i++) {
            write(new File(dirs[i], "docs/remote.txt"), "remote " + i);
            write(new File(dirs[i], "gone.txt"), "to delete");
            File local = write(new File(Environment.getExternalStorageDirectory(), "local" + i + ".txt"), "local " + i);
            // From the second pass on, the screen still shows the previous host's pages, so Back
            // is pressed until the first-level list returns.
            backToList();
            tapCommon(urls[i]);

            // folders list and open, Back returns
            tapFile("docs");
            tapFile("remote.txt");
            // The file opens through an ACTION_VIEW intent whose data is a local path, so reading
            // that path proves the remote content was fetched.
            Intent view = waitForStarted(Intent.ACTION_VIEW);
            assertEquals("remote " + i, read(new File(view.getData().getPath())));
            // Back leaves docs for the host's root, where gone.txt is listed.
            mActivity.onBackPressed();
            waitForRow("gone.txt");

            // host to local storage
            copySelected("docs");
            waitForContent(new File(Environment.getExternalStorageDirectory(), "docs/remote.txt"), "remote " + i);
            // Removed so that the next pass's copy of docs has to be written anew before
            // waitForContent can succeed.
            deleteRecursively(new File(Environment.getExternalStorageDirectory(), "docs"));

            // local storage to host: the local page is the other one now
            waitForRow(local.getName());
            copySelected(local.getName());
            waitForContent(new File(dirs[i], local.getName()), "local " + i);

            // delete a remote file
            delete("gone.txt");
            File gone = new File(dirs[i], "gone.txt");
            // Checked in the server's own folder, not in the listing.
            waitFor("remote file deleted", () -> !gone.exists());
        }
    }

    @Test
    public void wrongPasswordAndDeadServerSendTheUserBack() throws Exception {
        String smb = "smb://127.0.0.1:" + sSmbPort + "/share";
        // No server is started on this port, so this FTP host can't be reached.
        String dead = "ftp://127.0.0.1:" + TestNetServers.freePort();
        write(new File(sSmbDir, "job3.txt"), "job 3");
        // The SMB host is saved with a password the server rejects.
        SmbManager.getInstance(mContext).setHost(mContext, smb, smb, USER, "wrong", false);
        FtpManager.getInstance(mContext).setHost(mContext, dead, dead, USER, PASSWORD, false);
        launch();

        tapCommon(dead);
        // A failed host ends back at the first-level list with the access_netstorage_failed toast,
        // and then the host's edit dialog opens.
        waitFor("back at the list with the toast", () -> commonRow("Add network") >= 0
                && mContext.getString(R.string.access_netstorage_failed).equals(ShadowToast.getTextOfLatestToast()));
        Dialog edit = waitForDialog(R.id.add_host_password);
        edit.dismiss();

        // Cleared so the second wait can't pass on the toast left by the dead host.
        ShadowToast.reset();
        tapCommon(smb);
        waitFor("back at the list with the toast", () -> commonRow("Add network") >= 0
                && mContext.getString(R.string.access_netstorage_failed).equals(ShadowToast.getTextOfLatestToast()));
        edit = waitForDialog(R.id.add_host_password);
        // The edit dialog is prefilled with the stored password; OK stores the corrected one,
        // which AuthStorage then returns.
        assertEquals("wrong", ((EditText) edit.findViewById(R.id.add_host_password)).getText().toString());
        ((EditText) edit.findViewById(R.id.add_host_password)).setText(PASSWORD);
        ((AlertDialog) edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PASSWORD, AuthStorage.getInstance(mContext).getAuthData(SmbManager.TYPE, smb).mPassword);

        tapCommon(smb);
        // With the corrected password the share opens and its root file is listed.
        waitForRow("job3.txt");
    }

    @Test
    public void dropbox() throws Exception {
        write(new File(mDropboxDir, "Photos/cloud.txt"), "in dropbox");
        write(new File(mDropboxDir, "old.txt"), "to delete");
        File local = write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "to dropbox");
        launch();
        tapCommon("Dropbox");
        waitForRow("Photos");
        // Opening Dropbox leaves an API client in DropboxManager; logging out at the end must
        // clear it.
        assertNotNull(DropboxManager.getInstance().getApi());

        tapFile("Photos");
        // cloud.txt goes from Photos to the local page, which then comes to the front, so up.txt
        // is copied back the other way into Photos.
        copySelected("cloud.txt");
        waitForContent(new File(Environment.getExternalStorageDirectory(), "cloud.txt"), "in dropbox");
        waitForRow("up.txt");
        copySelected("up.txt");
        waitForContent(new File(mDropboxDir, "Photos/up.txt"), "to dropbox");

        // Back leaves Photos for the Dropbox root, where old.txt is.
        mActivity.onBackPressed();
        delete("old.txt");
        waitFor("deleted in Dropbox", () -> !new File(mDropboxDir, "old.txt").exists());

        waitForRow("Photos");
        tapFile("Photos");
        select("cloud.txt");
        // Share sits in the btn_more_file popup, whose listener is called directly with the
        // menu_share item.
        pressButton(R.id.btn_more_file);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_share));
        // The chooser wraps the share intent in EXTRA_INTENT; its text ends with the file's
        // Dropbox path.
        Intent share = waitForStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/Photos/cloud.txt"));

        // chooseMenu matches the item by title alone, since the RoboMenuItem it sends has no id.
        chooseMenu(R.string.menu_logout_dropbox);
        waitFor("back at the list", () -> commonRow("Add network") >= 0);
        assertNull(DropboxManager.getInstance().getApi());
    }

    @Test
    public void googleDrive() throws Exception {
        sDrive.addAccount(mContext, ACCOUNT);
        File local = write(new File(Environment.getExternalStorageDirectory(), "drive.txt"), "to drive");
        launch();
        tapCommon("Google Drive");
        // The first tap starts an account picker for a result; answering with RESULT_OK and the
        // account name links it, and the row title then shows the name.
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor("account shown", () -> commonRow("Google Drive (" + ACCOUNT + ")") >= 0);
        tapCommon("Google Drive");
        waitFor("Drive open", () -> page() != null && "gdrive:///".equals(page().getArguments().getString("path")));
        waitFor("empty Drive listed", () -> files() != null && files().getAdapter().getCount() == 0);

        // local storage to Drive and back: the local files are on the other page
        swipeTo(1);
        copySelected("drive.txt");
        tapFile("drive.txt");
        assertEquals("to drive", read(new File(waitForStarted(Intent.ACTION_VIEW).getData().getPath())));
        // Deleted so that copying back from Drive has to recreate it.
        local.delete();
        copySelected("drive.txt");
        waitForContent(local, "to drive");

        swipeTo(0);
        delete("drive.txt");
        waitFor("deleted in Drive", () -> fileRow("drive.txt") == null);

        chooseMenu(R.string.menu_logout_gdrive);
        waitFor("back at the list", () -> commonRow("Add network") >= 0);
        assertNull(GDriveManager.getInstance().getCurrentAccountName());
    }

    @Test
    public void commonFoldersPopupOpensHostsAndClouds() throws Exception {
        String ftp = "ftp://127.0.0.1:" + sFtpPort + "/job6";
        write(new File(sFtpDir, "job6/six.txt"), "six");
        write(new File(mDropboxDir, "box.txt"), "box");
        FtpManager.getInstance(mContext).setHost(mContext, ftp, ftp, USER, PASSWORD, false);
        String smb = "smb://127.0.0.1:" + sSmbPort + "/share";
        SmbManager.getInstance(mContext).setHost(mContext, smb, smb, USER, PASSWORD, false);
        launch();
        // A local folder is opened first, so a file page with the bt_common button exists.
        tapCommon("sdcard/Download");

        AlertDialog popup = openCommonFolders();
        List<String> titles = popupTitles(popup);
        // The titles are the assertion message, so a failure shows what the popup listed.
        assertTrue(titles.toString(), titles.contains(ftp) && titles.contains(smb) && titles.contains("Dropbox"));
        pickPopup(popup, ftp);
        waitForRow("six.txt");

        pickPopup(openCommonFolders(), "Dropbox");
        waitForRow("box.txt");
    }

    // ------------------------------------------------------------------ the browser

    private void launch() {
        Intent intent = new Intent(mContext, DirectFragmentActivity.class).putExtra("launch", 1);
        // setup() runs the activity through create, start and resume; the first-level list is
        // recognised by its Add network row.
        mController = Robolectric.buildActivity(DirectFragmentActivity.class, intent).setup();
        mActivity = mController.get();
        waitFor("first-level list", () -> commonRow("Add network") >= 0);
    }

    private void idle() {
        // Advances the paused main looper by 100 ms of simulated time, then sleeps 20 ms of real
        // time so server and AsyncTask threads progress between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen's background work (AsyncTasks) is done, as a user waits. */
    private void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Array-held because a lambda can only capture effectively final locals. Three quiet polls
        // in a row are needed, so a task queued just after another ends is not missed: idle, busy,
        // idle, idle, idle gives 1, 0, 1, 2, 3 and returns.
        int[] quiet = new int[1];
        waitFor("background work", () -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Checks the condition before each idle for up to 20 s of wall-clock time, then fails with
        // the description.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle()) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for: " + what);
    }

    private ListView commonList() {
        return (ListView) mActivity.findViewById(R.id.listview);
    }

    /** The row of the first-level list whose title starts with text, or -1. */
    private int commonRow(String text) {
        ListView list = commonList();
        // A null list means a file page is showing, so the method returns -1; each row view is
        // built anew with no convert view, so the text read is the adapter's current data.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    private void tapCommon(String text) {
        waitFor(text + " in the list", () -> commonRow(text) >= 0);
        int row = commonRow(text);
        // Clicked with no view and with the row index as the id, the same as the long click in
        // addAndDeleteHosts.
        commonList().performItemClick(null, row, row);
        idle();
    }

    private void backToList() {
        while (commonList() == null) {
            mActivity.onBackPressed();
            idle();
        }
    }

    /**
     * kind selects the chooser row, as in addAndDeleteHosts.
     */
    private void addHost(int kind, String host, String user, String password, boolean anonymous) {
        tapCommon("Add network");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        Dialog dialog = waitForDialog(R.id.add_host_host);
        ((EditText) dialog.findViewById(R.id.add_host_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.add_host_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.add_host_password)).setText(password);
        // An odd number of clicks toggles the checkbox and an even number leaves it as it started,
        // so anonymous gets one click and a named login two.
        dialog.findViewById(R.id.add_host_checkbox_anonymous).performClick();
        if (!anonymous) {
            dialog.findViewById(R.id.add_host_checkbox_anonymous).performClick();
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Dialog waitForDialog(int viewId) {
        // The view check tells the wanted dialog apart from another dialog still showing, such as
        // the chooser before it.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the background work the confirmed action starts, for example a delete.
        settle();
    }

    /** The page of the pager on screen (FragmentPagerAdapter tags its pages with their index). */
    private DirectoryFragment page() {
        // Also requires a view, so a fragment without a view is skipped; returns null while no
        // pager is on screen.
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.dir_pager);
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (pager != null && fragment instanceof DirectoryFragment && fragment.getView() != null
                    && fragment.getTag().endsWith(":" + pager.getCurrentItem())) {
                return (DirectoryFragment) fragment;
            }
        }
        return null;
    }

    private void swipeTo(int index) {
        ((ViewPager) mActivity.findViewById(R.id.dir_pager)).setCurrentItem(index);
        // Waits for the page brought to the front to finish loading.
        settle();
    }

    private ListView files() {
        return page() == null ? null : (ListView) page().getView().findViewById(R.id.lv_files);
    }

    private View fileRow(String name) {
        ListView list = files();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // An exact name match, unlike commonRow's prefix match.
            if (name.equals(((TextView) row.findViewById(R.id.filename)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private void waitForRow(String name) {
        waitFor(name + " listed", () -> fileRow(name) != null);
    }

    private void tapFile(String name) {
        // Settling before tapping lets the listing finish, and settling after lets the opened
        // folder or file finish loading.
        settle();
        waitForRow(name);
        fileRow(name).performClick();
        settle();
    }

    private void select(String name) {
        settle();
        waitForRow(name);
        // A long click selects the row, which enables the page's file buttons.
        fileRow(name).performLongClick();
        idle();
    }

    private void delete(String name) {
        select(name);
        // Delete acts on the selection, and confirm() accepts the question and waits for the
        // delete.
        pressButton(R.id.btn_deleteFile);
        confirm();
    }

    private void pressButton(int id) {
        page().getView().findViewById(id).performClick();
        idle();
    }

    /** Selects name, copies it and pastes it on the other page, which then lists it. */
    private void copySelected(String name) {
        select(name);
        pressButton(R.id.btn_copyFile);
        // The paste bar appears on the page in front once the copy is held.
        waitFor("paste bar", () -> page().getView().findViewById(R.id.ly_plastersButton).getVisibility() == View.VISIBLE);
        // Kept as this exact view, so the wait below checks the same bar even if page() returns
        // another page after the paste.
        View pasteBar = page().getView().findViewById(R.id.ly_plastersButton);
        pressButton(R.id.btn_plasterFile);
        waitFor("paste done", () -> pasteBar.getVisibility() != View.VISIBLE);
        settle();
        // The page the pasted file appears on is in front by now, so waiting for its row waits for
        // the listing to refresh.
        waitForRow(name);
    }

    private void chooseMenu(int titleId) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(mContext.getString(titleId));
        // Sent as an options-panel selection, the same way a tap in the overflow menu reaches the
        // activity.
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    private Intent waitForStarted(String action) {
        Intent[] found = new Intent[1];
        waitFor("Intent " + action, () -> {
            Intent next = shadowOf(mActivity).getNextStartedActivity();
            // Drains started intents until one has the wanted action; the skipped ones are used up
            // and not seen again.
            while (next != null && !action.equals(next.getAction())) {
                next = shadowOf(mActivity).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    private AlertDialog openCommonFolders() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        page().getView().findViewById(R.id.bt_common).performClick();
        // Compared by identity with the dialog that was latest before the click, so the popup
        // counts only once a new dialog exists.
        waitFor("common folders", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> popupTitles(AlertDialog popup) {
        ListView list = (ListView) popup.findViewById(R.id.listview_history);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void pickPopup(AlertDialog popup, String title) {
        ListView list = (ListView) popup.findViewById(R.id.listview_history);
        int row = 0;
        // Takes the first title starting with the given text; if none matches, the index runs past
        // the end and get throws.
        while (!popupTitles(popup).get(row).startsWith(title)) {
            row++;
        }
        // Clicked with the row's view, unlike tapCommon's null view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    // ------------------------------------------------------------------ files

    private static File write(File file, String text) throws IOException {
        // Creates missing parent folders; Files.write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void waitForContent(File file, String text) {
        waitFor(file + " written", () -> file.exists() && text.equals(read(file)));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returns null on a read error, so waitForContent keeps polling while a file is only
            // partly there.
            return null;
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, so only folders recurse; children go first
        // because File.delete does not remove a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}

