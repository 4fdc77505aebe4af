/*
 * Exercises the details dialog, sharing, desktop shortcuts and file opening on the Box folder that
 * setUp writes. Box holds two text files (one nested in Pack), an mp3 with tags and a 64x48 jpeg
 * with an EXIF time. Most tests open Box through openBox, select rows by long press, then read the
 * dialog or the started intents back. Selection carries over between steps, so the order of long
 * presses decides what a later action sees. Started activities are read from the application
 * shadow with nextStarted, and results are checked on disk or in intent extras.
 */
package com.galrevik.filemanager.ui.directory;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.client2.DropboxStandInService;
import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.DirectoryHistoryManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.FileOperator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipFile;

/** Details; share and desktop shortcut; opening local and remote files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DetailShareJobsTest {
    private final File mBox = new File(sdcard(), "Box");

    @Before
    public void setUp() throws Exception {
        MediaStoreStandInInstaller.install();
        write(new File(mBox, "one.txt"), "first");
        write(new File(mBox, "Pack/x.txt"), "inside");
        TestMediaFiles.writeMp3(new File(mBox, "song.mp3"), "Song Title", "Singer", "Album", 3);
        TestMediaFiles.writeJpeg(new File(mBox, "photo.jpg"), 64, 48, 0x884422, "2015:06:01 10:00:00");
    }

    /**
     * Creates the parent folders first, so nested paths like Pack/x.txt can be written.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Reads from the application shadow rather than one activity, so starts from any activity in
     * the test are seen. It returns null when nothing new has started, which the polling loops
     * below rely on.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dialog's rows under parent, as "title=content;". */
    private static String rows(ViewGroup parent) {
        // Children without a title TextView are skipped, since findViewById then gives null and
        // instanceof is false. Each kept child must also have a content TextView.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).findViewById(R.id.title) instanceof TextView) {
                sb.append(((TextView) parent.getChildAt(i).findViewById(R.id.title)).getText()).append('=')
                        .append(((TextView) parent.getChildAt(i).findViewById(R.id.content)).getText()).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * The long press selects the row so the detail button acts on it; on a row already selected it
     * would unselect instead.
     */
    private static AlertDialog details(BrowserDriver b, String name) {
        b.longPress(name);
        b.press(R.id.btn_detail);
        return dialog();
    }

    private BrowserDriver openBox() {
        BrowserDriver b = openSdcard();
        b.tap("Box");
        b.waitDir(mBox.getPath());
        return b;
    }

    /** A folder's size and count counted live, its rows; add to common; copy the path. */
    @Test
    public void folderDetails() {
        BrowserDriver b = openSdcard();
        AlertDialog d = details(b, "Box");
        // The rows sit under the parent of the readable row, so that parent is what rows walks.
        ViewGroup all = (ViewGroup) d.findViewById(R.id.readable).getParent();
        // Box holds four files counting Pack/x.txt. The count fills in after the dialog opens,
        // hence the wait.
        waitUntil("count", () -> rows(all).contains("( 4 files );"));
        String r = rows(all);
        // The parent path of Box, the storage root, shows as one of the row contents.
        assertTrue(r, r.contains(b.activity.getString(R.string.details_readable) + "=true;")
                && r.contains(b.activity.getString(R.string.details_writable) + "=true;") && r.contains("=" + sdcard().getPath() + ";"));
        assertTrue(((TextView) d.findViewById(R.id.modified_time)).getText().length() > 0);
        d.findViewById(R.id.bt_add_to_common).performClick();
        // Add to common stores Box's own path in the directory history.
        assertTrue(DirectoryHistoryManager.getIntance().getPathList(b.activity).contains(mBox.getPath()));
        d.findViewById(R.id.bt_copy_path).performClick();
        // Copy path puts the parent folder's path on the clipboard, not Box's.
        assertEquals(sdcard().getPath(), ((ClipboardManager) b.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    /** The screen is recreated (rotation) while the details show: no crash, no empty dialog. */
    @Test
    public void detailsOnRecreation() {
        // Built directly rather than through the driver, so the controller is at hand for
        // recreate.
        ActivityController<DirectFragmentActivity> c = Robolectric.buildActivity(DirectFragmentActivity.class, homeIntent()).setup();
        new FileOperator(c.get()).detail(new BaseFile(TFileFactory.newFile(c.get(), mBox.getPath())), 0);
        // The dialog fragment is tagged "detail_dialog", which is how it is found before and after
        // recreation.
        waitUntil("details", () -> c.get().getSupportFragmentManager().findFragmentByTag("detail_dialog") != null);
        c.recreate();
        settle(300);
        // After recreation no details fragment is restored.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("detail_dialog"));
    }

    /** Tags of an mp3, EXIF of a jpeg, jump to the folder, hide a file. */
    @Test
    public void fileDetailsJumpAndHide() {
        BrowserDriver b = openBox();
        AlertDialog d = details(b, "song.mp3");
        // The "more" section holds type-specific rows; for the mp3 these are its tags.
        String more = rows((ViewGroup) d.findViewById(R.id.more));
        assertTrue(more, more.contains(b.activity.getString(R.string.id3_title) + "=Song Title;"));
        // Clicking the parent path's content starts a browser intent whose "selected" extra names
        // the file to highlight.
        d.findViewById(R.id.file_parent_path).findViewById(R.id.content).performClick();
        Intent jump = nextStarted();
        assertEquals(new File(mBox, "song.mp3").getPath(), jump.getStringExtra("selected"));
        BrowserDriver jumped = start(jump);
        jumped.waitDir(mBox.getPath());
        waitUntil("jumped file highlighted", () -> jumped.highlighted("song.mp3"));

        // Closes the first dialog before selecting again.
        d.dismiss();
        b.longPress("song.mp3"); // unselect
        d = details(b, "photo.jpg");
        more = rows((ViewGroup) d.findViewById(R.id.more));
        // Width and height show as one row, "64/48", matching the jpeg written in setUp.
        assertTrue(more, more.contains(b.activity.getString(R.string.details_img_width) + "=64/48;"));
        d.findViewById(R.id.bt_hide).performClick();
        // Hiding removes only the photo's row; song.mp3 must stay, so the page is reloaded rather
        // than emptied.
        waitUntil("hidden", () -> b.row("photo.jpg") == null && b.row("song.mp3") != null);
    }

    /** Share one file, several, a folder zipped; a folder on the desktop opens the browser. */
    @Test
    public void shareAndShortcut() throws Exception {
        BrowserDriver b = openBox();
        b.longPress("one.txt");
        b.more(b.activity.getString(R.string.bt_share));
        // The started intent wraps the actual send intent in its EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(mBox, "one.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        b.longPress("song.mp3"); // one.txt is still selected
        b.more(b.activity.getString(R.string.bt_share));
        answer(null, AlertDialog.BUTTON_NEGATIVE); // share without compressing
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two files go out as a list of streams.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Long presses toggle, so these two unselect one.txt and song.mp3, and the third leaves
        // Pack as the only selection.
        b.longPress("one.txt");
        b.longPress("song.mp3");
        b.longPress("Pack");
        b.more(b.activity.getString(R.string.bt_share));
        answer(null, AlertDialog.BUTTON_POSITIVE); // the only way for a folder: compress and share
        // The one-element array lets the lambda store the intent it polled for.
        Intent[] chooser = {null};
        waitUntil("zip shared", () -> (chooser[0] = nextStarted()) != null);
        Uri zip = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip keeps the folder name as the entry prefix.
        assertNotNull(new ZipFile(zip.getPath()).getEntry("Pack/x.txt"));

        b.press(R.id.btn_detail); // Pack is still selected
        dialog().findViewById(R.id.bt_send_to_desktop).performClick();
        // The shortcut is sent as a broadcast, and the newest one is taken.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent add = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        // The shortcut's own intent, started alone, must open the browser in Pack.
        start(add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).waitDir(new File(mBox, "Pack").getPath());
    }

    /** A local file opens by its type; a Dropbox file is copied to the cache first. */
    @Test
    public void openLocalAndRemoteFiles() throws Exception {
        BrowserDriver b = openBox();
        b.tap("one.txt");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(mBox, "one.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        System.setProperty("dropbox.standin.root", new File(sdcard().getParentFile(), "dropbox").getPath());
        try {
            write(new File(DropboxStandInService.filesDir(), "remote.txt"), "from the cloud");
            BrowserDriver cloud = start(homeIntent());
            cloud.tapEntry("Dropbox");
            cloud.tap("remote.txt");
            // Opening a remote file leaves the browser in the Dropbox root.
            assertEquals("dropbox:///", cloud.dir());
            Intent[] opened = {null};
            // The remote file is copied before the viewer starts, so the start is polled for.
            waitUntil("remote opened", () -> (opened[0] = nextStarted()) != null);
            File copy = new File(opened[0].getData().getPath());
            // The copy lies in a folder named netstore_tmp and must hold the remote text.
            assertTrue(copy.getPath(), copy.getParent().endsWith("netstore_tmp"));
            assertEquals("from the cloud", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        } finally {
            System.clearProperty("dropbox.standin.root");
        }
    }
}
