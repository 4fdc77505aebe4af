/*
 * Helpers for the root jobs' tests: they find the root server by its lock file and stop it, run
 * shell commands in this process and fail the test on a nonzero exit, and give a test a private
 * tmpfs or hide su for the length of a callback. Every shell helper goes through sh; tmpfs pairs
 * with umount, and withoutSu undoes its own mount.
 */
package com.galrevik.filemanager.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Window;

import com.galrevik.filemanager.common.ReadManifest;
import com.galrevik.filemanager.core.TRootServerStartup;
import com.galrevik.filemanager.nativeinterface.NativeUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * For the root jobs' tests: the root server's state, shell commands run as this (root) process,
 * a tmpfs mount of the test's own, and su hidden for a while.
 */
public final class RootKit {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The root server holds a lock on this file while it runs. */
    public static boolean serverRunning() {
        // With a rootServerCode of 7 the file is .root_7.tmp in the app's files dir; the server
        // counts as running while some process holds a lock on that file.
        int code = ReadManifest.getInstance().getMetaApplication(app(), "rootServerCode");
        return NativeUtils.checkFileLock(new File(app().getFilesDir(), ".root_" + code + ".tmp").getPath());
    }

    /** Stops a running server as turning root off does. */
    public static void stopServer() {
        if (serverRunning()) {
            TRootServerStartup.killRootServer(app());
            // Waits for the lock to go instead of trusting the kill call; a lock still held after
            // 10 s fails the test.
            waitUntil("server stopped", () -> !serverRunning());
        }
    }

    /** Idles the main looper (and its clock) until cond holds, for at most 10 s. */
    public static void waitUntil(String what, Callable<Boolean> cond) {
        // 500 rounds make the 10 s: each round moves the main looper's clock 20 ms, running what
        // falls due, and sleeps 20 ms for threads off the looper; a condition that throws counts
        // as false.
        for (int i = 0; i < 500; i++) {
            try {
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
            } catch (Exception ignored) {
                // not yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Output is read to its end before waitFor, so a full pipe cannot stall the child; the
     * exit-status AssertionError is an Error, so the catch does not wrap it, while I/O failures
     * come back as RuntimeException.
     */
    public static String sh(String cmd) {
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            assertEquals(cmd + ": " + out, 0, p.waitFor());
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh 1 MB tmpfs, read-write; umount() removes it. */
    public static File tmpfs() throws Exception {
        File dir = Files.createTempDirectory("root7").toFile();
        sh("mount -t tmpfs -o size=1m tmpfs " + dir);
        return dir;
    }

    public static void umount(File dir) {
        // rmdir runs only after a successful umount, and a busy mount fails the test.
        sh("umount " + dir + " && rmdir " + dir);
    }

    /** Runs r while su cannot be run: an empty file without execute bits is mounted over it. */
    public static void withoutSu(Runnable r) throws Exception {
        // Resolves su through PATH and its symlinks to the real file, which the bind mount then
        // covers.
        String su = sh("readlink -f \"$(command -v su)\"");
        File blank = File.createTempFile("nosu", "");
        sh("mount --bind " + blank + " " + su);
        // finally unmounts even when r throws, so su is back for the next test.
        try {
            r.run();
        } finally {
            sh("umount " + su);
            blank.delete();
        }
    }

    /** Chooses an item of the activity's options menu (overflow included) by its title. */
    public static void chooseMenu(Activity activity, String title) {
        // The activity fills a fresh appcompat MenuBuilder through its panel callback, as it does
        // for its options menu; nothing here idles the looper after the selection.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = find(menu, title);
        assertNotNull("menu item " + title, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Depth-first: an item's own title is checked before its submenu, and null comes back when
     * nothing matches.
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (title.equals(String.valueOf(it.getTitle()))) {
                return it;
            }
            MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }
}
