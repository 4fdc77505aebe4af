/*
 * Checks TCalcFolderSize's background totals of bytes and file counts for a folder tree, a mixed
 * list that includes a missing path, and a missing folder. Reports are delivered through the main
 * looper, so the tests idle it until the last report matches. A calculator stopped before it
 * starts must not report at all.
 */
package com.galrevik.filemanager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The live size and file count of the detail and delete dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TCalcFolderSizeTest {
    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDir = new File(Environment.getExternalStorageDirectory(), "calc");
        // Creates the nested folders so that files can be written at each depth.
        assertTrue(new File(mDir, "a/b/c").mkdirs());
    }

    /**
     * Writes size zero bytes; only the length matters for the totals.
     */
    private void file(String name, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(mDir, name));
        out.write(new byte[size]);
        out.close();
    }

    /**
     * Keeps the latest report. -1 means no report has come yet, and isStop never asks the count to
     * halt.
     */
    private static class Result implements TCalcFolderSize.OnProgressListener {
        long size = -1;
        int count = -1;
        int reports = 0;

        @Override
        public void onProgress(long size, int count) {
            this.size = size;
            this.count = count;
            reports++;
        }

        @Override
        public boolean isStop() {
            return false;
        }
    }

    /** Runs the main looper until the count's final report came. */
    private static void waitFor(Result result, long size, int count) throws InterruptedException {
        // Sleeps, then idles the looper, for up to 500 rounds. It does not fail by itself; the
        // callers' asserts do.
        for (int i = 0; i < 500 && !(result.size == size && result.count == count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void countsFolderAndList() throws Exception {
        file("x.txt", 10);
        file("a/y.txt", 200);
        file("a/b/c/z.txt", 3000);

        Result folder = new Result();
        new TCalcFolderSize().asynCalc(TFileFactory.newFile(mContext, mDir.getPath()), folder);
        // 10 + 200 + 3000 = 3210 bytes in 3 files; the folders a, b and c are not counted as
        // files.
        waitFor(folder, 3210, 3);
        assertEquals(3210, folder.size);
        assertEquals(3, folder.count);

        Result list = new Result();
        List<TFile> files = new ArrayList<TFile>();
        files.add(TFileFactory.newFile(mContext, new File(mDir, "x.txt").getPath()));
        files.add(TFileFactory.newFile(mContext, new File(mDir, "a/b").getPath()));
        // "gone" does not exist and adds nothing. x.txt gives 10 and a/b gives 3000 through
        // c/z.txt, for 3010 bytes in 2 files.
        files.add(TFileFactory.newFile(mContext, new File(mDir, "gone").getPath()));
        new TCalcFolderSize().asynCalc(files, list);
        waitFor(list, 3010, 2);
        assertEquals(3010, list.size);
        assertEquals(2, list.count);

        Result empty = new Result();
        new TCalcFolderSize().asynCalc(TFileFactory.newFile(mContext, new File(mDir, "a/b/c/none").getPath()), empty);
        // A missing folder must still report, with a size of 0 and a count of 0.
        waitFor(empty, 0, 0);
        assertEquals(0, empty.count);
    }

    @Test
    public void stoppedCountReportsNothing() throws Exception {
        file("x.txt", 10);
        Result result = new Result();
        TCalcFolderSize calc = new TCalcFolderSize();
        // Stopping before asynCalc must keep every report back. The sleep and idle give any posted
        // report a chance to arrive before the count is checked.
        calc.onStop();
        calc.asynCalc(TFileFactory.newFile(mContext, mDir.getPath()), result);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result.reports);
    }
}
