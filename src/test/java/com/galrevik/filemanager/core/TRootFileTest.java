/*
 * Robolectric tests for how TFileFactory picks a file kind for a path, and for how a root-backed
 * file writes, reads and fails. The first test shows that system paths give a TLocalFile until
 * SpConfig.setRootOpen is switched on, and then give a TRootFile. Paths under external storage and
 * under the app's files folder stay TLocalFile either way. The second test works on a RootKit
 * tmpfs whose owner and mode are set by shell, writes through TFileFactory.newRootFile, and then
 * remounts the tmpfs read-only to check the refusals.
 */
package com.galrevik.filemanager.core;

import static com.galrevik.filemanager.tools.RootKit.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.tools.RootKit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The rules the root jobs rest on: which paths root serves, and what a root file does.
 */
@RunWith(RobolectricTestRunner.class)
public class TRootFileTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the RootKit server is always stopped
        // before the next test.
        RootKit.stopServer();
    }

    @Test
    public void rootServesPathsOutsideTheAppsStorageOnlyWhenRootIsOn() throws Exception {
        String sdcardFile = new File(Environment.getExternalStorageDirectory(), "a.txt").getPath();
        String ownFile = new File(app().getFilesDir(), "b.txt").getPath();
        // Root is still off here, so even a system path such as /etc gets a plain local file.
        assertTrue(TFileFactory.newFile(app(), "/etc") instanceof TLocalFile);

        SpConfig.setRootOpen(app(), true);
        assertTrue(TFileFactory.newFile(app(), "/etc") instanceof TRootFile);
        // With root on, external storage and the app's own files folder still get local files;
        // only paths outside both go to root.
        assertTrue(TFileFactory.newFile(app(), sdcardFile) instanceof TLocalFile);
        assertTrue(TFileFactory.newFile(app(), ownFile) instanceof TLocalFile);
    }

    /** Writing replaces the contents and keeps owner and mode; a read-only mount takes nothing. */
    @Test
    public void rootFileWritesKeepOwnerAndModeAndReadOnlyMountsRefuse() throws Exception {
        File dir = RootKit.tmpfs();
        try {
            File file = new File(dir, "conf");
            Files.write(file.toPath(), "old".getBytes());
            // The unusual owner 1234 and mode 600 let the stat below show that writing through
            // root did not reset them.
            RootKit.sh("chown 1234:1234 " + file + " && chmod 600 " + file);
            TFile root = TFileFactory.newRootFile(app(), file.getPath());
            assertTrue(root.isFile() && root.canWrite());
            OutputStream out = root.outputStream();
            out.write("new".getBytes());
            out.close();
            // stat prints uid:gid, then the octal mode, and cat prints the text; turning newlines
            // into spaces gives the single line "1234:1234 600 new".
            assertEquals("1234:1234 600 new", RootKit.sh("stat -c '%u:%g %a' " + file + "; cat " + file).replace('\n', ' '));
            InputStream in = root.inputStream();
            assertEquals('n', in.read());
            in.close();

            RootKit.sh("mount -o remount,ro " + dir);
            // A new root file is built after the remount before canWrite is asked.
            root = TFileFactory.newRootFile(app(), file.getPath());
            assertFalse(root.canWrite());
            // On the read-only mount, a file that does not exist yet gets null from outputStream
            // rather than a stream.
            assertNull(TFileFactory.newRootFile(app(), new File(dir, "other").getPath()).outputStream());
            assertFalse(root.delete());
            assertTrue(file.exists());
        } finally {
            // In finally, so the tmpfs is unmounted even when an assertion fails.
            RootKit.umount(dir);
        }
    }
}
