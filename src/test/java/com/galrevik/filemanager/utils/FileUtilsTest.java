/*
 * Checks two FileUtils operations under Robolectric against real files in a fresh "work" folder on
 * the emulated external storage. The first is choosing a free name next to an existing one; the
 * second is ordering a listing by each SortType both ways. The helpers create files of chosen size
 * and modification time, and the tests compare only the resulting names or paths.
 */
package com.galrevik.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDir = new File(Environment.getExternalStorageDirectory(), "work");
        // mkdirs returns false when the folder already exists, so each test must start without it.
        assertTrue(mDir.mkdirs());
    }

    /**
     * Writes size zero bytes so that length() equals size, then pins the modification time in
     * milliseconds.
     */
    private File file(String name, int size, long time) throws IOException {
        File f = new File(mDir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        assertTrue(f.setLastModified(time));
        return f;
    }

    private String unique(String name) {
        return FileUtils.changeFileNameToUnique(mContext,
                TFileFactory.newFile(mContext, new File(mDir, name).getPath())).getName();
    }

    /** The copy, archive and new-folder targets of FileCopyHelper, TCompress and DirectoryFragment. */
    @Test
    public void uniqueNameForCopyOrNewFolder() throws IOException {
        TFile free = TFileFactory.newFile(mContext, new File(mDir, "free.txt").getPath());
        // A path that is free comes back as the very same TFile.
        assertSame(free, FileUtils.changeFileNameToUnique(mContext, free));

        file("a.txt", 1, 1000);
        assertEquals("a (1).txt", unique("a.txt"));
        file("a (1).txt", 1, 1000);
        assertEquals("a (2).txt", unique("a.txt"));
        // A name that already ends in " (1)" has its counter raised to " (2)", not a second
        // counter appended.
        assertEquals("a (2).txt", unique("a (1).txt"));
        file("b (5).txt", 1, 1000);
        // Counting goes on from 5, even though "b (1).txt" is free.
        assertEquals("b (6).txt", unique("b (5).txt"));

        file("pics.zip", 1, 1000);
        assertEquals("pics (1).zip", unique("pics.zip"));

        assertTrue(new File(mDir, "v1.2").mkdir());
        // For this folder the counter follows the whole name, not the part before ".2".
        assertEquals("v1.2 (1)", unique("v1.2"));
        assertTrue(new File(mDir, "New folder").mkdir());
        assertTrue(new File(mDir, "New folder (1)").mkdir());
        TFile folder = FileUtils.changeFileNameToUnique(mContext,
                TFileFactory.newFile(mContext, new File(mDir, "New folder").getPath()));
        // With "New folder" and "New folder (1)" taken, the result names (2), and that folder is
        // not created.
        assertEquals(new File(mDir, "New folder (2)").getPath(), folder.getPath());
        assertFalse(folder.exists());
    }

    private List<String> sorted(SortType type, boolean desc) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        // Lists mDir afresh on each call, so the folder times set later in the test are seen; the
        // sort reorders this list in place.
        for (TFile f : TFileFactory.newFile(mContext, mDir.getPath()).listFiles()) {
            files.add(new BaseFile(f));
        }
        FileUtils.sortFiles(mContext, files, new SortMethod(type, desc));
        List<String> names = new ArrayList<String>();
        for (BaseFile f : files) {
            names.add(f.getFileName());
        }
        return names;
    }

    /** Folders stay on top in both directions; within them each SortType orders both ways. */
    @Test
    public void sortFilesByEachTypeBothWays() throws IOException {
        file("b.txt", 30, 3000000);
        file("C.mp3", 10, 1000000);
        file("a.zip", 20, 2000000);
        assertTrue(new File(mDir, "zdir").mkdir());
        assertTrue(new File(mDir, "Adir").mkdir());

        // Names compare without case, so "C.mp3" follows "b.txt"; descending reverses the folders
        // too, which still stay ahead of the files.
        assertEquals(Arrays.asList("Adir", "zdir", "a.zip", "b.txt", "C.mp3"), sorted(SortType.NAME, false));
        assertEquals(Arrays.asList("zdir", "Adir", "C.mp3", "b.txt", "a.zip"), sorted(SortType.NAME, true));
        assertEquals(Arrays.asList("Adir", "zdir", "C.mp3", "a.zip", "b.txt"), sorted(SortType.SIZE, false));
        assertEquals(Arrays.asList("zdir", "Adir", "b.txt", "a.zip", "C.mp3"), sorted(SortType.SIZE, true));
        // The folders' times are set opposite to their name order, so the date sort visibly orders
        // them: zdir (1000000) comes before Adir (2000000) ascending.
        assertTrue(new File(mDir, "zdir").setLastModified(1000000));
        assertTrue(new File(mDir, "Adir").setLastModified(2000000));
        assertEquals(Arrays.asList("zdir", "Adir", "C.mp3", "a.zip", "b.txt"), sorted(SortType.DATE, false));
        assertEquals(Arrays.asList("Adir", "zdir", "b.txt", "a.zip", "C.mp3"), sorted(SortType.DATE, true));
        // Ascending by extension: mp3, txt, zip.
        assertEquals(Arrays.asList("Adir", "zdir", "C.mp3", "b.txt", "a.zip"), sorted(SortType.TYPE, false));
        assertEquals(Arrays.asList("zdir", "Adir", "a.zip", "b.txt", "C.mp3"), sorted(SortType.TYPE, true));
    }
}
