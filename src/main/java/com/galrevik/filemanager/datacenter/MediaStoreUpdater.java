/*
 * Brings the platform media database in line with the file system for a set of paths, and refuses
 * to run on the main thread. FileUpdateHandler sorts the local input paths into ones that still
 * exist and ones that are gone. Rows for the gone paths are deleted through one raw where clause.
 * The existing paths are then handed to the media scanner, which recurses into folders but stops
 * at any folder holding a .nomedia file. In blocking mode a SignalLocker gets a positive count
 * posted per batch of scan requests and -1 per completion, and update calls setCompleted() and
 * lock() on it once every request has been issued; in async mode the locker stays null and scan
 * callbacks only log.
 */
package com.galrevik.filemanager.datacenter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.common.SignalLocker;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreUpdater {
    /**
     * Passed to every blocking-mode SignalLocker as its second constructor argument.
     */
    private static final long WAIT_TIMEOUT = 3000;
    /**
     * Volume used for the delete as well as the _id and _data lookups on the Files table.
     */
    private static final String VOLUME_NAME = "external";
    private static final String TAG = "MediaStoreUpdater";

    /**
     * One listener is shared by every scan request this object makes; it reports back only through
     * mLocker.
     */
    private final ScanCompletedListener mScanCompletedListener = new ScanCompletedListener();
    /**
     * Replaced on each realUpdate: a fresh locker in blocking mode, null in async mode.
     */
    private SignalLocker mLocker = null;
    /**
     * Set only by the constructor; true means scans are requested with no counting at all.
     */
    private boolean mAsyncMode = false;

    public MediaStoreUpdater() {
    }

    public MediaStoreUpdater(boolean asyncMethod) {
        mAsyncMode = asyncMethod;
    }

    /**
     * Synchronized because mLocker is one instance field shared by the running call and the scan
     * listener, so a second caller would replace it mid-count. The caller's thread runs the
     * MediaStore queries, the delete and, in blocking mode, lock(). A null or empty array does
     * nothing.
     */
    public synchronized void update(Context context, String paths[], boolean noFolders) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("this method cannot be run in main thread.");
        }

        if (paths != null && paths.length != 0) {
            FileUpdateHandler fuh = new FileUpdateHandler(context, paths, noFolders);
            realUpdate(context, fuh);
        }
    }

    /**
     * Same flow as the path-array form, but the entries carry a MediaStore id, so a missing file
     * with an id > 0 is removed by id without a path lookup. A null or empty list does nothing.
     */
    public synchronized void update(Context context, List<BaseFile> fileList, boolean noFolders) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("this method cannot be run in main thread.");
        }

        if (fileList != null && fileList.size() != 0) {
            FileUpdateHandler fuh = new FileUpdateHandler(context, fileList, noFolders);
            realUpdate(context, fuh);
        }

    }

    /**
     * Deletes rows for missing paths first, then requests scans for the existing ones.
     * getRemoveWhereArgs returns "" when there is nothing to remove, and removeStore skips that.
     */
    private void realUpdate(Context context, FileUpdateHandler fuh) {
        if (fuh.getRemoveWhereArgs() != null) {
            removeStore(context, fuh.getRemoveWhereArgs());
        }

        if (fuh.getExistsFiles() != null) {
            String strPashList[] = fuh.getExistsFiles();
            // A new locker is made for each call with an initial count of 0; each batch posted in
            // updateMediaStore raises it by the batch size.
            mLocker = mAsyncMode ? null : new SignalLocker(0, WAIT_TIMEOUT);
            for (String strPath : strPashList) {
                updateMediaStore(context, strPath);
            }

            // setCompleted() is reached only after the loop, so lock() comes after every positive
            // post; some completions may already have arrived by then.
            if (mLocker != null && !mAsyncMode) {
                mLocker.setCompleted();
                mLocker.lock();
            }
        }
    }

    /**
     * The values are already inlined and quoted in the clause, so no selection args are passed.
     */
    private void removeStore(Context context, String strWhereArgs) {
        if (strWhereArgs != null && !strWhereArgs.equals("")) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);
            cr.delete(uri, strWhereArgs, null);
        }
    }

    /**
     * Walks one path depth first. A file is scanned unless its folder has a .nomedia file. A
     * folder's direct files go out in one scanFile call, then each subfolder is visited the same
     * way; the folder itself is never put in a request. Example: folder A holding x.jpg, y.mp3 and
     * a folder B with z.png gives the request [A/x.jpg, A/y.mp3], then [A/B/z.png]; a .nomedia in
     * B drops only the second.
     */
    private void updateMediaStore(Context context, String strPath) {
        List<String> fileList = new ArrayList<String>();
        List<String> folderList = new ArrayList<String>();
        File file = new File(strPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                // A .nomedia file here cuts off the whole subtree, because the recursion only
                // starts below this check.
                File fNoMedia = new File(file.getPath() + File.separator + ".nomedia");
                if (fNoMedia.exists()) {
                    return;
                }

                File[] subFiles = file.listFiles();
                // listFiles returns null when the folder cannot be listed, and then nothing under
                // it is scanned.
                if (subFiles == null) {
                    return;
                }

                for (File subFile : subFiles) {
                    if (subFile.isDirectory()) {
                        folderList.add(subFile.getPath());
                    } else {
                        fileList.add(subFile.getPath());
                    }
                }
            } else {
                // A single file follows its parent folder's .nomedia.
                File fNoMedia = new File(file.getParent() + File.separator + ".nomedia");
                if (fNoMedia.exists()) {
                    return;
                }

                fileList.add(file.getPath());
            }

            // An empty folder, or one holding only subfolders, makes no request and posts nothing.
            if (fileList.size() > 0) {
                String[] strFilePaths = new String[fileList.size()];
                fileList.toArray(strFilePaths);

                // One count per path, posted before the request is made: the listener hears once
                // per scanned path.
                if (mLocker != null && !mAsyncMode) {
                    mLocker.post(strFilePaths.length);
                }

                Log.d(TAG, "Reqest scan:" + Arrays.toString(strFilePaths));

                MediaScannerConnection.scanFile(context, strFilePaths, null, mScanCompletedListener);
            }

            // Subfolders are visited only after this folder's batch has been requested and
            // counted.
            for (String folderPath : folderList) {
                updateMediaStore(context, folderPath);
            }
        }

    }

    /**
     * Classifies the input paths at construction. Local paths that exist go to mExistsPathList.
     * Missing ones become removal targets, either as ids in mFileIdListToRemove or as paths
     * grouped by parent folder in mPathMapToRemove. Non-local paths are dropped. Construction runs
     * MediaStore queries on the caller's thread.
     */
    private static class FileUpdateHandler {
        private Context mContext = null;
        /**
         * Maps a parent folder path to the missing paths under it; it is filled only in noFolders
         * mode.
         */
        private Map<String, List<String>> mPathMapToRemove;
        /**
         * Row ids to delete; in normal mode it also holds every descendant id found by parent
         * lookups. Duplicates are harmless in the IN list.
         */
        private List<Long> mFileIdListToRemove;
        private List<String> mExistsPathList;
        /**
         * When true, removals are matched by _data under their parent folder and child rows are
         * not collected.
         */
        private boolean mNoFolders = false;

        public FileUpdateHandler(Context context, List<BaseFile> baseFileList, boolean noFolders) {
            mPathMapToRemove = new HashMap<String, List<String>>();
            mFileIdListToRemove = new ArrayList<Long>();
            mExistsPathList = new ArrayList<String>();
            mContext = context;
            mNoFolders = noFolders;

            List<BaseFile> tmpList = new ArrayList<BaseFile>();
            for (BaseFile baseFile : baseFileList) {
                if (FileUtils.isLocalPath(baseFile.getPath())) {
                    File file = new File(baseFile.getPath());
                    if (file.exists()) {
                        mExistsPathList.add(baseFile.getPath());
                    } else {
                        long lId = baseFile.getId();
                        // An id > 0 is taken as the file's own MediaStore row; without one, the
                        // entry must first go through MediaStorePathConvert.
                        if (lId > 0) {
                            addToRemoveFile(lId);
                        } else {
                            tmpList.add(baseFile);
                        }
                    }
                }
            }

            // Called even when tmpList is empty; each returned entry is queued for removal by its
            // path.
            List<BaseFile> baseFileToRemove = MediaStorePathConvert.getInstance(mContext).convert(tmpList);
            for (BaseFile removeFile : baseFileToRemove) {
                addToRemoveFile(removeFile.getPath());
            }
        }

        public FileUpdateHandler(Context context, String strPaths[], boolean noFolders) {
            mPathMapToRemove = new HashMap<String, List<String>>();
            mFileIdListToRemove = new ArrayList<Long>();
            mExistsPathList = new ArrayList<String>();
            mContext = context;
            mNoFolders = noFolders;

            List<String> tmpList = new ArrayList<String>();
            for (String strFilePath : strPaths) {
                if (FileUtils.isLocalPath(strFilePath)) {
                    File file = new File(strFilePath);
                    if (file.exists()) {
                        try {
                            // Stored in canonical form; a path that throws here is dropped, so it
                            // is neither scanned nor removed.
                            mExistsPathList.add(file.getCanonicalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tmpList.add(strFilePath);
                    }
                }
            }

            if (tmpList.size() > 0) {
                String[] strOriginalRemoveFile = new String[tmpList.size()];
                tmpList.toArray(strOriginalRemoveFile);
                String[] convertedRemoveFiles = MediaStorePathConvert.getInstance(mContext).convert(strOriginalRemoveFile);
                for (String removeFile : convertedRemoveFiles) {
                    addToRemoveFile(removeFile);
                }
            }
        }

        public String[] getExistsFiles() {
            String[] ret = new String[mExistsPathList.size()];
            mExistsPathList.toArray(ret);
            return ret;
        }

        /**
         * Builds one SQL where clause from both removal sets. Example: ids 4 and 9, plus
         * /s/a/x.jpg and /s/a/it's.png under /s/a whose row id is 7, give (_id IN (4,9)) OR
         * ((parent=7 AND _data IN ('/s/a/x.jpg','/s/a/it''s.png'))). Returns "" when both sets are
         * empty, never null.
         */
        public String getRemoveWhereArgs() {
            StringBuffer sb = new StringBuffer();

            StringBuffer sbIdListBuffer = new StringBuffer();
            StringBuffer sbPathListBuffer = new StringBuffer();

            int nIdListSize = mFileIdListToRemove.size();
            for (int i = 0; i < nIdListSize; i++) {
                sbIdListBuffer.append(i > 0 ? "," : "(_id IN (");
                sbIdListBuffer.append(mFileIdListToRemove.get(i));
            }

            if (sbIdListBuffer.length() > 0) {
                sbIdListBuffer.append("))");
            }

            Set<String> strPathMapKeys = mPathMapToRemove.keySet();
            boolean firstFlag = true;
            for (String key : strPathMapKeys) {
                // Each parent key costs one MediaStore query. A parent with no row (0) drops the
                // parent test, so its paths match by _data alone.
                long lId = getIdWithPath(key);
                sbPathListBuffer.append(firstFlag ? "(" : " OR ");
                firstFlag = false;

                String strIdPart = "";
                if (lId > 0) {
                    strIdPart = "parent=" + lId + " AND ";
                }
                sbPathListBuffer.append("(" + strIdPart + "_data IN (");

                List<String> pathList = mPathMapToRemove.get(key);
                int nPathListSize = pathList.size();
                for (int i = 0; i < nPathListSize; i++) {
                    sbPathListBuffer.append(i > 0 ? "," : "");
                    // Single quotes are doubled so that each path stays one SQL string literal.
                    sbPathListBuffer.append("'" + pathList.get(i).replace("'", "''") + "'");
                }
                sbPathListBuffer.append("))");
            }

            if (sbPathListBuffer.length() > 0) {
                sbPathListBuffer.append(")");
            }

            sb.append(sbIdListBuffer);
            // OR joins the two parts only when both are non-empty.
            sb.append((sb.length() > 0 && sbPathListBuffer.length() > 0) ? " OR " : "");
            sb.append(sbPathListBuffer);

            return sb.toString();
        }

        /**
         * The id is added first. Then, unless in noFolders mode, every row whose parent column
         * equals lId is added recursively, so removing a folder row also removes all rows under it
         * at any depth.
         */
        private void addToRemoveFile(long lId) {
            mFileIdListToRemove.add(lId);

            if (mNoFolders) {
                return;
            }

            String[] strColumns = {MediaStore.Audio.Media._ID};
            String strWhereArgs = MediaStore.Files.FileColumns.PARENT + "=" + lId;

            ContentResolver cr = mContext.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);

            Cursor cursor = cr.query(uri, strColumns, strWhereArgs, null, null);
            if (CursorUtil.moveToFirst(cursor)) {
                do {
                    long itemId = cursor.getLong(0);
                    addToRemoveFile(itemId);
                } while (cursor.moveToNext());
            }
            CursorUtil.close(cursor);
        }

        /**
         * In noFolders mode the path is grouped under its parent, and the lookup waits for
         * getRemoveWhereArgs. Otherwise the path is resolved to its row now and removed by id
         * together with its descendants; a path with no row is ignored.
         */
        private void addToRemoveFile(String strPath) {
            if (mNoFolders) {
                File file = new File(strPath);
                String strParent = file.getParent();
                if (mPathMapToRemove.get(strParent) == null) {
                    mPathMapToRemove.put(strParent, new ArrayList<String>());
                }

                mPathMapToRemove.get(strParent).add(strPath);
            } else {
                long lId = getIdWithPath(strPath);
                if (lId > 0) {
                    addToRemoveFile(lId);
                }
            }
        }

        /**
         * Returns the _id of the first row whose _data equals the path exactly, or 0 when no row
         * matches.
         */
        private long getIdWithPath(String strPath) {
            long ret = 0;

            String[] strColumns = {MediaStore.Audio.Media._ID};
            String strWhereArgs = MediaStore.Audio.Media.DATA + "=" + "'"
                    + strPath.replace("'", "''") + "'";

            ContentResolver cr = mContext.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri(VOLUME_NAME);

            Cursor cursor = cr.query(uri, strColumns, strWhereArgs, null, null);
            if (CursorUtil.moveToFirst(cursor)) {
                ret = cursor.getLong(0);
            }
            CursorUtil.close(cursor);

            return ret;
        }
    }

    /**
     * Counts down by one for each completed path, and only in blocking mode; in async mode the
     * callbacks only log.
     */
    private class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.i(TAG, "SCAN COMPLETED, FILE:" + path);

            if (mLocker != null && !mAsyncMode) {
                mLocker.post(-1);
            }
        }
    }
}
