/*
 * Lists the folders that hold pictures by handing the MediaStore images table to the shared
 * MediaFolderQuery, with FolderData::new as the factory for each folder. The same newest-first
 * order is passed both to that folder read and to the cover query. The cover query takes the first
 * images-table row of one bucket and turns it into a Pic. Each call runs a fresh query; the only
 * state kept is the Context.
 */
package com.galrevik.filemanager.datacenter.picture;

import android.content.Context;
import android.provider.MediaStore;

import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.datacenter.MediaFolderQuery;
import com.galrevik.filemanager.entities.Pic;

import java.util.List;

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
        /**
         * Fixed so that serialized folders stay readable while the class changes compatibly.
         */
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
        // FolderData::new must match the (id, name, path, count) constructor that the query uses
        // to build each folder.
        MediaFolderQuery<FolderData> folders = new MediaFolderQuery<FolderData>(FolderData::new);
        // The null selection means every row of the images table is read.
        folders.read(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, ORDER_NEWEST_FIRST,
                TAG, "picture");
        return folders.sortedByName();
    }

    /**
     * The newest picture of the folder with bucket id folderId, or null when it holds none.
     */
    public Pic getFolderCoverPic(long folderId) {
        // Pic::new picks the Pic(Cursor) constructor, which needs exactly the Pic.PROJECTION
        // columns passed here.
        return MediaFolderQuery.queryFirstOfFolder(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Pic.PROJECTION, folderId, ORDER_NEWEST_FIRST, Pic::new, TAG);
    }
}
