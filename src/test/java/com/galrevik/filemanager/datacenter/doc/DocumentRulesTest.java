/*
 * Creates a tree of files under external storage with MediaStoreStandInInstaller in place, then
 * checks which files the documents screens count. It also checks how those files group by folder.
 * AllDocuments.queryDocuments returns every document outside hidden folders.
 * DocumentFolders.queryFolders groups documents by parent folder and adds a "misc" group for loose
 * files at the storage root only when passed true. queryDocumentFileData(-1L) lists that misc
 * group.
 */
package com.galrevik.filemanager.datacenter.doc;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the documents pages rest on: what a document is, and the group "misc". */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    private final File mSd = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        // Installed before the files are made; every query below reads through it.
        MediaStoreStandInInstaller.install();
        // Of these 13 files, 8 in T are documents; the .log, .zip and .html are not, o.txt sits in
        // a hidden folder, and loose.ppt lies at the storage root.
        for (String name : new String[] { "T/a.txt", "T/b.PDF", "T/c.docx", "T/d.xlsx", "T/e.csv", "T/f.pptx",
                "T/g.rtf", "T/h.doc", "T/k.log", "T/l.zip", "T/m.html", ".secret/o.txt", "loose.ppt" }) {
            File f = new File(mSd, name);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
    }

    /**
     * Sorting makes the assertions independent of the order in which the query returns files.
     */
    private static List<String> names(List<FileInfo> files) {
        List<String> ret = new ArrayList<String>();
        for (FileInfo f : files) {
            ret.add(f.getFileName());
        }
        Collections.sort(ret);
        return ret;
    }

    /** Documents: the types shown with a document icon, any case; no logs, archives, pages, hidden folders. */
    @Test
    public void documentsAndMisc() {
        assertEquals(Arrays.asList("a.txt", "b.PDF", "c.docx", "d.xlsx", "e.csv", "f.pptx", "g.rtf", "h.doc", "loose.ppt"),
                names(new AllDocuments(RuntimeEnvironment.getApplication()).queryDocuments()));

        // the storage root's loose documents are "misc", which the hidden-folders screen does not offer
        DocumentFolders folders = new DocumentFolders(RuntimeEnvironment.getApplication());
        List<DocumentFolders.FolderData> withMisc = folders.queryFolders(true);
        assertEquals(2, withMisc.size());
        assertEquals("T", withMisc.get(0).mFolderName);
        // 8 is the eight document files of T; k.log, l.zip and m.html are not counted.
        assertEquals(8, withMisc.get(0).mItemsCount);
        assertEquals("misc", withMisc.get(1).mFolderName);
        // -1L selects the misc group, which holds only the root's loose.ppt.
        assertEquals(Arrays.asList("loose.ppt"), names(folders.queryDocumentFileData(-1L)));
        assertEquals(1, folders.queryFolders(false).size());
        // mFolderPath is the full path of the folder under external storage, not just its name.
        assertEquals(new File(mSd, "T").getPath(), folders.queryFolders(false).get(0).mFolderPath);
    }
}
