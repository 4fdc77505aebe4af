/*
 * Counts MediaStore rows into per-bucket folders for the media folder lists. A caller makes one
 * instance with the FolderMaker of its FolderData. It then feeds rows in one of two ways: through
 * read, which queries a table and calls add for each row, or through add directly when it must
 * filter rows itself. It takes the result from sortedByName. The bucket-to-folder map is the only
 * state; it grows across calls, so rows of several reads merge by bucket id, and nothing clears
 * it. queryFirstOfFolder is static and never touches that map; it fetches one row of a bucket,
 * such as a cover.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of a MediaStore table into the folders (buckets) they lie in, for the folder
 * lists of pictures, videos, music and documents: one folder per bucket id, named by its bucket
 * display name (or else by the last component of its path), with the number of its rows. The
 * folders keep the order of their first rows until sortedByName.
 */
public class MediaFolderQuery<T extends BaseMediaFolder> {
    /** The selection of the rows of one bucket. */
    private static final String SELECTION_BUCKET = MediaStore.MediaColumns.BUCKET_ID + "=?";

    private static final Comparator<BaseMediaFolder> BY_NAME = new Comparator<BaseMediaFolder>() {
        @Override
        public int compare(BaseMediaFolder lhs, BaseMediaFolder rhs) {
            // String.valueOf turns a null name into "null", so a folder with neither a bucket name
            // nor a path sorts among the n's instead of throwing.
            return String.valueOf(lhs.mFolderName).compareToIgnoreCase(String.valueOf(rhs.mFolderName));
        }
    };

    /**
     * Makes the folder of a list's kind: the constructor of its FolderData.
     */
    public interface FolderMaker<T> {
        T newFolder(long id, String folderName, String folderPath, int itemsCount);
    }

    /**
     * Reads the current row of a cursor as an entity of the list's kind (a Pic, a Video).
     */
    public interface RowReader<E> {
        E read(Cursor cursor);
    }

    private final FolderMaker<T> mMaker;
    /**
     * Keyed by bucket id; the LinkedHashMap keeps each folder in the order its first row arrived,
     * which is the query's order until sortedByName sorts a copy.
     */
    private final Map<Long, T> mFolders = new LinkedHashMap<Long, T>();

    public MediaFolderQuery(FolderMaker<T> maker) {
        mMaker = maker;
    }

    /**
     * Counts one row into the folder of bucketId; the folder is made on its first row, named
     * bucketName, or after the last component of folderPath when the bucket has no name.
     */
    public void add(long bucketId, String bucketName, String folderPath) {
        T folder = mFolders.get(bucketId);
        if (folder == null) {
            String name = bucketName;
            // E.g. a null bucket name with folderPath "/sdcard/DCIM/Camera" gives the name
            // "Camera"; with both null the folder's name stays null.
            if (name == null && folderPath != null) {
                name = new File(folderPath).getName();
            }
            // The folder starts at 0 and the increment below counts its first row, so a bucket
            // seen once ends with mItemsCount 1.
            folder = mMaker.newFolder(bucketId, name, folderPath, 0);
            mFolders.put(bucketId, folder);
        }
        folder.mItemsCount++;
    }

    /**
     * Counts every row of uri that selection picks (null for all) into its folder, reading them in
     * the given order. False when the table cannot be read: the query gave no cursor, or it failed
     * (which is logged under tag as "cannot read the {kind} folders"); the folders counted before
     * a failure are kept.
     */
    public boolean read(Context context, Uri uri, String selection, String order, String tag,
            String kind) {
        Cursor cursor = null;
        try {
            // The column order of this projection fixes the indexes read below: 0 bucket id, 1
            // bucket name, 2 file path.
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.BUCKET_ID,
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATA },
                    selection, null, order);
            if (cursor == null) {
                return false;
            }
            if (CursorUtil.moveToFirst(cursor)) {
                do {
                    String path = cursor.getString(2);
                    // The folder path is the parent of the file path, e.g. "/sdcard/Music/a.mp3"
                    // gives "/sdcard/Music"; a null path leaves the folder with no path and no
                    // fallback name.
                    add(cursor.getLong(0), cursor.getString(1),
                            path == null ? null : new File(path).getParent());
                } while (cursor.moveToNext());
            }
            // An empty table also lands here, so true with no folders means the table was read and
            // held nothing.
            return true;
        } catch (RuntimeException e) {
            Log.w(tag, "cannot read the " + kind + " folders", e);
            return false;
        } finally {
            CursorUtil.close(cursor);
        }
    }

    /**
     * The folders counted so far, ordered by name without regard to case.
     */
    public List<T> sortedByName() {
        // A new list on each call, so a caller may append to it (DocumentFolders adds its "misc"
        // group) without touching the map.
        List<T> list = new ArrayList<T>(mFolders.values());
        Collections.sort(list, BY_NAME);
        return list;
    }

    /**
     * The first row of uri, in the given order, that lies in the bucket folderId, read by reader
     * from the columns of projection; null when the bucket has none or the table cannot be read
     * (which is logged under tag).
     */
    public static <E> E queryFirstOfFolder(Context context, Uri uri, String[] projection,
            long folderId, String order, RowReader<E> reader, String tag) {
        E first = null;
        Cursor cursor = null;
        try {
            // The bucket id goes in as a selection argument rather than into the SQL text; only
            // the first row is read, so order decides which row is chosen.
            cursor = context.getContentResolver().query(uri, projection, SELECTION_BUCKET,
                    new String[] { String.valueOf(folderId) }, order);
            if (CursorUtil.moveToFirst(cursor)) {
                first = reader.read(cursor);
            }
        } catch (RuntimeException e) {
            Log.w(tag, "cannot read the cover of folder " + folderId, e);
        } finally {
            CursorUtil.close(cursor);
        }
        return first;
    }
}
