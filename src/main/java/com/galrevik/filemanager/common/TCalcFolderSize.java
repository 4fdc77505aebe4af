/*
 * Counts on a new low-priority thread per asynCalc call, walking a depth-first stack of files and
 * folders. Running totals are posted to a main-thread handler at most once per REPORT_INTERVAL_MS,
 * and once more at the end. Two stop sources are checked together: onStop's shared flag, which
 * ends every count of this object, and the listener's own isStop. The stop is checked on the
 * worker before each entry and on both threads around each report, so a report already posted is
 * dropped when the stop comes before it runs. Folders are remembered by canonical path so a link
 * back up is walked once.
 */
package com.galrevik.filemanager.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds up the size and the number of files of files and folders (with all they hold) on a
 * worker thread, and reports the running totals on the UI thread while it counts, then the
 * final totals once.
 */
public class TCalcFolderSize {

    private static final String TAG = "TCalcFolderSize";

    /** Shortest time between two progress reports */
    private static final long REPORT_INTERVAL_MS = 200;

    public interface OnProgressListener {
        /**
         * Running totals, on the UI thread.
         *
         * @param size bytes of the files counted so far
         * @param count files counted so far (folders are not counted)
         */
        void onProgress(long size, int count);

        /**
         * Asked on the worker thread between files and on the UI thread before each report;
         * true ends the count and the reports.
         */
        boolean isStop();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the caller's thread and read on the worker and the main
     * thread. It is never cleared, so counts started after onStop end at once with no report.
     */
    private volatile boolean mStopped = false;

    public void asynCalc(TFile file, OnProgressListener listener) {
        List<TFile> files = new ArrayList<TFile>(1);
        files.add(file);
        asynCalc(files, listener);
    }

    /**
     * Starts counting; the list is copied, so the caller may change it afterwards.
     */
    public void asynCalc(List<TFile> files, final OnProgressListener listener) {
        if (listener == null) {
            // Checked on the caller's thread, before any thread is started.
            throw new NullPointerException("listener cannot be null");
        }
        final List<TFile> fFiles = new ArrayList<TFile>();
        if (files != null) {
            for (TFile file : files) {
                // Null entries are dropped here, so the worker never meets one in the start list.
                if (file != null) {
                    fFiles.add(file);
                }
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                calc(fFiles, listener);
            }
        }, TAG);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Ends every count this object runs; no report comes after this call.
     */
    public void onStop() {
        mStopped = true;
    }

    private boolean isStopped(OnProgressListener listener) {
        return mStopped || listener.isStop();
    }

    private void calc(List<TFile> files, OnProgressListener listener) {
        long size = 0;
        int count = 0;
        // Starts the interval clock, so the first running report comes no sooner than
        // REPORT_INTERVAL_MS after the count begins.
        long lastReport = SystemClock.uptimeMillis();
        // Folders already walked, by real path, so a link back to a parent is not walked again.
        Set<String> visited = new HashSet<String>();
        Deque<TFile> stack = new ArrayDeque<TFile>();
        try {
            // What a folder lists exists; only the given files are checked.
            for (int i = files.size() - 1; i >= 0; i--) {
                // Pushed from the end of the list, so files.get(0) ends on top of the stack and is
                // walked first.
                if (files.get(i).exists()) {
                    stack.push(files.get(i));
                }
            }
            while (!stack.isEmpty()) {
                if (isStopped(listener)) {
                    return;
                }
                TFile file = stack.pop();
                if (file.isDirectory()) {
                    // A folder seen before is skipped with all it holds. Only folders are
                    // recorded; a file is counted each time it is reached.
                    if (!markVisited(visited, file.getPath())) {
                        continue;
                    }
                    TFile[] children = file.listFiles();
                    if (children != null) {
                        for (TFile child : children) {
                            if (child != null) {
                                // Children are pushed in listing order, so the last one listed is
                                // taken next; the order never changes the totals.
                                stack.push(child);
                            }
                        }
                    }
                } else {
                    size += file.length();
                    count++;
                }

                long now = SystemClock.uptimeMillis();
                // Example: a count that takes 150 ms sends no running report, only the final one;
                // a long count sends about five per second.
                if (now - lastReport >= REPORT_INTERVAL_MS) {
                    lastReport = now;
                    report(listener, size, count);
                }
            }
        } catch (RuntimeException e) {
            // A storage that went away mid-way: the totals so far are still reported.
            Log.w(TAG, "count stopped", e);
        }
        // Sent after an exception as well, with the totals so far; it passes the same stop check,
        // so a stopped count ends with no report at all.
        report(listener, size, count);
    }

    /**
     * @return false when the folder was walked before
     */
    private static boolean markVisited(Set<String> visited, String path) {
        // Local paths are canonicalized so a folder and a link to it share one key; other paths,
        // and paths that fail to resolve, are used as they are.
        String key = path;
        if (FileUtils.isLocalPath(path)) {
            try {
                key = new File(path).getCanonicalPath();
            } catch (IOException e) {
                key = path;
            }
        }
        return visited.add(key);
    }

    private void report(final OnProgressListener listener, final long size, final int count) {
        // Checked on the worker so that nothing is posted after a stop, and again in the runnable,
        // because a stop may come while the post waits in the queue.
        if (isStopped(listener)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStopped(listener)) {
                    listener.onProgress(size, count);
                }
            }
        });
    }
}
