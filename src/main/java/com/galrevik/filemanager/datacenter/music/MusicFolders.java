/*
 * Lists music folders and their songs by delegating. Folders come from a MediaFolderQuery over the
 * audio table, restricted to MusicGroup.SELECTION_MUSIC. Songs come from MusicGroup.queryMusic
 * with a bucket filter added. The class holds no state of its own.
 */
package com.galrevik.filemanager.datacenter.music;

import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;

import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.datacenter.MediaFolderQuery;
import com.galrevik.filemanager.entities.MusicVo;

import java.util.List;

/**
 * The folders that hold music, read from the MediaStore audio table: one per bucket (the folder a
 * song lies in), with the number of its songs, and the songs of one folder. Hidden folders are
 * listed too; the screens leave them out themselves.
 */
public class MusicFolders {
    private static final String TAG = "MusicFolders";

    /**
     * A folder of songs. mId is the bucket id of its songs.
     */
    public static class FolderData extends BaseMediaFolder {
        private static final long serialVersionUID = -6718806052433197120L;

        public FolderData(long id, String folderName, String folderPath, int itemsCount) {
            super(id, folderName, folderPath, itemsCount);
        }
    }

    public MusicFolders() {
    }

    /**
     * Every folder that holds songs, ordered by name; an empty list when there are none, null
     * when the MediaStore cannot be read.
     */
    public List<FolderData> queryFolders(Activity activity) {
        if (activity == null) {
            // A null activity gives null, the same result as an unreadable MediaStore, so callers
            // cannot tell the two apart.
            return null;
        }
        MediaFolderQuery<FolderData> folders = new MediaFolderQuery<FolderData>(FolderData::new);
        // With a null order, the folders arrive in whatever order the provider returns until
        // sortedByName sorts them.
        if (!folders.read(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MusicGroup.SELECTION_MUSIC,
                null, TAG, "music")) {
            return null;
        }
        return folders.sortedByName();
    }

    /**
     * The songs of the folder with bucket id folderId, ordered by title; start and limit page
     * through them (-1 for both gives all). Null when the MediaStore cannot be read.
     */
    public List<MusicVo> queryMusicFileData(Context context, long folderId, int start, int limit) {
        // Adding the bucket clause to SELECTION_MUSIC keeps ringtones and other non-music files of
        // the folder out, so the song list matches the folder's count.
        return MusicGroup.queryMusic(context, MusicGroup.SELECTION_MUSIC + " AND "
                + MediaStore.Audio.Media.BUCKET_ID + "=?", new String[] { String.valueOf(folderId) },
                start, limit);
    }
}
