/*
 * Builds the document folder list from the MediaStore files table, with the same selection and
 * order as AllDocuments. queryFolders reads bucket id, bucket name and path of every document row.
 * Rows whose folder is the storage root go to a separate "misc" counter; the rest are counted by a
 * MediaFolderQuery. storageRoots is computed once per query, and isRoot compares each row's folder
 * against it. queryDocumentFileData lists the documents behind one entry of that list, with the
 * same root test for "misc", so counts and contents agree.
 */
package com.galrevik.filemanager.datacenter.doc;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.datacenter.MediaFolderQuery;
import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * The folders that hold documents (see AllDocuments for what a document is), read from the
 * MediaStore files table: one per bucket (the folder a document lies in), with the number of its
 * documents. The documents lying loose in the root of the storage form the group "misc" (id
 * MISC_ID, no path): a folder can be hidden, but hiding the storage root would hide every
 * document, so that group cannot be. Hidden folders are listed too; the screens leave them out
 * themselves.
 */
public class DocumentFolders {
    private static final String TAG = "DocumentFolders";

    /** The name of the group of loose documents; the folder screen refuses to hide it. */
    private static final String MISC_NAME = "misc";
    /** The id of that group, which has no bucket of its own. */
    private static final long MISC_ID = -1L;

    private final Context mContext;

    /**
     * A folder of documents. mId is the bucket id of its documents, or -1 for the "misc" group,
     * which has no path.
     */
    public static class FolderData extends BaseMediaFolder {
        private static final long serialVersionUID = -6620183342961405518L;

        public FolderData(long id, String folderName, String folderPath, int itemsCount) {
            super(id, folderName, folderPath, itemsCount);
        }
    }

    public DocumentFolders(Context context) {
        mContext = context;
    }

    /**
     * Every folder that holds documents, ordered by name; an empty list when there are none or
     * the MediaStore cannot be read. With withMisc (the documents page) the loose documents of the
     * storage root follow as the group "misc"; without it (the hidden-folders screen, which lists
     * what can be hidden) they are left out.
     */
    public List<FolderData> queryFolders(boolean withMisc) {
        // FolderData::new fits FolderMaker because its constructor takes the same four arguments
        // in the same order.
        MediaFolderQuery<FolderData> folders = new MediaFolderQuery<FolderData>(FolderData::new);
        FolderData misc = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(AllDocuments.filesUri(),
                    new String[] { MediaStore.Files.FileColumns.BUCKET_ID,
                            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.DATA },
                    AllDocuments.documentSelection(), null, AllDocuments.ORDER_NEWEST_FIRST);
            if (CursorUtil.moveToFirst(cursor)) {
                // Computed only once there is a row, then reused for every row, since resolving
                // the canonical path touches the file system.
                String[] roots = storageRoots();
                do {
                    String path = cursor.getString(2);
                    if (path == null) {
                        continue;
                    }
                    String folderPath = new File(path).getParent();
                    // Compared as strings: "/storage/emulated/0/a.pdf" has the parent
                    // "/storage/emulated/0", which equals one of the roots and so counts as misc.
                    if (isRoot(roots, folderPath)) {
                        if (misc == null) {
                            // Made on the first loose document only, so with none there is no
                            // "misc" entry even when withMisc is set.
                            misc = new FolderData(MISC_ID, MISC_NAME, null, 0);
                        }
                        misc.mItemsCount++;
                        continue;
                    }
                    folders.add(cursor.getLong(0), cursor.getString(1), folderPath);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // Unlike MusicFolders this does not give null: the folders and misc count gathered
            // before the failure are still returned.
            Log.w(TAG, "cannot read the document folders", e);
        } finally {
            CursorUtil.close(cursor);
        }

        List<FolderData> list = folders.sortedByName();
        if (withMisc && misc != null) {
            // Appended after sorting, so "misc" always comes last rather than in name order.
            list.add(misc);
        }
        return list;
    }

    /**
     * The documents of the folder with bucket id folderId (of the "misc" group for -1), newest
     * first; an empty list when it holds none.
     */
    public List<FileInfo> queryDocumentFileData(long folderId) {
        if (folderId != MISC_ID) {
            // The bucket id goes in as a selection argument; AllDocuments.query joins it with the
            // document selection.
            return AllDocuments.query(mContext, MediaStore.Files.FileColumns.BUCKET_ID + "=?",
                    new String[] { String.valueOf(folderId) });
        }
        // The "misc" group has no bucket, so all documents are read and those outside the storage
        // root are removed; removing through the iterator keeps the newest-first order.
        List<FileInfo> list = AllDocuments.query(mContext, null, null);
        String[] roots = storageRoots();
        for (Iterator<FileInfo> it = list.iterator(); it.hasNext();) {
            // getPath is non-null here because AllDocuments.query drops rows without a path.
            if (!isRoot(roots, new File(it.next().getPath()).getParent())) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * The storage root as Android names it and as it resolves, so that each row needs only a
     * string compare.
     */
    private static String[] storageRoots() {
        String root = FileUtils.getSdCardDir();
        String canonical = root;
        try {
            // When the root cannot be resolved, both entries hold the same name and matching works
            // on that one form.
            canonical = new File(root).getCanonicalPath();
        } catch (IOException e) {
            Log.w(TAG, "cannot resolve " + root, e);
        }
        return new String[] { root, canonical };
    }

    private static boolean isRoot(String[] roots, String folderPath) {
        if (folderPath == null) {
            return false;
        }
        for (String root : roots) {
            if (root.equals(folderPath)) {
                return true;
            }
        }
        return false;
    }
}
