/*
 * Builds one video entry from a row of the MediaStore video table, whose PROJECTION columns must
 * all be in the cursor. The two dates are converted from seconds to milliseconds, and the duration
 * is kept in milliseconds as the MediaStore stores it. A Video can only be made from a cursor.
 */
package com.galrevik.filemanager.entities;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * One video of the video lists, made from a row of the MediaStore video table (read with
 * PROJECTION). getDuration is the playing time the lists show on each thumbnail.
 */
public class Video extends BaseFile {
    private static final long serialVersionUID = -3160427905542983418L;

    /** The video-table columns that Video(Cursor) reads. */
    public static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DURATION
    };

    /** Milliseconds; 0 when unknown. */
    private long mDuration;

    /**
     * A video from the current row of a cursor on the video table that holds the PROJECTION
     * columns.
     */
    public Video(Cursor cursor) {
        // A missing PROJECTION column makes getColumnIndexOrThrow throw IllegalArgumentException.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        mFileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        if (mFileName == null && mPath != null) {
            // With no display name, the last path segment is used: "/Movies/clip.mp4" gives
            // "clip.mp4".
            mFileName = mPath.substring(mPath.lastIndexOf('/') + 1);
        }
        mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        // the MediaStore keeps these two in seconds
        mModifyTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
        // For example, 1300000000 seconds becomes 1300000000000 ms.
        mCreateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000;
        // DURATION is used as stored, in milliseconds.
        mDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
    }

    /**
     * The playing time in milliseconds, 0 when unknown.
     */
    public long getDuration() {
        return mDuration;
    }
}
