/*
 * Searches a folder tree breadth-first on a background thread for entries whose name contains a
 * key, ignoring case, and hands each hit to a listener on the main thread. The main thread and the
 * walker share mSearchId: start and stop raise it, and the walker and every runnable it posts
 * compare their own copy with it. A replaced or stopped search therefore stops walking, and its
 * queued hits and end are dropped. mResultCount, mListener and mIsSearching are only touched on
 * the main thread. onFinishSearch comes at most once per search, either from stop or from the end
 * the walker posts.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

/**
 * Looks for files and folders whose name holds a key, in a folder and all folders below it. The
 * walk runs on its own thread, one level after the other, so hits near the start folder come
 * first; each hit is reported on the UI thread as soon as it is found, with the running count.
 * Entries the browser does not show (dot files unless the setting shows them, files hidden with
 * HideFileManager) are neither reported nor entered.
 */
public class FileSearcher {
    private static final String TAG = "FileSearcher";

    /** HideFileManager's type of the general file list. */
    private static final int HIDE_TYPE_FILE = 0;

    /**
     * Hears about one search, on the UI thread.
     */
    public interface Listener {
        void onStartSearch();

        /**
         * file was found; searchNum counts the hits so far, this one included.
         */
        void onNotifySearchResult(BaseFile file, int searchNum);

        /**
         * The search walked everything, or was stopped. searchResultCount is the number of hits
         * reported.
         */
        void onFinishSearch(int searchResultCount);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Raised by each start and stop, so a walk and its posted hits know they are outdated. */
    private volatile int mSearchId = 0;
    /**
     * True from start until finish; stop reads it so that stopping twice, or with no search
     * running, calls onFinishSearch only once.
     */
    private boolean mIsSearching = false;
    /**
     * Raised only when a hit is delivered on the main thread, so onFinishSearch gets the number
     * the listener actually saw.
     */
    private int mResultCount = 0;
    private Listener mListener;

    public FileSearcher(Context context) {
        // Keeps the application context when there is one, so the walker thread holds on to no
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Stops any search that runs, then searches root for names that hold key, ignoring case. Call
     * on the UI thread; onStartSearch comes before this returns.
     */
    public void start(final TFile root, final String key, Listener listener) {
        // Stopping first gives the old listener its onFinishSearch before the new onStartSearch,
        // and makes the old walker's id outdated.
        stop();
        // Example: the first start raises the id from 0 to 1 in stop and then to 2 here. A second
        // start raises it to 3 and then to 4, so the first walker, holding 2, returns at its next
        // check.
        final int searchId = ++mSearchId;
        mListener = listener;
        mResultCount = 0;
        mIsSearching = true;
        if (mListener != null) {
            mListener.onStartSearch();
        }

        // The key is lower-cased once here, and walk lower-cases each name with the same default
        // locale, so the match ignores case.
        final String lowerKey = key.toLowerCase(Locale.getDefault());
        // The setting is read once on the calling thread; changing it mid-search only affects the
        // next start.
        final boolean showDotFiles = SpConfig.isShowHideFile(mContext);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    walk(searchId, root, lowerKey, showDotFiles);
                } catch (RuntimeException e) {
                    // A storage that fails in the middle ends the search with what was found.
                    Log.w(TAG, "search failed under " + root.getPath(), e);
                }
                // Posted after all of this walker's hits, and the handler runs posts in order, so
                // onFinishSearch follows the last onNotifySearchResult.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stopped or replaced search was already finished by stop, so only the
                        // current one is finished here.
                        if (searchId == mSearchId) {
                            finish();
                        }
                    }
                });
            }
        }, TAG);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Stops the search that runs, if any; its listener gets onFinishSearch with the hits so far
     * before this returns. Call on the UI thread.
     */
    public void stop() {
        mSearchId++;
        if (mIsSearching) {
            finish();
        }
    }

    private void finish() {
        mIsSearching = false;
        Listener listener = mListener;
        mListener = null;
        if (listener != null) {
            listener.onFinishSearch(mResultCount);
        }
    }

    private void walk(int searchId, TFile root, String lowerKey, boolean showDotFiles) {
        HideFileManager hideManager = new HideFileManager();
        // Folders already walked, so a link back up the tree is not walked again.
        Set<String> visited = new HashSet<String>();
        // Used as a FIFO queue: removeFirst takes the oldest folder, so every folder of one level
        // is listed before any folder below it.
        LinkedList<TFile> folders = new LinkedList<TFile>();
        folders.add(root);
        // The root is marked too, so a link under it that points back to the root is not entered.
        visited.add(identity(root));

        while (!folders.isEmpty()) {
            // The id is checked before each folder and again before each child, so a stop takes
            // effect after at most one entry.
            if (searchId != mSearchId) {
                return;
            }
            TFile folder = folders.removeFirst();
            TFile[] children = folder.listFiles();
            // Null when the folder cannot be listed (unreadable or gone); that branch is skipped
            // and the walk goes on.
            if (children == null) {
                continue;
            }
            for (TFile child : children) {
                if (searchId != mSearchId) {
                    return;
                }
                String name = child.getName();
                if (!showDotFiles && name.startsWith(".")) {
                    continue;
                }
                // Skipped entries are neither matched nor queued, so nothing below a hidden folder
                // is searched.
                if (hideManager.isHide(mContext, child.getPath(), HIDE_TYPE_FILE)) {
                    continue;
                }
                boolean isDirectory = child.isDirectory();
                if (name.toLowerCase(Locale.getDefault()).contains(lowerKey)) {
                    // A folder whose name matches is reported and is still entered below.
                    postResult(searchId, new BaseFile(child));
                }
                // visited.add returns false for a folder whose identity was already seen, so each
                // real folder is queued once even when links reach it twice.
                if (isDirectory && visited.add(identity(child))) {
                    folders.add(child);
                }
            }
        }
    }

    /**
     * Counting happens at delivery on the main thread, so a hit dropped because its search is
     * outdated is never counted.
     */
    private void postResult(final int searchId, final BaseFile file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchId != mSearchId) {
                    return;
                }
                mResultCount++;
                if (mListener != null) {
                    mListener.onNotifySearchResult(file, mResultCount);
                }
            }
        });
    }

    /**
     * The canonical path of a local folder, so that two paths of one folder match; the path
     * itself elsewhere.
     */
    private static String identity(TFile folder) {
        String path = folder.getPath();
        if (FileUtils.isLocalPath(path)) {
            try {
                // getCanonicalPath resolves links and "..", so a folder reached through a link
                // gives the same key as its real path.
                return new File(path).getCanonicalPath();
            } catch (IOException e) {
                return path;
            }
        }
        return path;
    }
}
