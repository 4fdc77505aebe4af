/*
 * Reads picture rows from the MediaStore images table into Pic lists, either flat or grouped by
 * day. Every public list method goes through queryPics. The methods differ only in the selection
 * (none, one bucket id, or the screenshot folder names) and in whether hidden pictures are
 * filtered out. The grouped forms pass that same list through groupByDay, so grouping never
 * changes the order or the paging. Each call opens and closes its own cursor, and the Context is
 * the only state kept.
 */
package com.galrevik.filemanager.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.datacenter.picture.PictureFolders;
import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The picture lists of the picture screens and the image viewer, read from the MediaStore images
 * table: all pictures, the pictures of one folder, and the screenshots. Lists are newest first
 * (by the time taken). The "ByDay" forms group them by the day they were taken, in an ordered map
 * whose keys are the days as "yyyy-MM-dd", newest day first.
 *
 * start and limit page through a list: start pictures are skipped, then at most limit are
 * returned; a limit below 0 returns all the rest. Where hidden pictures are left out (files or
 * folders hidden under the picture type of HideFileManager), paging counts the pictures that are
 * left.
 */
public class PicModel {
    private static final String TAG = "PicModel";

    /** The picture type of HideFileManager. */
    private static final int HIDE_TYPE_PIC = 4;
    private static final String DAY_PATTERN = "yyyy-MM-dd";
    /**
     * Ties on the time taken are broken by descending _ID, so rows keep one fixed order and paging
     * with start and limit lands on the same rows on every call.
     */
    private static final String ORDER_NEWEST_FIRST = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
            + MediaStore.Images.Media._ID + " DESC";
    /** Screenshots are the pictures in a folder named so, as the system and most phones name it. */
    private static final String SCREENSHOT_SELECTION = "LOWER(" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            + ") IN ('screenshots', 'screenshot', 'screencapture', 'screencaptures')";

    private final Context mContext;

    public PicModel(Context context) {
        mContext = context;
    }

    /**
     * Every folder that holds pictures, hidden ones included, ordered by name.
     */
    public List<PictureFolders.FolderData> getFolders() {
        // A new PictureFolders is built on each call, so no folder list is cached between calls.
        return new PictureFolders(mContext).queryFolders();
    }

    /**
     * All pictures grouped by day; hidden ones are left out when filterHidden is set.
     */
    public Map<String, List<Pic>> getPicByDay(int start, int limit, boolean filterHidden) {
        return groupByDay(queryPics(null, null, start, limit, filterHidden));
    }

    /**
     * The screenshots grouped by day, hidden ones left out.
     */
    public Map<String, List<Pic>> getScreenCapsByDay(int start, int limit) {
        return groupByDay(queryPics(SCREENSHOT_SELECTION, null, start, limit, true));
    }

    /**
     * The pictures of the folder with bucket id folderId grouped by day; hidden ones are left
     * out when filterHidden is set.
     */
    public Map<String, List<Pic>> getFloderPicByDay(long folderId, int start, int limit, boolean filterHidden) {
        return groupByDay(queryPics(MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[] { String.valueOf(folderId) }, start, limit, filterHidden));
    }

    /**
     * All pictures as one list, hidden ones left out: the pictures of the All page.
     */
    public List<Pic> getPicList(int start, int limit) {
        return queryPics(null, null, start, limit, true);
    }

    /**
     * The pictures of the folder with bucket id folderId as one list, hidden or not.
     */
    public List<Pic> getFloderPicList(long folderId, int start, int limit) {
        return queryPics(MediaStore.Images.Media.BUCKET_ID + "=?", new String[] { String.valueOf(folderId) },
                start, limit, false);
    }

    /**
     * The screenshots as one list, hidden ones left out.
     */
    public List<Pic> getScreenCapsList(int start, int limit) {
        return queryPics(SCREENSHOT_SELECTION, null, start, limit, true);
    }

    private List<Pic> queryPics(String selection, String[] selectionArgs, int start, int limit,
            boolean filterHidden) {
        List<Pic> pics = new ArrayList<Pic>();
        // Built only when filtering, so unfiltered lists never consult the hide list.
        HideFileManager hideMgr = filterHidden ? new HideFileManager() : null;
        // Counts only pictures that passed the hide filter, so start skips visible pictures. For
        // example, start 2 with the first row hidden skips rows 2 and 3 and returns from row 4.
        int skipped = 0;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Pic.PROJECTION, selection, selectionArgs, ORDER_NEWEST_FIRST);
            // The limit is tested before moveToNext, so the cursor never moves past the last kept
            // row. A limit of 0 reads no row and returns an empty list, and a null cursor also
            // gives an empty list.
            while (cursor != null && (limit < 0 || pics.size() < limit) && cursor.moveToNext()) {
                Pic pic = new Pic(cursor);
                // Hidden rows are dropped before the skip count, which is why they never use up
                // any of start.
                if (hideMgr != null && hideMgr.isHideFuzzyMatching(mContext, pic.getPath(), HIDE_TYPE_PIC)) {
                    continue;
                }
                if (skipped < start) {
                    skipped++;
                    continue;
                }
                pics.add(pic);
            }
        } catch (RuntimeException e) {
            // A failing query or row read is logged, and the pictures gathered so far are
            // returned, so callers get a possibly short list rather than an exception.
            Log.w(TAG, "cannot read the pictures", e);
        } finally {
            // Runs on every path, including after an exception, so the cursor is closed whatever
            // happens.
            CursorUtil.close(cursor);
        }
        return pics;
    }

    private Map<String, List<Pic>> groupByDay(List<Pic> pics) {
        // The LinkedHashMap keeps days in first-seen order, and the input is newest first.
        // Pictures from day A, day A, then day B give key A with two entries followed by key B
        // with one.
        Map<String, List<Pic>> days = new LinkedHashMap<String, List<Pic>>();
        for (Pic pic : pics) {
            // The taken time is formatted with DAY_PATTERN, so two pictures from the same calendar
            // day share a key and keep their input order in its list.
            String day = TimeUtils.convertMillisToDate(mContext, pic.getDate(), DAY_PATTERN);
            List<Pic> list = days.get(day);
            if (list == null) {
                list = new ArrayList<Pic>();
                days.put(day, list);
            }
            list.add(pic);
        }
        return days;
    }
}
