package com.galrevik.filemanager.datacenter.picture;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.entities.Pic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders that hold pictures, read from the MediaStore images table: one per bucket (the
 * folder a picture lies in), with the number of its pictures and a cover picture. Hidden folders
 * are listed too; the screens leave them out themselves.
 */
public class PictureFolders {
    private static final String TAG = "PictureFolders";

    /** Newest picture first; the id keeps pictures of the same time in a fixed order. */
    private static final String ORDER_NEWEST_FIRST = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
            + MediaStore.Images.Media._ID + " DESC";

    private final Context mContext;

    /**
     * A folder of pictures. mId is the bucket id of its pictures.
     */
    public static class FolderData extends BaseMediaFolder {
        private static final long serialVersionUID = -5204783361560722947L;

        public FolderData(long id, String folderName, String folderPath, int itemsCount) {
            super(id, folderName, folderPath, itemsCount);
        }
    }

    public PictureFolders(Context context) {
        mContext = context;
    }

    /**
     * Every folder that holds pictures, ordered by name; an empty list when there are none or the
     * MediaStore cannot be read.
     */
    public List<FolderData> queryFolders() {
        Map<Long, FolderData> folders = new LinkedHashMap<Long, FolderData>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA },
                    null, null, ORDER_NEWEST_FIRST);
            if (CursorUtil.moveToFirst(cursor)) {
                do {
                    long bucketId = cursor.getLong(0);
                    FolderData folder = folders.get(bucketId);
                    if (folder == null) {
                        String path = cursor.getString(2);
                        String folderPath = path == null ? null : new File(path).getParent();
                        String name = cursor.getString(1);
                        if (name == null && folderPath != null) {
                            name = new File(folderPath).getName();
                        }
                        folder = new FolderData(bucketId, name, folderPath, 0);
                        folders.put(bucketId, folder);
                    }
                    folder.mItemsCount++;
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the picture folders", e);
        } finally {
            CursorUtil.close(cursor);
        }

        List<FolderData> list = new ArrayList<FolderData>(folders.values());
        Collections.sort(list, new Comparator<FolderData>() {
            @Override
            public int compare(FolderData lhs, FolderData rhs) {
                return String.valueOf(lhs.mFolderName).compareToIgnoreCase(String.valueOf(rhs.mFolderName));
            }
        });
        return list;
    }

    /**
     * The newest picture of the folder with bucket id folderId, or null when it holds none.
     */
    public Pic getFolderCoverPic(long folderId) {
        Pic pic = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Pic.PROJECTION, MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[] { String.valueOf(folderId) }, ORDER_NEWEST_FIRST);
            if (CursorUtil.moveToFirst(cursor)) {
                pic = new Pic(cursor);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the cover of folder " + folderId, e);
        } finally {
            CursorUtil.close(cursor);
        }
        return pic;
    }
}
