/*
 * Starts local SMB and FTP servers from TestNetServers and points Dropbox storage at a temp folder
 * through the dropbox.standin.root property. Each is registered with its manager, and the same
 * delete rules are run through TFileFactory paths for all three. A plain delete on a folder that
 * is not empty must fail and leave its contents, while FileUtils.deleteFile removes the whole
 * tree. The second test saves a wrong password for an SMB host and checks that a refused login
 * fails quietly. Listing gives null and exists gives false, and exactly one session-invalid
 * broadcast goes out, carrying the SMB type and the saved host.
 */
package com.galrevik.filemanager.netstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.smb.SmbManager;
import com.galrevik.filemanager.stubs.TestNetServers;
import com.galrevik.filemanager.utils.FileUtils;

import org.apache.ftpserver.FtpServer;
import org.filesys.smb.server.SMBServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules the network storage jobs rest on: delete keeps a folder that is not empty (a move deletes
 * the emptied parents by trying), and a refused login sends one session-invalid broadcast naming
 * the saved host.
 */
@RunWith(RobolectricTestRunner.class)
public class NetFileRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void deleteKeepsFoldersThatAreNotEmpty() throws Exception {
        File smbDir = Files.createTempDirectory("smb").toFile();
        int smbPort = TestNetServers.freePort();
        SMBServer smbServer = TestNetServers.startSmb(smbPort, "share", smbDir, "tester", "secret");
        String smb = "smb://127.0.0.1:" + smbPort + "/share";
        SmbManager.getInstance(mContext).setHost(mContext, smb, smb, "tester", "secret", false);
        FtpServer ftpServer = TestNetServers.startFtp(Files.createTempDirectory("ftp").toFile(), "tester", "secret");
        String ftp = "ftp://127.0.0.1:" + TestNetServers.ftpPort(ftpServer);
        FtpManager.getInstance(mContext).setHost(mContext, ftp, ftp, "tester", "secret", false);
        System.setProperty("dropbox.standin.root", Files.createTempDirectory("dropbox").toFile().getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DropboxManager.getInstance().checkSession(activity, true);

        // The same steps run for each scheme; the root is passed as the assertion message, so a
        // failure names it.
        for (String root : new String[] { smb, ftp, "dropbox://" }) {
            TFile dir = TFileFactory.newFile(mContext, root + "/keep/inner");
            assertTrue(root, dir.mkdirs());
            TFile file = TFileFactory.newFile(mContext, root + "/keep/inner/a.txt");
            OutputStream out = file.outputStream();
            out.write("a".getBytes());
            out.close();
            // /keep still holds inner/a.txt, so a plain delete must return false and remove
            // nothing.
            assertFalse(root, TFileFactory.newFile(mContext, root + "/keep").delete());
            assertTrue(root, TFileFactory.newFile(mContext, root + "/keep/inner").exists());
            // FileUtils.deleteFile clears the tree first, so here the delete succeeds and returns
            // true.
            assertTrue(root, FileUtils.deleteFile(TFileFactory.newFile(mContext, root + "/keep")));
            assertFalse(root, TFileFactory.newFile(mContext, root + "/keep").exists());
        }
        smbServer.shutdownServer(true);
        ftpServer.stop();
    }

    @Test
    public void refusedLoginSendsOneBroadcastNamingTheHost() throws Exception {
        File smbDir = Files.createTempDirectory("smb").toFile();
        int smbPort = TestNetServers.freePort();
        SMBServer server = TestNetServers.startSmb(smbPort, "share", smbDir, "tester", "secret");
        String smb = "smb://127.0.0.1:" + smbPort + "/share";
        // The first host string has no trailing slash and the second one has; the password is the
        // wrong one.
        SmbManager.getInstance(mContext).setHost(mContext, smb, smb + "/", "tester", "wrong", false);

        // A refused login makes listing return null rather than throw.
        assertNull(TFileFactory.newFile(mContext, smb + "/").listFiles());
        assertFalse(TFileFactory.newFile(mContext, smb + "/a.txt").exists());
        // Two calls failed above, yet only one session-invalid broadcast may be found among
        // everything sent.
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (TBroadcastSender.ACTION_NETSTORE_SESSION_INVALID.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(1, sent.size());
        assertEquals(SmbManager.TYPE, sent.get(0).getIntExtra("type", -1));
        // The path extra is the first host string given to setHost, without the trailing slash.
        assertEquals(smb, sent.get(0).getStringExtra("path"));
        server.shutdownServer(true);
    }
}
