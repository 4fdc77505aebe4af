package com.galrevik.filemanager.datacenter.video;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.entities.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders that hold videos, read from the MediaStore video table: one per bucket (the
 * folder a video lies in), with the number of its videos and a cover video. Hidden folders
 * are listed too; the screens leave them out themselves.
 */
public class VideoFolders {
    private static final String TAG = "VideoFolders";

    /** Newest video first; the id keeps videos of the same time in a fixed order. */
    private static final String ORDER_NEWEST_FIRST = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
            + MediaStore.Video.Media._ID + " DESC";

    private final Context mContext;

    /**
     * A folder of videos. mId is the bucket id of its videos.
     */
    public static class FolderData extends BaseMediaFolder {
        private static final long serialVersionUID = 2736120348975031268L;

        public FolderData(long id, String folderName, String folderPath, int itemsCount) {
            super(id, folderName, folderPath, itemsCount);
        }
    }

    public VideoFolders(Context context) {
        mContext = context;
    }

    /**
     * Every folder that holds videos, ordered by name; an empty list when there are none or the
     * MediaStore cannot be read.
     */
    public List<FolderData> queryFolders() {
        Map<Long, FolderData> folders = new LinkedHashMap<Long, FolderData>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA },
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
            Log.w(TAG, "cannot read the video folders", e);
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
     * The newest video of the folder with bucket id folderId, or null when it holds none.
     */
    public Video getFolderCoverVideo(long folderId) {
        Video video = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    Video.PROJECTION, MediaStore.Video.Media.BUCKET_ID + "=?",
                    new String[] { String.valueOf(folderId) }, ORDER_NEWEST_FIRST);
            if (CursorUtil.moveToFirst(cursor)) {
                video = new Video(cursor);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the cover of folder " + folderId, e);
        } finally {
            CursorUtil.close(cursor);
        }
        return video;
    }
}
