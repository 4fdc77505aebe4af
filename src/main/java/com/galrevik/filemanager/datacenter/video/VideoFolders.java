/*
 * Lists the folders that hold videos by handing the MediaStore video table to the shared
 * MediaFolderQuery, with FolderData::new building each folder. The same newest-first order is
 * passed to the folder read and to the cover query, which takes the first row of one bucket as a
 * Video. Apart from the Context, nothing is kept between calls.
 */
package com.galrevik.filemanager.datacenter.video;

import android.content.Context;
import android.provider.MediaStore;

import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.datacenter.MediaFolderQuery;
import com.galrevik.filemanager.entities.Video;

import java.util.List;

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
        /**
         * Fixed so that serialized video folders stay readable across compatible changes.
         */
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
        // FolderData::new has to match the (id, name, path, count) constructor the query calls for
        // each bucket.
        MediaFolderQuery<FolderData> folders = new MediaFolderQuery<FolderData>(FolderData::new);
        // With no selection, every row of the video table is read.
        folders.read(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, ORDER_NEWEST_FIRST,
                TAG, "video");
        return folders.sortedByName();
    }

    /**
     * The newest video of the folder with bucket id folderId, or null when it holds none.
     */
    public Video getFolderCoverVideo(long folderId) {
        // Video::new picks Video(Cursor), so the projection passed here must be Video.PROJECTION.
        return MediaFolderQuery.queryFirstOfFolder(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Video.PROJECTION, folderId, ORDER_NEWEST_FIRST, Video::new, TAG);
    }
}
