/*
 * Reads video rows from the MediaStore video table into Video lists grouped by day, like the
 * picture model but keyed on modify time instead of the time taken. Both getVideoList forms call
 * queryVideos, with or without a bucket-id selection, and pass the result through groupByDay. Each
 * call opens and closes its own cursor, and only the Context is kept.
 */
package com.galrevik.filemanager.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.datacenter.video.VideoFolders;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video lists of the video screens, read from the MediaStore video table: all videos and the
 * videos of one folder, newest first (by modify time), grouped by that day in an ordered map whose
 * keys are the days as "yyyy-MM-dd", newest day first.
 *
 * start and limit page through a list: start videos are skipped, then at most limit are
 * returned; a limit below 0 returns all the rest. Where hidden videos are left out (files or
 * folders hidden under the video type of HideFileManager), paging counts the videos that are
 * left.
 */
public class VideoModel {
    private static final String TAG = "VideoModel";

    /** The video type of HideFileManager. */
    private static final int HIDE_TYPE_VIDEO = 2;
    private static final String DAY_PATTERN = "yyyy-MM-dd";
    /**
     * DATE_MODIFIED is the sort key, the same time groupByDay uses through getModifyTime. _ID
     * breaks ties, so pages come out in the same order on every call.
     */
    private static final String ORDER_NEWEST_FIRST = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
            + MediaStore.Video.Media._ID + " DESC";

    private final Context mContext;

    public VideoModel(Context context) {
        mContext = context;
    }

    /**
     * Every folder that holds videos, hidden ones included, ordered by name.
     */
    public List<VideoFolders.FolderData> getFolders() {
        // A new VideoFolders is built on each call, so folder lists are never cached here.
        return new VideoFolders(mContext).queryFolders();
    }

    /**
     * All videos grouped by day; hidden ones are left out when filterHidden is set.
     */
    public Map<String, List<Video>> getVideoList(int start, int limit, boolean filterHidden) {
        return groupByDay(queryVideos(null, null, start, limit, filterHidden));
    }

    /**
     * The videos of folder grouped by day; hidden ones are left out when filterHidden is set.
     */
    public Map<String, List<Video>> getVideoList(VideoFolders.FolderData folder, int start, int limit,
            boolean filterHidden) {
        // Only folder.mId is read, and folder is dereferenced, so a null folder throws.
        return groupByDay(queryVideos(MediaStore.Video.Media.BUCKET_ID + "=?",
                new String[] { String.valueOf(folder.mId) }, start, limit, filterHidden));
    }

    private List<Video> queryVideos(String selection, String[] selectionArgs, int start, int limit,
            boolean filterHidden) {
        List<Video> videos = new ArrayList<Video>();
        HideFileManager hideMgr = filterHidden ? new HideFileManager() : null;
        // Counts only videos that pass the hide filter. For example, start 1 with the first row
        // hidden skips row 2 and returns from row 3.
        int skipped = 0;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    Video.PROJECTION, selection, selectionArgs, ORDER_NEWEST_FIRST);
            // The limit is checked before moveToNext, so the cursor stops at the last kept row. A
            // limit of 0 returns an empty list at once, and a null cursor gives an empty list.
            while (cursor != null && (limit < 0 || videos.size() < limit) && cursor.moveToNext()) {
                Video video = new Video(cursor);
                // The hide test comes before the skip test so hidden videos never count toward
                // start.
                if (hideMgr != null && hideMgr.isHideFuzzyMatching(mContext, video.getPath(), HIDE_TYPE_VIDEO)) {
                    continue;
                }
                if (skipped < start) {
                    skipped++;
                    continue;
                }
                videos.add(video);
            }
        } catch (RuntimeException e) {
            // The failure is logged, and the videos read so far are returned instead of an
            // exception.
            Log.w(TAG, "cannot read the videos", e);
        } finally {
            // Closes the cursor on every path, including after an exception.
            CursorUtil.close(cursor);
        }
        return videos;
    }

    private Map<String, List<Video>> groupByDay(List<Video> videos) {
        Map<String, List<Video>> days = new LinkedHashMap<String, List<Video>>();
        for (Video video : videos) {
            // Keys come from the modify time, the same field the query sorts by. Each day's videos
            // are therefore contiguous, and the map's key order follows the list order.
            String day = TimeUtils.convertMillisToDate(mContext, video.getModifyTime(), DAY_PATTERN);
            List<Video> list = days.get(day);
            if (list == null) {
                list = new ArrayList<Video>();
                days.put(day, list);
            }
            list.add(video);
        }
        return days;
    }
}
