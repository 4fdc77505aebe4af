/*
 * Builds one sound entry in one of two ways. Either it is read from a MediaStore audio row, whose
 * PROJECTION columns must all be in the cursor, or it is made from the facts of a file found on
 * disk. In both cases a missing title falls back to the file name without its extension, through
 * titleOf. An entry from disk has an id of 0 and a null singer and album, and, as with
 * BaseFile(TFile), its create time is its modify time.
 */
package com.galrevik.filemanager.entities;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * One sound of the music lists (songs, album/artist/year/folder contents, recordings and
 * ringtones), made from a row of the MediaStore audio table (read with PROJECTION) or from a file
 * on disk that the MediaStore does not list. Title, singer and album come from the file's tags;
 * getDuration is the playing time the rows show.
 */
public class MusicVo extends BaseFile {
    private static final long serialVersionUID = 6094211788270935542L;

    /** The audio-table columns that MusicVo(Cursor) reads. */
    public static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
    };

    /**
     * Tag values as the MediaStore gives them; only the title gets a fallback.
     */
    private String mTitle;
    private String mSinger;
    private String mAlbum;
    /** Milliseconds; 0 when unknown. */
    private long mDuration;

    /**
     * A sound from the current row of a cursor on the audio table that holds the PROJECTION
     * columns.
     */
    public MusicVo(Cursor cursor) {
        // Any column missing from the cursor makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        mFileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
        if (mFileName == null && mPath != null) {
            // "/music/song.mp3" gives "song.mp3"; a path with no '/' is used whole.
            mFileName = mPath.substring(mPath.lastIndexOf('/') + 1);
        }
        mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        // the MediaStore keeps these two in seconds
        mModifyTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000;
        // Only the two dates are scaled: 1600000000 seconds becomes 1600000000000 ms.
        mCreateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000;
        // Unlike the dates, DURATION is stored in milliseconds and is used as it is.
        mDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        mSinger = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        // Only a null title is replaced; an empty title tag is kept.
        if (mTitle == null) {
            mTitle = titleOf(mFileName);
        }
    }

    /**
     * A sound file found on disk: no tags, so the title is the name without its extension.
     */
    public MusicVo(String path, String fileName, long size, long modifyTime, long duration) {
        // mId stays 0 and the singer and album stay null, because no MediaStore row is involved.
        mPath = path;
        mFileName = fileName;
        mSize = size;
        mModifyTime = modifyTime;
        // With no creation time on disk, the modify time stands in, as in BaseFile(TFile).
        mCreateTime = modifyTime;
        mDuration = duration;
        mTitle = titleOf(fileName);
    }

    /**
     * Handles the name only, not a path.
     */
    private static String titleOf(String fileName) {
        if (fileName == null) {
            return null;
        }
        int nDot = fileName.lastIndexOf('.');
        // "song.mp3" gives "song" and "a.b.mp3" gives "a.b"; nDot > 0 keeps ".ogg" whole instead
        // of giving an empty title.
        return nDot > 0 ? fileName.substring(0, nDot) : fileName;
    }

    /**
     * The title tag, or the file name without its extension.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * The artist tag; null or the MediaStore's "&lt;unknown&gt;" when the file has none
     * (StringUtils.getSingerName turns both into a readable word).
     */
    public String getSinger() {
        return mSinger;
    }

    /**
     * The album tag; null or "&lt;unknown&gt;" when the file has none.
     */
    public String getAblum() {
        // Returns the album field under this method name.
        return mAlbum;
    }

    /**
     * The playing time in milliseconds, 0 when unknown.
     */
    public long getDuration() {
        return mDuration;
    }
}
