/*
 * Exercises SimpleArchiver on zips written by the Apache ant ZipOutputStream and by the JDK one.
 * The tests cover listing the entry tree, node and parent lookup, extracting all or part of the
 * tree with the listener's byte counts, cleanup after cancel, rejecting non-zips and missing
 * files, and GBK-encoded names. Every test builds its files under mDir, on Robolectric's external
 * storage.
 */
package com.galrevik.filemanager.archiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The zip archiver behind "extract here" of the browser and the archive screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleArchiverTest {
    /**
     * The per-test folder. setUp asserts that mkdirs creates it, so it must not exist before each
     * test.
     */
    private File mDir;

    @Before
    public void setUp() {
        mDir = new File(Environment.getExternalStorageDirectory(), "zips");
        assertTrue(mDir.mkdirs());
    }

    /**
     * Fills a deterministic pattern. Each byte is i * 31 + seed, cut to 8 bits, so for seed 1 the
     * bytes go 1, 32, 63, and i = 9 gives 280, stored as 24. Different seeds keep the files'
     * contents apart.
     */
    private static byte[] data(int size, int seed) {
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = (byte) (i * 31 + seed);
        }
        return ret;
    }

    /** A zip as ProgressZiper writes it: a folder entry, files below it, a file at the top. */
    private File makeZip() throws IOException {
        File zip = new File(mDir, "album.zip");
        // The zip has no entry for "music/live/", so that folder must be inferred from the path of
        // b.mp3. "../evil.txt" names a file outside any target folder.
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("music/"));
        zos.putNextEntry(new ZipEntry("music/a.mp3"));
        zos.write(data(70000, 1));
        zos.putNextEntry(new ZipEntry("music/live/b.mp3"));
        zos.write(data(5, 2));
        zos.putNextEntry(new ZipEntry("empty/"));
        zos.putNextEntry(new ZipEntry("歌词.txt"));
        zos.write(data(3, 3));
        zos.putNextEntry(new ZipEntry("../evil.txt"));
        zos.write(data(3, 4));
        zos.closeEntry();
        zos.close();
        return zip;
    }

    /**
     * Adds "/" to directory names so that whole listings can be compared as plain string lists.
     */
    private static List<String> names(List<BaseArchiver.ArchivedFile> files) {
        List<String> ret = new ArrayList<String>();
        for (BaseArchiver.ArchivedFile file : files) {
            ret.add(file.mName + (file.mIsDirectory ? "/" : ""));
        }
        return ret;
    }

    private static byte[] read(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        byte[] ret = new byte[(int) file.length()];
        int off = 0;
        // A single read may return fewer bytes than asked for, so the loop keeps reading until the
        // array is full.
        while (off < ret.length) {
            off += is.read(ret, off, ret.length - off);
        }
        is.close();
        return ret;
    }

    @Test
    public void listsTheTree() throws IOException {
        BaseArchiver archiver = SimpleArchiver.loadArchiver(makeZip().getPath());
        assertNotNull(archiver);

        // null and "" both mean the root. The order follows entry order in the zip (music before
        // empty), not alphabetical order, and "../evil.txt" is left out of the listing.
        assertEquals(Arrays.asList("music/", "empty/", "歌词.txt"), names(archiver.listFiles(null)));
        assertEquals(Arrays.asList("music/", "empty/", "歌词.txt"), names(archiver.listFiles("")));
        // "live/" is listed though only music/live/b.mp3 names it, which shows that implied
        // folders become nodes.
        assertEquals(Arrays.asList("a.mp3", "live/"), names(archiver.listFiles("music")));
        assertEquals(Arrays.asList("b.mp3"), names(archiver.listFiles("music/live")));
        // Listing a file or an unknown path gives null rather than an empty list.
        assertNull(archiver.listFiles("music/a.mp3"));
        assertNull(archiver.listFiles("nothing"));

        // The root node's path is the empty string, and asking for the root's parent gives null.
        assertEquals("", archiver.getRoot().mPath);
        assertNotNull(archiver.findNode("music/live"));
        assertNull(archiver.findNode("music/x"));
        assertEquals("music", archiver.getParent("music/live").mPath);
        assertEquals("", archiver.getParent("music").mPath);
        assertNull(archiver.getParent(""));
        // The first child of music is a.mp3; its mSize carries the uncompressed length.
        assertEquals(70000, archiver.listFiles("music").get(0).mSize);
    }

    @Test
    public void extractsAllOrSomeEntries() throws Exception {
        File zip = makeZip();
        BaseArchiver archiver = SimpleArchiver.loadArchiver(zip.getPath());
        // The slots count preparing calls, keep the last total size, and add up the bytes of
        // completed files.
        final long[] events = new long[3];
        archiver.setUnarchiveListener(new BaseArchiver.UnarchiveListener() {
            @Override
            public void preparing(String strInfo) {
                events[0]++;
            }

            @Override
            public void totalSize(long lSize) {
                events[1] = lSize;
            }

            @Override
            public void filesSizeComplete(String strFilePath, long lBytesSize) {
                events[2] += lBytesSize;
            }

            @Override
            public void unarchiveCompleted() {
            }
        });

        File all = new File(mDir, "all");
        archiver.unarchive(Arrays.asList(archiver.getRoot()), all.getPath());
        assertArrayEquals(data(70000, 1), read(new File(all, "music/a.mp3")));
        assertArrayEquals(data(5, 2), read(new File(all, "music/live/b.mp3")));
        assertArrayEquals(data(3, 3), read(new File(all, "歌词.txt")));
        assertTrue(new File(all, "empty").isDirectory());
        // The entry "../evil.txt" must not be written into the folder above the target.
        assertFalse(new File(mDir, "evil.txt").exists());
        assertEquals(1, events[0]);
        // The total is 70000 + 5 + 3 = 70008: a.mp3, b.mp3 and 歌词.txt, without the 3 bytes of
        // "../evil.txt".
        assertEquals(70008, events[1]);
        assertEquals(70008, events[2]);
        // Only the three top-level names appear, and "empty" is created even though it holds no
        // file.
        assertEquals(Arrays.asList("empty", "music", "歌词.txt"), sorted(all.list()));

        // A copy of an entry (the ".." row) works as well as the entry; paths are kept.
        File some = new File(mDir, "some");
        // The clone stands for the ".." row. Extraction goes by the node's path rather than its
        // display name, so the files land under music/live, with music created as a parent.
        BaseArchiver.ArchivedFile live = (BaseArchiver.ArchivedFile) archiver.findNode("music/live").mFile.clone();
        live.mName = "..";
        archiver.unarchive(Arrays.asList(live), some.getPath());
        assertArrayEquals(data(5, 2), read(new File(some, "music/live/b.mp3")));
        assertEquals(Arrays.asList("music"), sorted(some.list()));

        // Extracting again replaces the files.
        archiver.unarchive(Arrays.asList(live), some.getPath());
        // A second run over existing files still leaves the same bytes, and no second copy appears
        // beside b.mp3.
        assertArrayEquals(data(5, 2), read(new File(some, "music/live/b.mp3")));
        assertEquals(Arrays.asList("b.mp3"), sorted(new File(some, "music/live").list()));
    }

    private static List<String> sorted(String[] names) {
        List<String> ret = new ArrayList<String>(Arrays.asList(names));
        java.util.Collections.sort(ret);
        return ret;
    }

    @Test
    public void cancelRemovesWhatWasMade() throws Exception {
        // final, so the listener below can call cancelUnarchive on it.
        final BaseArchiver archiver = SimpleArchiver.loadArchiver(makeZip().getPath());
        archiver.setUnarchiveListener(new BaseArchiver.UnarchiveListener() {
            @Override
            public void preparing(String strInfo) {
            }

            @Override
            public void totalSize(long lSize) {
            }

            @Override
            public void filesSizeComplete(String strFilePath, long lBytesSize) {
                // The cancel comes after the first completed file, so something has already been
                // written when unarchive throws UserCanceledException; unarchiveCompleted must not
                // run.
                archiver.cancelUnarchive();
            }

            @Override
            public void unarchiveCompleted() {
                fail("canceled");
            }
        });
        File dst = new File(mDir, "canceled");
        try {
            archiver.unarchive(Arrays.asList(archiver.getRoot()), dst.getPath());
            fail("no cancel");
        } catch (UserCanceledException e) {
            // expected
        }
        // The whole destination folder is removed, including the file written before the cancel.
        assertFalse(dst.exists());
    }

    @Test
    public void badArchiveAndLegacyNames() throws Exception {
        File text = new File(mDir, "text.zip");
        FileOutputStream out = new FileOutputStream(text);
        out.write("no zip".getBytes("UTF-8"));
        out.close();
        // A file that is not a zip and a missing path both give null instead of throwing.
        assertNull(SimpleArchiver.loadArchiver(text.getPath()));
        assertNull(SimpleArchiver.loadArchiver(new File(mDir, "missing.zip").getPath()));

        // A zip of a Chinese Windows tool: GBK names without the UTF-8 flag.
        File gbk = new File(mDir, "gbk.zip");
        // The JDK stream, given a GBK charset, writes the names in GBK; the archiver has to decode
        // them to produce the folder name expected below.
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new FileOutputStream(gbk),
                Charset.forName("GBK"));
        zos.putNextEntry(new java.util.zip.ZipEntry("文档/说明.txt"));
        zos.write(data(10, 5));
        zos.closeEntry();
        zos.close();
        BaseArchiver archiver = SimpleArchiver.loadArchiver(gbk.getPath());
        // The only root node is the folder implied by the one entry's path.
        assertEquals(Arrays.asList("文档/"), names(archiver.listFiles(null)));
        File dst = new File(mDir, "gbk");
        archiver.unarchive(Arrays.asList(archiver.getRoot()), dst.getPath());
        assertArrayEquals(data(10, 5), read(new File(dst, "文档/说明.txt")));
    }
}
