/*
 * Exercises TLocalFile as TFileFactory returns it for paths on Robolectric's external storage. The
 * tests cover creating and listing folders, writing through setLength and an output stream,
 * reading back, and renaming and deleting through TFile and through the FileUtils helpers. Each
 * test builds its own tree under mRoot.
 */
package com.galrevik.filemanager.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.galrevik.filemanager.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** Local files as TFileFactory gives them to the browser, the copy helper and the file operations. */
@RunWith(RobolectricTestRunner.class)
public class TLocalFileTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private String mRoot;

    @Before
    public void setUp() {
        // mRoot is not created here; each test makes the folders it needs through mkdirs.
        mRoot = new File(Environment.getExternalStorageDirectory(), "t").getPath();
    }

    private TFile tfile(String rel) {
        // The empty string gives mRoot itself, with a trailing slash.
        return TFileFactory.newFile(mContext, mRoot + "/" + rel);
    }

    private void write(TFile f, byte[] data) throws IOException {
        // The length is set before writing. The later write of "hi" over 11 bytes is expected to
        // leave a length of 2.
        f.setLength(data.length);
        OutputStream out = f.outputStream();
        out.write(data);
        out.close();
    }

    private byte[] read(TFile f) throws IOException {
        InputStream in = f.inputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void mkdirsAndListing() throws IOException {
        TFile dir = tfile("a/b");
        assertTrue(dir instanceof TLocalFile);
        assertTrue(dir.mkdirs());
        assertTrue(dir.isDirectory());
        // A second mkdirs on an existing folder returns false.
        assertFalse(dir.mkdirs());
        write(tfile("a/b/x.txt"), new byte[3]);
        assertTrue(tfile("a/b/sub").mkdirs());

        TFile[] list = dir.listFiles();
        HashSet<String> paths = new HashSet<String>();
        for (TFile f : list) {
            assertTrue(f instanceof TLocalFile);
            // Every child reports the listed folder's path as its parent.
            assertEquals(dir.getPath(), f.getParent());
            paths.add(f.getPath());
        }
        assertEquals(new HashSet<String>(Arrays.asList(mRoot + "/a/b/x.txt", mRoot + "/a/b/sub")), paths);
        // listFiles gives null for a plain file and for a missing path.
        assertNull(tfile("a/b/x.txt").listFiles());
        assertNull(tfile("none").listFiles());
    }

    @Test
    public void streamsAndLength() throws IOException {
        assertTrue(tfile("").mkdirs());
        TFile f = tfile("data.bin");
        // A file that does not exist yet has length 0.
        assertEquals(0, f.length());
        write(f, "hello world".getBytes("UTF-8"));
        assertTrue(f.isFile());
        assertEquals(11, f.length());
        assertArrayEquals("hello world".getBytes("UTF-8"), read(f));
        write(f, "hi".getBytes("UTF-8"));
        assertEquals(2, f.length());

        // With a missing parent folder, outputStream returns null instead of throwing, unlike
        // inputStream on a missing file.
        assertNull(tfile("missing/x.bin").outputStream());
        try {
            tfile("nothing.bin").inputStream();
            fail("no stream from a missing file");
        } catch (IOException expected) {
        }
        try {
            // Asking for more bytes than the volume can hold must throw IOException.
            f.setLength(Long.MAX_VALUE);
            fail("more bytes than the volume holds");
        } catch (IOException expected) {
        }
    }

    /** ViewHub renames through FileUtils.renameFile: content moves, an existing target is kept. */
    @Test
    public void rename() throws IOException {
        assertTrue(tfile("d").mkdirs());
        write(tfile("old.txt"), new byte[] { 1, 2 });
        write(tfile("other.txt"), new byte[] { 9 });

        assertTrue(FileUtils.renameFile(tfile("old.txt"), tfile("new.txt")));
        assertFalse(tfile("old.txt").exists());
        assertArrayEquals(new byte[] { 1, 2 }, read(tfile("new.txt")));

        // renameFile refuses an existing target and leaves the target's content as it was.
        assertFalse(FileUtils.renameFile(tfile("new.txt"), tfile("other.txt")));
        assertArrayEquals(new byte[] { 9 }, read(tfile("other.txt")));

        // renameTo moves the file into a subfolder under a new name.
        assertTrue(tfile("new.txt").renameTo(tfile("d/moved.txt")));
        assertEquals(2, tfile("d/moved.txt").length());
        // renameFile also moves a folder together with its contents.
        assertTrue(FileUtils.renameFile(tfile("d"), tfile("e")));
        assertTrue(tfile("e/moved.txt").exists());
    }

    /** TFile.delete takes files and empty folders; FileUtils.deleteFile empties a folder first. */
    @Test
    public void delete() throws IOException {
        assertTrue(tfile("f/g").mkdirs());
        write(tfile("f/g/x.txt"), new byte[1]);
        write(tfile("f/y.txt"), new byte[1]);

        // delete refuses a folder that still has files in it.
        assertFalse(tfile("f").delete());
        assertTrue(tfile("f/y.txt").delete());
        assertFalse(tfile("f/y.txt").exists());
        // deleteFile removes the whole tree, nested folders included.
        assertTrue(FileUtils.deleteFile(tfile("f")));
        assertFalse(new File(mRoot, "f").exists());
    }
}
