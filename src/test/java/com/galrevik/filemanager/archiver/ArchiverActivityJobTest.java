/*
 * Drives the archive screen under Robolectric on a zip built in the test. It lists the zip, opens
 * a folder and goes back, then opens one entry in a viewer. It then extracts a selection, and
 * later the folder shown, beside the archive through the folder picker. A second test feeds bytes
 * that are not a zip and expects a toast and the activity to finish. The helpers open, click, row,
 * waitTexts, waitUntil, shows, sdcard and write come from the static AppsKit import.
 */
package com.galrevik.filemanager.archiver;

import static com.galrevik.filemanager.app2.AppsKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.ChoosePathDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The archive viewer, reached as the browser opens a zip file. */
@RunWith(RobolectricTestRunner.class)
public class ArchiverActivityJobTest {
    /**
     * The title view id that row and waitTexts use to match list rows by their text.
     */
    private static final int TITLE = R.id.archiver_list_view_item_title;

    /** Presses OK in the folder picker, which shows the archive's folder. */
    private static void chooseStartFolder(ArchiverActivity activity) {
        // The loop keeps the OK button of the last ChoosePathFragment it meets; other fragments
        // leave ok as it was.
        View ok = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ok = f instanceof ChoosePathDialog.ChoosePathFragment ? f.getView().findViewById(R.id.choose_path_dialog_ok_buuton) : ok;
        }
        click(ok);
    }

    @Test
    public void browseOpenSelectAndExtract() throws Exception {
        File dir = new File(sdcard(), "docs");
        dir.mkdirs();
        File zip = new File(dir, "book.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Entries are written out of display order on purpose: notes/b.txt comes before
        // notes/a.txt, and readme.txt before Zeta.txt, so the later checks show that the screen
        // sorts rather than keeping zip order.
        for (String name : new String[] {"readme.txt", "notes/b.txt", "notes/a.txt", "Zeta.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(("text of " + name).getBytes("UTF-8"));
        }
        out.close();

        ArchiverActivity activity = open(ArchiverActivity.class, zip);
        ListView lv = (ListView) activity.findViewById(R.id.archiver_listview);
        // The folder comes first, then files. "Zeta.txt" sorts before "readme.txt" because the
        // uppercase 'Z' has a lower character code than 'r'.
        waitTexts(lv, TITLE, "notes", "Zeta.txt", "readme.txt");
        click(row(lv, TITLE, "notes"));
        // Inside a folder a ".." row leads the list, followed by the files in sorted order.
        waitTexts(lv, TITLE, "..", "a.txt", "b.txt");
        click(row(lv, TITLE, ".."));
        waitTexts(lv, TITLE, "notes", "Zeta.txt", "readme.txt");

        // a file is extracted to the cache and opened in its viewer
        click(row(lv, TITLE, "readme.txt"));
        // The peek only polls and leaves the started intent in place, so getNextStartedActivity
        // below can still take it.
        waitUntil("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File extracted = new File(Uri.parse(view.getDataString()).getPath());
        // A single opened entry is extracted under the external cache folder, not next to the
        // archive.
        assertTrue(extracted.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        assertEquals("text of readme.txt", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));

        // two entries selected, extracted beside the archive
        assertTrue(row(lv, TITLE, "notes").performLongClick());
        click(row(lv, TITLE, "Zeta.txt").findViewById(R.id.archiver_list_view_checkbox_button));
        assertTrue(shows(activity, "2 selected"));
        click(activity.findViewById(R.id.archiver_unarchive_button));
        // The picker opens at the archive's folder, so OK makes dir the target.
        chooseStartFolder(activity);
        // Extraction finishes in the background, so the test polls until both files exist and the
        // completion toast is the latest one.
        waitUntil("extracted", () -> new File(dir, "notes/b.txt").exists() && new File(dir, "Zeta.txt").exists()
                && activity.getString(R.string.unarchive_completed).equals(ShadowToast.getTextOfLatestToast()));
        // readme.txt was not selected, so it must not appear beside the archive yet.
        assertFalse(new File(dir, "readme.txt").exists());

        // nothing selected: the whole folder shown (the root) is extracted
        click(activity.findViewById(R.id.archiver_unarchive_button));
        chooseStartFolder(activity);
        // Only readme.txt is checked, since notes and Zeta.txt already exist from the previous
        // extraction.
        waitUntil("folder extracted", () -> new File(dir, "readme.txt").exists());
    }

    @Test
    public void brokenZipToastsAndCloses() throws Exception {
        // The file has a .zip name but holds plain text, so the archive cannot be read.
        File zip = write(new File(sdcard(), "broken.zip"), "not a zip".getBytes());
        ArchiverActivity activity = open(ArchiverActivity.class, zip);
        // The activity closes itself; the toast text is checked only once it is finishing.
        waitUntil("closed", activity::isFinishing);
        assertEquals(activity.getString(R.string.archiver_bad_archived_file), ShadowToast.getTextOfLatestToast());
    }
}
