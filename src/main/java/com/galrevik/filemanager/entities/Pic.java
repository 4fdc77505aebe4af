/*
 * Builds one picture entry, either from an images-table row or from a file on disk. In both cases
 * getDate is the time taken, and the modify time stands in when none is recorded. The file
 * constructor first lets BaseFile read the disk facts and then looks the path up in the MediaStore
 * images table. When it finds the picture there, it copies the row's id and time taken; when the
 * query fails, it logs and keeps the file's own facts.
 */
package com.galrevik.filemanager.entities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.core.TFile;

/**
 * One picture of the picture lists and the image viewer. Pictures of the media lists come from a
 * row of the MediaStore images table (read with PROJECTION); the viewer also shows the image files
 * of a folder straight from the disk. getDate is the time the picture was taken, which orders and
 * groups the lists.
 */
public class Pic extends BaseFile {
    private static final long serialVersionUID = 6209815522917355473L;
    private static final String TAG = "Pic";

    /** The images-table columns that Pic(Cursor) reads. */
    public static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATE_TAKEN
    };

    /** Milliseconds since the epoch. */
    private long mDate;

    /**
     * A picture from the current row of a cursor on the images table that holds the PROJECTION
     * columns.
     */
    public Pic(Cursor cursor) {
        // Every PROJECTION column must be in the cursor, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        mFileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
        if (mFileName == null && mPath != null) {
            // A missing display name falls back to the last path segment: "/DCIM/a.jpg" gives
            // "a.jpg".
            mFileName = mPath.substring(mPath.lastIndexOf('/') + 1);
        }
        mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        // the MediaStore keeps these two in seconds
        mModifyTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
        // For example, 1400000000 seconds becomes 1400000000000 ms.
        mCreateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000;
        // DATE_TAKEN is already in milliseconds, so unlike the two dates above it is not
        // multiplied.
        mDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
        // A missing or zero time taken falls back to the modify time, so dates stay usable for
        // ordering and grouping.
        if (mDate <= 0) {
            mDate = mModifyTime;
        }
    }

    /**
     * A picture from an image file. When the MediaStore knows the file, the picture takes the
     * row's id (for content URIs) and its time taken; otherwise the id stays 0 and the date is the
     * file's modify time.
     */
    public Pic(Context context, TFile file) {
        // super must run first: it sets mPath and mModifyTime, which the lookup below uses.
        super(file);
        mDate = mModifyTime;
        Cursor cursor = null;
        try {
            // The lookup matches the exact DATA path, passed as a selection argument.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN },
                    MediaStore.Images.Media.DATA + "=?", new String[] { mPath }, null);
            // Only the first matching row is used; when nothing matches, the id stays 0.
            if (CursorUtil.moveToFirst(cursor)) {
                // Indexes 0 and 1 follow the order of the two-column projection in this query.
                mId = cursor.getLong(0);
                long taken = cursor.getLong(1);
                // A zero time taken keeps the file's modify time, as in the cursor constructor.
                if (taken > 0) {
                    mDate = taken;
                }
            }
        } catch (RuntimeException e) {
            // no media provider, or it refused the query: the file's own facts stand
            Log.w(TAG, "no MediaStore row for " + mPath, e);
        } finally {
            // Closed in finally, whether a row was found, none was found or the query failed.
            CursorUtil.close(cursor);
        }
    }

    /**
     * The time the picture was taken, in milliseconds since the epoch; the modify time when the
     * picture records none.
     */
    public long getDate() {
        return mDate;
    }
}
