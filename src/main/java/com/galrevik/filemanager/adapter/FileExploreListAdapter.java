/*
 * Each load starts on the UI thread in notifyPathChange, which reads every setting it needs and
 * hands them to a background task. The task gets the raw entries from readDirectory, filters them
 * in toEntries, sorts them and puts the ".." row first. onPostExecute then swaps in the new rows.
 * mLoadId ties loads, searches and stop together: each one raises it, and a finished load shows
 * only if nothing began after it. Search fills the same rows list, data, through the FileSearcher
 * listener.
 */
package com.galrevik.filemanager.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DirectoryCache;
import com.galrevik.filemanager.common.FileSearcher;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.FileSortHelper;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The browser's list: the entries of one directory, read off the UI thread, sorted by the sort
 * method kept in the settings, with a ".." row on top for the parent directory. Entries the user
 * hid (dot files unless the setting shows them, files hidden with HideFileManager) are left out.
 * Listings of local directories are kept in the shared DirectoryCache.
 *
 * It also searches below the current directory by name (startSearch); the hits then replace the
 * list one by one as they are found.
 */
public class FileExploreListAdapter extends FileBaseAdapter {
    private static final String TAG = FileExploreListAdapter.class.getSimpleName();

    /** The path of the row that stands for the parent directory. */
    private static final String PARENT_PATH = "..";

    /** HideFileManager's type of the general file list. */
    private static final int HIDE_TYPE_FILE = 0;

    /**
     * Null until setPath; while it is null, loads and searches do nothing.
     */
    private TFile mCurrentPath;

    /** Raised by every load, search and stop, so an older load knows its result is outdated. */
    private int mLoadId = 0;

    private final FileSearcher mFileSearcher;
    /**
     * The owner's search listener; each FileSearcher call is passed on to it after the rows are
     * updated.
     */
    private FileSearcher.Listener mFileSearcherListener;

    /**
     * @param data
     *            the rows to start with; null for none until the first load
     */
    public FileExploreListAdapter(Context context, Listener listener, List<ItemData> data) {
        super(context, listener, data);
        mFileSearcher = new FileSearcher(context);
    }

    @Override
    public IFileExploreListAdapter setPath(TFile path) {
        // Only stores the path; a running load keeps its own copy of the old one until
        // notifyPathChange supersedes it.
        mCurrentPath = path;
        return this;
    }

    @Override
    public TFile getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * Stops a running search or load, then reads the current directory again. The listener hears
     * onLoadStart now and onLoadFinish when the new rows are shown.
     */
    @Override
    public void notifyPathChange(final boolean noUseCache) {
        if (mCurrentPath == null) {
            return;
        }
        // startSearch's listener appends hits to data, which this load is about to replace, so the
        // search is ended first.
        mFileSearcher.stop();
        final int loadId = ++mLoadId;
        // Copied so the task reads and reports this directory even if setPath changes meanwhile.
        final TFile dir = mCurrentPath;
        final boolean isLocal = FileUtils.isLocalPath(dir.getPath());

        if (listener != null) {
            listener.onLoadStart(!isLocal);
        }

        // Settings are read here on the UI thread and frozen for the task; the saved sort method
        // is an index into SortType.
        final SortMethod sortMethod = new SortMethod(SortType.values()[SpConfig.getSortMethod(mContext)],
                SpConfig.getSortOrder(mContext));
        final boolean isCacheOn = isLocal && !SpConfig.isCloseCache(mContext);
        // noUseCache only skips reading the cache. With the cache on, the fresh listing is still
        // stored, so a forced reload also refreshes it.
        final boolean useCache = isCacheOn && !noUseCache;
        final boolean showDotFiles = SpConfig.isShowHideFile(mContext);
        // Copied so a change to folderOnly during the load applies from the next load.
        final boolean onlyFolders = folderOnly;

        // The thread pool lets loads overlap; mLoadId, not the order they end in, decides which
        // result is shown.
        new AsyncTask<Void, Void, LoadResult>() {

            @Override
            protected LoadResult doInBackground(Void... params) {
                LoadResult result = new LoadResult();
                try {
                    List<TFile> files = readDirectory(dir, isLocal, useCache, isCacheOn);
                    if (files != null) {
                        result.subFiles = toEntries(files, showDotFiles, onlyFolders);
                        for (BaseFile file : result.subFiles) {
                            result.items.add(new ItemData(file));
                        }
                        // The comparator sorts rows, not files, which is why subFiles has to be
                        // rebuilt from the rows below.
                        Collections.sort(result.items, new FileSortHelper(mContext, sortMethod).getComparator());
                        // The entries in the order shown.
                        result.subFiles.clear();
                        for (ItemData item : result.items) {
                            result.subFiles.add(item.file);
                        }
                    }
                    String parent = dir.getParent();
                    if (parent != null) {
                        // Added after sorting and at index 0, so ".." always stays first; a
                        // directory whose getParent is null gets no such row.
                        result.items.add(0, new ParentItemData(
                                new ParentFile(TFileFactory.newFile(mContext, parent))));
                    }
                } catch (RuntimeException e) {
                    // A storage that fails while listing shows as a folder that cannot be read.
                    Log.w(TAG, "cannot list " + dir.getPath(), e);
                    result.subFiles = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // For example, a slow load takes id 5 and a second call runs with id 6; when load
                // 5 finishes it sees mLoadId 6 and drops its rows.
                if (loadId != mLoadId) {
                    return;
                }
                // The rows are shown even when the owner cannot take events; only the onLoadFinish
                // call is skipped.
                data = result.items;
                notifyDataSetChanged();
                if (listener != null && listener.canHandleEvent()) {
                    listener.onLoadFinish(dir.getPath(), result.subFiles, false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The entries of dir, from the cache when allowed and it holds a listing of dir as it is
     * now; null when dir cannot be read. Runs off the UI thread.
     */
    private List<TFile> readDirectory(TFile dir, boolean isLocal, boolean useCache, boolean isCacheOn) {
        String path = dir.getPath();
        DirectoryCache cache = CacheManager.getInstance().getDirectorCache();
        // The directory's modification time tells the cache whether its stored listing is current.
        // Remote directories use 0 but are never cached, since isCacheOn needs a local path.
        long dirModified = isLocal ? new File(path).lastModified() : 0;

        if (useCache) {
            List<TFile> cached = cache.get(path, dirModified);
            if (cached != null) {
                Log.v(TAG, "listing from cache: " + path);
                return cached;
            }
        }

        TFile[] children = dir.listFiles();
        if (children == null) {
            // A null from listFiles means the directory is unreadable; it is not cached, so the
            // next load tries again.
            return null;
        }
        // A fixed-size list over the array; the same list goes to the cache and to toEntries.
        List<TFile> files = Arrays.asList(children);
        if (isCacheOn) {
            cache.put(path, dirModified, files);
        }
        return files;
    }

    /**
     * The entries the browser shows. Runs off the UI thread.
     */
    private List<BaseFile> toEntries(List<TFile> files, boolean showDotFiles, boolean onlyFolders) {
        HideFileManager hideManager = new HideFileManager();
        List<BaseFile> entries = new ArrayList<BaseFile>(files.size());
        for (TFile file : files) {
            // The cheap name check runs first, so dot files never reach the HideFileManager
            // lookup.
            if (!showDotFiles && file.getName().startsWith(".")) {
                continue;
            }
            if (hideManager.isHide(mContext, file.getPath(), HIDE_TYPE_FILE)) {
                continue;
            }
            BaseFile entry = new BaseFile(file);
            if (onlyFolders && !entry.isDirectory()) {
                continue;
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Stops what the list is doing: a running search ends (its listener hears onFinishSearch) and
     * the result of a running load is dropped.
     */
    public void stop() {
        // Raising the id is enough to drop a running load, since its onPostExecute will see a
        // newer id.
        mLoadId++;
        mFileSearcher.stop();
    }

    public void setFileSearcherListener(FileSearcher.Listener listener) {
        mFileSearcherListener = listener;
    }

    /**
     * Searches the current directory and everything below it for names that hold key. The list
     * empties at once and gets each hit as it is found.
     */
    public void startSearch(String key) {
        // An empty or null key, or no directory yet, leaves the list as it is.
        if (mCurrentPath == null || key == null || key.length() == 0) {
            return;
        }
        // A running load is dropped so its rows cannot overwrite the hits.
        mLoadId++;
        // A new empty list for the hits, so the list is blank before the first hit arrives.
        data = new ArrayList<ItemData>();
        notifyDataSetChanged();

        mFileSearcher.start(mCurrentPath, key, new FileSearcher.Listener() {

            @Override
            public void onStartSearch() {
                if (mFileSearcherListener != null) {
                    mFileSearcherListener.onStartSearch();
                }
            }

            @Override
            public void onNotifySearchResult(BaseFile file, int searchNum) {
                // Each hit is shown at once; the owner's listener hears about it only afterwards.
                data.add(new ItemData(file));
                notifyDataSetChanged();
                if (mFileSearcherListener != null) {
                    mFileSearcherListener.onNotifySearchResult(file, searchNum);
                }
            }

            @Override
            public void onFinishSearch(int searchResultCount) {
                if (mFileSearcherListener != null) {
                    mFileSearcherListener.onFinishSearch(searchResultCount);
                }
            }
        });
    }

    public void stopSearch() {
        // Unlike stop, this leaves mLoadId alone, so a running load still replaces the list when
        // it ends.
        mFileSearcher.stop();
    }

    /**
     * The ".." row opens the parent on every tap and has no check box: it is never selected.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = super.getView(pos, convertView, parent);
        Object item = getItem(pos);
        if (item instanceof ParentItemData) {
            final BaseFile file = ((ItemData) item).file;
            View checkBox = view.findViewById(R.id.checkbox);
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
            // Replaces any click listener super.getView set, so a tap opens the parent even while
            // other rows are selected.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(file);
                    }
                }
            });
            // With no long-click listener and long clicks turned off, a long press cannot check
            // this row.
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
        }
        return view;
    }

    /**
     * Checks every entry except "..".
     */
    @Override
    public boolean setAllSelected() {
        if (data == null) {
            return false;
        }
        boolean isSetSuccess = false;
        for (ItemData itemData : data) {
            // The result stays false when nothing changes, e.g. every entry is already checked or
            // the list holds only "..".
            if (!(itemData instanceof ParentItemData) && !itemData.file.isChecked()) {
                itemData.file.setChecked(true);
                isSetSuccess = true;
            }
        }
        return isSetSuccess;
    }

    private static final class LoadResult {
        /**
         * Empty by default, so when listFiles gives null the list shows only the ".." row, if
         * there is a parent.
         */
        final List<ItemData> items = new ArrayList<ItemData>();
        /** Null when the directory could not be read. */
        List<BaseFile> subFiles;
    }

    /**
     * The ".." entry: its path reads "..", and getFile gives the parent directory.
     */
    private static final class ParentFile extends BaseFile {
        private static final long serialVersionUID = 3196357011862153811L;

        ParentFile(TFile parent) {
            super(parent);
            // Set after super(parent), so the row shows and reports ".." while the wrapped file
            // stays the parent.
            mPath = PARENT_PATH;
            mFileName = PARENT_PATH;
            mIsDirectory = true;
        }
    }

    /**
     * The ".." row sorts above folders and files in every order.
     */
    private final class ParentItemData extends ItemData {
        ParentItemData(BaseFile file) {
            super(file);
        }

        @Override
        public int getType(Context context) {
            return 2;
        }
    }
}
