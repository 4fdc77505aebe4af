/*
 * Robolectric tests of the music screens on a tall 400 by 1400 dp screen. Each test writes audio
 * files under external storage with TestMediaFiles, starts AudioActivity, and drives its pages
 * (songs, recordings, ringtones, folders and the album, artist and year groups) through the
 * helpers here and BrowserDriver's waits and dialog answers. Row checks come in two kinds: names
 * reads the rows laid out as the list's children, while paths reads the adapter, so it also works
 * for a page that is not on screen. Helpers that act on the screen end with BrowserDriver's settle
 * before the next step.
 */
package com.galrevik.filemanager.ui.audio;

import static com.galrevik.filemanager.ui.directory.BrowserDriver.answer;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.dialog;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.findText;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.sdcard;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.settle;
import static com.galrevik.filemanager.ui.directory.BrowserDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.ChoosePathDialog;
import com.galrevik.filemanager.detail.TMusicDialogFragment;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.listviewitem.BaseListViewItem;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.stubs.TestMediaFiles;
import com.galrevik.filemanager.ui.SelectAndCopyFileFragment;
import com.galrevik.filemanager.ui.customview.BottomBarTool;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The music screens, each started from AudioActivity as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AudioJobsTest {
    /**
     * Songs and their groups show their titles in this view; the folder page uses file_title
     * instead.
     */
    private static final int TITLE = R.id.txt_music_title;
    /**
     * Most songs go in Music under the storage root that BrowserDriver's sdcard gives.
     */
    private final File mMusic = new File(sdcard(), "Music");

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        CacheManager.getInstance().getDocCache().clear(4); // the song cache outlives one test's app
    }

    /** The Intent of the home screen's Music icon. */
    private static AudioActivity start() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
        AudioActivity a = Robolectric.buildActivity(AudioActivity.class, it).setup().get();
        // Each call builds a new AudioActivity; tests call start again to see what a later visit
        // keeps.
        settle(300);
        return a;
    }

    private static <T extends Fragment> T page(Activity a, Class<T> clz) {
        // Only fragments of the class whose view has been created count, so a page not yet created
        // is skipped; the first match wins, and no match gives an AssertionError.
        for (Fragment f : ((AudioActivity) a).getSupportFragmentManager().getFragments()) {
            if (clz.isInstance(f) && f.getView() != null) {
                return clz.cast(f);
            }
        }
        throw new AssertionError("no page " + clz.getSimpleName());
    }

    private static ListView list(Activity a, Class<? extends Fragment> clz) {
        return (ListView) page(a, clz).getView().findViewById(R.id.listview_music);
    }

    /** The files of the rows, in list order, also of a page not on screen. */
    private static List<String> paths(ListView lv) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < lv.getCount(); i++) {
            // getItemAtPosition reads the adapter, so rows off screen count too; each item's data
            // is a BaseFile, whose path is collected.
            ret.add(((BaseFile) ((BaseListViewItem<?>) lv.getItemAtPosition(i)).getData()).getPath());
        }
        return ret;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses the bottom bar's button with this title, or picks it under More. */
    private static void press(View screen, String title) {
        // The bottom tool bar's first child is the BottomBarTool, and its buttons are found by
        // tags equal to their titles.
        BottomBarTool tool = (BottomBarTool)
                ((ViewGroup) screen.findViewById(R.id.bottom_tool_bar)).getChildAt(0);
        View button = tool.findViewWithTag(title);
        if (button != null) {
            button.performClick();
        } else {
            // A title with no button of its own sits under More, the tool's last child; the
            // popup's click listener is then called with that item directly.
            View more = tool.getChildAt(tool.getChildCount() - 1);
            more.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem item = find(popup.getMenu(), title);
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        settle(300);
    }

    /** The titles the list shows, top to bottom (rows on screen). */
    private static List<String> names(ListView lv, int titleId) {
        List<String> ret = new ArrayList<String>();
        // Only children are read, which are the rows laid out on screen, so a row scrolled out of
        // view is left out.
        for (int i = 0; i < lv.getChildCount(); i++) {
            ret.add(text(lv.getChildAt(i), titleId));
        }
        return ret;
    }

    private static void waitNames(ListView lv, int titleId, String... names) {
        // The titles must match exactly and in order; with no names given it waits for an empty
        // list.
        waitUntil("rows " + Arrays.toString(names), () -> names(lv, titleId).equals(Arrays.asList(names)));
    }

    private static View row(ListView lv, int titleId, String name) {
        // The index among the laid-out rows is also the child index, since names reads the
        // children in order.
        int i = names(lv, titleId).indexOf(name);
        assertTrue("row " + name, i >= 0);
        return lv.getChildAt(i);
    }

    /** A tap on the row, as the row or the ListView takes it. */
    private static void tap(ListView lv, int titleId, String name) {
        View row = row(lv, titleId, name);
        // A row with its own click listener takes the tap; otherwise the list gets an item click
        // at the first visible position plus the row's child index, e.g. 3 + 1 = 4, passed as both
        // position and id.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int pos = lv.getFirstVisiblePosition() + lv.indexOfChild(row);
            lv.performItemClick(row, pos, pos);
        }
        settle(200);
    }

    private static void longPress(ListView lv, int titleId, String name) {
        View row = row(lv, titleId, name);
        // Long presses make the same choice: the row if it is long-clickable, else the list's item
        // long-click listener, called directly at the same position.
        if (row.isLongClickable()) {
            row.performLongClick();
        } else {
            int pos = lv.getFirstVisiblePosition() + lv.indexOfChild(row);
            lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        }
        settle(200);
    }

    private static Menu optionsMenu(Activity a) {
        // A fresh appcompat MenuBuilder is filled through the activity's panel callback, as its
        // options menu is; each call builds it anew, so it shows the menu as the current page
        // makes it.
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses the action bar's overflow item with this title. */
    private static void overflow(Activity a, String title) {
        MenuItem item = find(optionsMenu(a), title);
        assertNotNull("overflow item " + title, item);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle(200);
    }

    private static MenuItem find(Menu menu, String title) {
        // A submenu is searched before the item's own title is compared, so a match inside the
        // submenu wins over its parent's title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
            if (title.equals(String.valueOf(it.getTitle())) || sub != null) {
                return sub != null ? sub : it;
            }
        }
        return null;
    }

    /** In the copy or move picker: opens the folder sub (if any), pastes, and closes with Done. */
    private static void pasteInto(AudioActivity a, String sub) {
        waitUntil("folder picker", () -> picker(a) != null);
        if (sub != null) {
            ListView lv = (ListView) picker(a).findViewById(R.id.listview_files);
            waitUntil("picker row " + sub, () -> findText(lv, sub) != null);
            View row = findText(lv, sub);
            // findText gives the text view; climbing parents until the list is the parent gives
            // the row that the list holds.
            while (row.getParent() != lv) {
                row = (View) row.getParent();
            }
            row.performClick();
            // Once the picker is inside sub, the list no longer shows a row named sub, which ends
            // the wait.
            waitUntil("picker in " + sub, () -> findText(lv, sub) == null);
        }
        picker(a).findViewById(R.id.id_paste_button).performClick();
        settle(500);
    }

    private static View picker(AudioActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Either fragment kind counts as long as its view exists; the result is null while
            // none is shown, which the waits rely on.
            if ((f instanceof SelectAndCopyFileFragment || f instanceof ChoosePathDialog.ChoosePathFragment)
                    && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The Intent the screen sent to another app, unwrapped from a chooser. */
    private static Intent sent(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        assertNotNull("no Intent sent", it);
        // A chooser's Intent carries the real one in EXTRA_INTENT; a direct Intent is returned as
        // it is.
        return Intent.ACTION_CHOOSER.equals(it.getAction()) ? (Intent) it.getParcelableExtra(Intent.EXTRA_INTENT) : it;
    }

    private static void sortBySize(Activity a, int button) {
        // Opens the Sort item of the overflow, picks the list's second entry at position 1, and
        // closes with the given button; the tests use the negative button for ascending and the
        // positive one for descending.
        overflow(a, a.getString(R.string.menu_sort_text));
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(button).performClick();
        settle(300);
    }

    /** All songs with artist and album; sort both ways (kept); a tap views the song. */
    @Test
    public void songsSortedAndOpened() throws Exception {
        // beta.mp3 is the smaller file: sorting by size ascending puts Beta first.
        TestMediaFiles.writeMp3(new File(mMusic, "alpha.mp3"), "Alpha", "Ann", "First", 3);
        TestMediaFiles.writeMp3(new File(mMusic, "beta.mp3"), "Beta", "Bob", "Second", 1);
        TestMediaFiles.writeWav(new File(sdcard(), "Ringtones/ring.wav"), 500); // no song
        AudioActivity a = start();
        ListView lv = list(a, SongsFragment.class);
        waitNames(lv, TITLE, "Alpha", "Beta");
        View alpha = row(lv, TITLE, "Alpha");
        assertEquals("Ann", text(alpha, R.id.txt_music_singer));
        assertEquals("First", text(alpha, R.id.txt_music_albums));
        // android.R.id.text2 shows the page's count of 2 songs; the Ringtones wav is not among
        // them.
        assertEquals("(2)", ((TextView) a.findViewById(android.R.id.text2)).getText().toString());

        longPress(lv, TITLE, "Alpha"); // a selection: the sorted rows start without it, and so do the bars
        View bar = page(a, SongsFragment.class).getView().findViewById(R.id.bottom_tool_bar);
        sortBySize(a, DialogInterface.BUTTON_NEGATIVE); // ascending
        waitNames(lv, TITLE, "Beta", "Alpha");
        // The sort also ends the selection, so the bottom bar hides.
        waitUntil("bars without the selection", () -> !bar.isShown());
        a = start(); // kept for the next visit
        lv = list(a, SongsFragment.class);
        // The new AudioActivity still lists ascending, so the sort choice outlives the screen.
        waitNames(lv, TITLE, "Beta", "Alpha");
        sortBySize(a, DialogInterface.BUTTON_POSITIVE); // descending
        waitNames(lv, TITLE, "Alpha", "Beta");

        tap(lv, TITLE, "Beta");
        Intent view = sent(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap sends a VIEW Intent with the song's file URI and audio/mpeg.
        assertEquals(Uri.fromFile(new File(mMusic, "beta.mp3")), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }

    /** Select songs and copy, move, rename, compress, share, show details and delete. */
    @Test
    public void songsBottomBar() throws Exception {
        TestMediaFiles.writeMp3(new File(mMusic, "one.mp3"), "One", "Ann", "First", 1);
        TestMediaFiles.writeMp3(new File(mMusic, "two.mp3"), "Two", "Ann", "First", 1);
        new File(sdcard(), "Target").mkdirs();
        AudioActivity a = start();
        ListView lv = list(a, SongsFragment.class);
        View screen = page(a, SongsFragment.class).getView();
        waitNames(lv, TITLE, "One", "Two");

        longPress(lv, TITLE, "One");
        // A long press selects the row and shows the bottom bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_tool_bar).getVisibility());
        press(screen, a.getString(R.string.bt_copy));
        pasteInto(a, "Target");
        waitUntil("copy", () -> new File(sdcard(), "Target/one.mp3").isFile());
        picker(a).findViewById(R.id.id_cancle_button).performClick(); // Done
        // The copy keeps its title tag, so the list shows One twice.
        waitNames(lv, TITLE, "One", "One", "Two");

        longPress(lv, TITLE, "Two");
        press(screen, a.getString(R.string.bt_move_to));
        pasteInto(a, null); // the picker opens where the last copy went
        // A move means the file is in Target and gone from Music.
        waitUntil("move", () -> new File(sdcard(), "Target/two.mp3").isFile() && !new File(mMusic, "two.mp3").exists());
        picker(a).findViewById(R.id.id_cancle_button).performClick();
        // The row now points at Target/two.mp3, while its title is still Two.
        waitUntil("moved row", () -> paths(lv).contains(new File(sdcard(), "Target/two.mp3").getPath()));

        longPress(lv, TITLE, "Two");
        press(screen, a.getString(R.string.bt_rename));
        answer("three.mp3", DialogInterface.BUTTON_POSITIVE);
        waitUntil("rename", () -> new File(sdcard(), "Target/three.mp3").isFile());
        waitUntil("renamed row", () -> paths(lv).contains(new File(sdcard(), "Target/three.mp3").getPath()));
        waitNames(lv, TITLE, "One", "One", "Two"); // the title tag stays

        longPress(lv, TITLE, "Two");
        press(screen, a.getString(R.string.bt_compress));
        waitUntil("zip folder picker", () -> picker(a) != null);
        picker(a).findViewById(R.id.choose_path_dialog_ok_buuton).performClick(); // the storage
        // The archive is named music.zip and lands in the storage root chosen above.
        waitUntil("zip", () -> new File(sdcard(), "music.zip").length() > 0);
        settle(500);

        longPress(lv, TITLE, "Two");
        press(screen, a.getString(R.string.bt_share));
        Intent share = sent(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends the selected file as EXTRA_STREAM with its file URI; the selection stays, so
        // details and delete below act on three.mp3 without a new long press.
        assertEquals(Uri.fromFile(new File(sdcard(), "Target/three.mp3")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        press(screen, a.getString(R.string.bt_detail));
        // Details opens a TMusicDialogFragment rather than a new activity.
        waitUntil("details", () -> a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof TMusicDialogFragment));

        press(screen, a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("delete", () -> !new File(sdcard(), "Target/three.mp3").exists());
        // Only the two One rows remain after the delete.
        waitNames(lv, TITLE, "One", "One");
    }

    private static void showPage(AudioActivity a, int pos) {
        // Pages are chosen through the action bar's navigation: 0 songs, 1 recordings, 2
        // ringtones, 3 folders.
        a.getSupportActionBar().setSelectedNavigationItem(pos);
        settle(300);
    }

    private static void tab(AudioActivity a, int buttonId) {
        // The album, artist and year groups are switched by buttons on the screen, not by the
        // action bar.
        a.findViewById(buttonId).performClick();
        settle(300);
    }

    private static String count(ListView lv, int titleId, String name, int countId) {
        // Reads the count view of the row with this name, e.g. 2 for an album of two songs.
        return text(row(lv, titleId, name), countId);
    }

    /** Albums, artists and years with their counts; a group opens its songs. */
    @Test
    public void groupsOpenTheirSongs() throws Exception {
        // Two songs by Ann on the album Alpha from 1999, and one by Bob on Beta from 2005.
        TestMediaFiles.writeMp3(new File(mMusic, "a1.mp3"), "Song A1", "Ann", "Alpha", "1999", 1);
        TestMediaFiles.writeMp3(new File(mMusic, "a2.mp3"), "Song A2", "Ann", "Alpha", "1999", 1);
        TestMediaFiles.writeMp3(new File(mMusic, "b1.mp3"), "Song B1", "Bob", "Beta", "2005", 1);
        AudioActivity a = start();

        tab(a, R.id.albums_btn);
        ListView albums = list(a, AlbumsFragment.class);
        waitNames(albums, TITLE, "Alpha", "Beta");
        assertEquals("2", count(albums, TITLE, "Alpha", R.id.txt_music_size));
        tap(albums, TITLE, "Alpha");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AudioDetailActivity.class.getName(), open.getComponent().getClassName());
        // group_type tells AudioDetailActivity which group it shows: 1 for albums, 3 for years
        // and, in the folder test, 4 for folders.
        assertEquals(1, open.getIntExtra("group_type", 0));
        AudioDetailActivity detail = Robolectric.buildActivity(AudioDetailActivity.class, open).setup().get();
        waitNames((ListView) detail.findViewById(R.id.listview_audio_detail), TITLE, "Song A1", "Song A2");
        // The detail title joins the group name and its song count.
        assertEquals("Alpha (2)", detail.getSupportActionBar().getTitle().toString());

        tab(a, R.id.singers_btn);
        ListView artists = list(a, SingersFragment.class);
        waitNames(artists, TITLE, "Ann", "Bob");
        assertEquals("1", count(artists, TITLE, "Bob", R.id.txt_music_size));

        tab(a, R.id.years_btn);
        ListView years = list(a, YearsFragment.class);
        // Years list the newer one, 2005, first.
        waitNames(years, TITLE, "2005", "1999");
        tap(years, TITLE, "1999");
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("group_type", 0));
        detail = Robolectric.buildActivity(AudioDetailActivity.class, open).setup().get();
        waitNames((ListView) detail.findViewById(R.id.listview_audio_detail), TITLE, "Song A1", "Song A2");
    }

    /** Recordings and ringtones with playing times and sizes, and the bottom bar on them. */
    @Test
    public void recordingsAndRingtones() throws Exception {
        // The number is a length in milliseconds: 3000 shows as 0:03.
        File memo = TestMediaFiles.writeWav(new File(sdcard(), "Recordings/memo.wav"), 2000);
        File call = TestMediaFiles.writeWav(new File(sdcard(), "CallRecordings/2020/call.wav"), 3000);
        // memo.wav gets the later time, so it lists first; call.wav, in a nested year folder, is
        // still found.
        memo.setLastModified(1600000000000L);
        call.setLastModified(1500000000000L);
        TestMediaFiles.writeMp3(new File(mMusic, "song.mp3"), "Song", "Ann", "Alpha", 1);
        TestMediaFiles.writeWav(new File(sdcard(), "Ringtones/ring.wav"), 1000);
        TestMediaFiles.writeWav(new File(sdcard(), "Notifications/ding.wav"), 500);
        TestMediaFiles.writeWav(new File(sdcard(), "Alarms/wake.wav"), 1500);
        AudioActivity a = start();

        showPage(a, 1);
        // only the page on screen fills the overflow menu: the songs tab's Sort is not offered here
        assertEquals(null, find(optionsMenu(a), a.getString(R.string.menu_sort_text)));
        ListView lv = list(a, RecordFragment.class);
        waitNames(lv, TITLE, "memo.wav", "call.wav"); // newest first
        View row = row(lv, TITLE, "call.wav");
        assertEquals("0:03", text(row, R.id.txt_music_time));
        // Size and date are checked against the app's own formatting of the file's length and
        // modified time.
        assertEquals(Formatter.formatFileSize(a, call.length()), text(row, R.id.txt_music_size));
        assertEquals(TimeUtils.getInstance(a).convertMillisToDate(1500000000000L),
                text(row, R.id.txt_music_date));
        assertEquals("(2)", ((TextView) a.findViewById(android.R.id.text2)).getText().toString());
        View screen = page(a, RecordFragment.class).getView();
        longPress(lv, TITLE, "memo.wav");
        press(screen, a.getString(R.string.bt_delete));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("delete", () -> !memo.exists());
        waitNames(lv, TITLE, "call.wav");

        showPage(a, 2);
        lv = list(a, RingtonsFragment.class);
        // Notifications, ringtones and alarms share this page in name order (ding, ring, wake),
        // while song.mp3 in Music is not listed.
        waitNames(lv, TITLE, "ding.wav", "ring.wav", "wake.wav");
        // 1500 ms shows as 0:01, so part seconds are dropped.
        assertEquals("0:01", text(row(lv, TITLE, "wake.wav"), R.id.txt_music_time));
        screen = page(a, RingtonsFragment.class).getView();
        longPress(lv, TITLE, "ring.wav");
        press(screen, a.getString(R.string.bt_rename));
        answer("bell.wav", DialogInterface.BUTTON_POSITIVE);
        waitUntil("rename", () -> new File(sdcard(), "Ringtones/bell.wav").isFile());
        // After the rename, bell.wav sorts first.
        waitNames(lv, TITLE, "bell.wav", "ding.wav", "wake.wav");
    }

    /** The folders that hold songs; a folder opens its songs; long-press and Hide hides it. */
    @Test
    public void musicFolders() throws Exception {
        TestMediaFiles.writeMp3(new File(mMusic, "a.mp3"), "A", "Ann", "Alpha", 1);
        TestMediaFiles.writeMp3(new File(mMusic, "b.mp3"), "B", "Ann", "Alpha", 1);
        TestMediaFiles.writeMp3(new File(sdcard(), "Other/c.mp3"), "C", "Bob", "Beta", 1);
        AudioActivity a = start();
        ListView songs = list(a, SongsFragment.class);
        waitNames(songs, TITLE, "A", "B", "C");
        showPage(a, 3);
        ListView lv = list(a, AudioFoldersFragment.class);
        // Folders show their names in file_title, their counts in file_num and their paths in
        // file_path.
        waitNames(lv, R.id.file_title, "Music", "Other");
        assertEquals("2", count(lv, R.id.file_title, "Music", R.id.file_num));
        assertEquals(mMusic.getPath(), text(row(lv, R.id.file_title, "Music"), R.id.file_path));

        tap(lv, R.id.file_title, "Music");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(4, open.getIntExtra("group_type", 0));
        AudioDetailActivity detail = Robolectric.buildActivity(AudioDetailActivity.class, open).setup().get();
        waitNames((ListView) detail.findViewById(R.id.listview_audio_detail), TITLE, "A", "B");
        assertEquals("Music (2)", detail.getSupportActionBar().getTitle().toString());

        longPress(lv, R.id.file_title, "Other");
        // The folder page's ActionMode is read from its private mMode field to reach the Hide
        // item.
        Field modeField = AudioFoldersFragment.class.getDeclaredField("mMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(page(a, AudioFoldersFragment.class));
        // The first item of the mode's menu is Hide, and performItemAction below runs it as a tap
        // would.
        assertEquals(a.getString(R.string.bt_hide), mode.getMenu().getItem(0).getTitle().toString());
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().getItem(0), 0);
        settle(300);
        waitNames(lv, R.id.file_title, "Music");
        // The folder is now hidden with type 1, the same type the music screen's hidden list is
        // opened with.
        assertTrue(new HideFileManager().isHide(a, new File(sdcard(), "Other").getPath(), 1));
        waitUntil("songs reloaded", () -> paths(songs).size() == 2); // the other pages hear of it
    }

    /** Set as makes the selected song the notification sound. */
    @Test
    public void setAsNotification() throws Exception {
        File tone = TestMediaFiles.writeMp3(new File(mMusic, "tone.mp3"), "Tone", "Ann", "Alpha", 1);
        AudioActivity a = start();
        ListView lv = list(a, SongsFragment.class);
        waitNames(lv, TITLE, "Tone");
        longPress(lv, TITLE, "Tone");
        press(page(a, SongsFragment.class).getView(), a.getString(R.string.bt_set_as));
        dialog().getListView().performItemClick(null, 1, 1); // notification
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Setting runs in the background, so the test waits until the notification default is set.
        waitUntil("set", () -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Looks the song up in the media store by its path to check its id and its is_notification
        // flag.
        Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "is_notification" }, "_data=?", new String[] { tone.getPath() }, null);
        assertTrue(c.moveToFirst());
        // the row's URI as the platform names it for this path
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(tone.getPath());
        assertEquals(ContentUris.withAppendedId(uri, c.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        // The song's row is marked is_notification = 1.
        assertEquals(1, c.getInt(1));
        c.close();
        // Only the notification default changes; the alarm default stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null); // shown after the background set
        assertEquals(a.getString(R.string.ringtone_set_succefully), ShadowToast.getTextOfLatestToast());
        showPage(a, 2);
        waitNames(list(a, RingtonsFragment.class), TITLE, "tone.mp3"); // now among the ringtones
    }

    /** Refresh reloads every page; the hidden list's change reloads them too. */
    @Test
    public void refreshAndHiddenList() throws Exception {
        TestMediaFiles.writeMp3(new File(mMusic, "a.mp3"), "A", "Ann", "Alpha", 1);
        TestMediaFiles.writeWav(new File(sdcard(), "Recordings/r.wav"), 1000);
        AudioActivity a = start();
        ListView songs = list(a, SongsFragment.class);
        waitNames(songs, TITLE, "A");
        showPage(a, 1);
        ListView records = list(a, RecordFragment.class);
        waitNames(records, TITLE, "r.wav");
        showPage(a, 0);

        // Files written after the first load show only after Refresh.
        TestMediaFiles.writeMp3(new File(mMusic, "b.mp3"), "B", "Ann", "Alpha", 1);
        TestMediaFiles.writeWav(new File(sdcard(), "Recordings/s.wav"), 1000);
        overflow(a, a.getString(R.string.refresh));
        waitNames(songs, TITLE, "A", "B");
        waitUntil("recordings reloaded", () -> paths(records).size() == 2); // a hidden page: read its rows' files

        overflow(a, a.getString(R.string.menu_hide_list));
        // The hidden list is started for a result, with type 1.
        Intent hidden = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TCommonHidenActivity.class.getName(), hidden.getComponent().getClassName());
        assertEquals(1, hidden.getIntExtra("type", 0));
        // what the hidden list does when the music folder is hidden there
        HideFileManager.addHideFileByPath(a, mMusic.getPath(), 1);
        // Returning RESULT_OK from the hidden list makes the pages reload.
        shadowOf(a).receiveResult(hidden, Activity.RESULT_OK, null);
        settle(300);
        // No names: every song sat in the now hidden Music folder, so the list ends up empty.
        waitNames(songs, TITLE);
    }
}
