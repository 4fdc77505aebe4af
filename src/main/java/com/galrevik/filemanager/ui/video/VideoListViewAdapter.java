/*
 * Builds a flat list of header and row items from the day map that DayGroupedAdapter keeps in
 * mDays. That flat list serves ListView's count, item, view-type and view calls. Changes to the
 * videos go through the base class's putFiles and removeSelected. None of them touch mItems until
 * reloadData rebuilds it. Each row is a VideoRow, which checks the base class's selected count for
 * select mode on every call and passes check-box taps on to the Listener.
 */
package com.galrevik.filemanager.ui.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galrevik.filemanager.adapter.DayGroupedAdapter;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.VideoListViewHeaderItem;
import com.galrevik.filemanager.entities.listviewitem.VideoListViewItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The video grid of VideoThumbFragment: for each day (in the order of the map it gets) a header,
 * then rows of up to three videos (VideoListViewItem). setVideos, addVideos and
 * deleteSelectedFiles change the videos; reloadData then makes the rows that show them.
 * Selection lives in the videos (Video.isChecked); the grid is in select mode while at least one
 * video is checked, and a tap then toggles a video instead of playing it.
 */
public class VideoListViewAdapter extends DayGroupedAdapter<Video> {
    private static final String TAG = VideoListViewAdapter.class.getSimpleName();

    /**
     * Hears that a video was checked or unchecked.
     */
    public interface Listener {
        void onSelect(Video item);
    }

    /**
     * This list is what ListView sees. It goes stale after setVideos, addVideos or
     * deleteSelectedFiles until reloadData runs.
     */
    private final List<ListViewCustomItem> mItems = new ArrayList<ListViewCustomItem>();
    private Listener mListener;

    public VideoListViewAdapter(Context context, ImageResizer imageResizer) {
        super(context, imageResizer);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Takes these videos instead of the ones before.
     *
     * @return the number of videos taken
     */
    public int setVideos(Map<String, List<Video>> videos) {
        // The days are cleared before adding, so setVideos returns the same count that addVideos
        // would for a fresh adapter.
        mDays.clear();
        return addVideos(videos);
    }

    /**
     * Adds videos after the ones held; videos of a day already held join it.
     *
     * @return the number of videos added
     */
    public int addVideos(Map<String, List<Video>> videos) {
        return putFiles(videos);
    }

    /**
     * Makes the header and rows of every day from the videos held.
     */
    public void reloadData() {
        // The list is always rebuilt from scratch, so calling reloadData twice never duplicates
        // headers or rows.
        mItems.clear();
        for (Map.Entry<String, List<Video>> entry : mDays.entrySet()) {
            List<Video> videos = entry.getValue();
            // A day that is left empty gets no header, so no empty group is shown.
            if (videos.isEmpty()) {
                continue;
            }
            VideoListViewHeaderItem header = new VideoListViewHeaderItem(mContext, entry.getKey(), videos.size());
            mItems.add(header);
            // A row takes the video at i and the next two when they exist, and leaves the missing
            // ones null. For example, with a step of 3 and 7 videos, rows start at 0, 3 and 6, and
            // the last row has only its left video.
            for (int i = 0; i < videos.size(); i += ITEMS_PER_ROW) {
                VideoRow row = new VideoRow(header);
                row.setlVideo(videos.get(i));
                row.setmVideo(i + 1 < videos.size() ? videos.get(i + 1) : null);
                row.setrVideo(i + 2 < videos.size() ? videos.get(i + 2) : null);
                mItems.add(row);
            }
        }
    }

    /**
     * A row that asks the adapter whether the grid is in select mode and reports checks.
     */
    private class VideoRow extends VideoListViewItem {

        VideoRow(VideoListViewHeaderItem header) {
            // The row receives the adapter's current mSelectable value when it is built, so a
            // later change to that value reaches the rows only through the next reloadData.
            super(mContext, mImageResizer, header, mSelectable);
        }

        @Override
        public boolean isSelectMode() {
            // Select mode is worked out on every call from the selected count, so no separate flag
            // has to be kept in step with the checks.
            return getSelectedNum() > 0;
        }

        @Override
        protected void onCheckBoxClick(Video video) {
            // Without a listener the check still happens inside the video; it is simply not
            // reported.
            if (mListener != null) {
                mListener.onSelect(video);
            }
        }
    }

    public int getVideoNum() {
        return getFileNum();
    }

    /**
     * Drops the checked videos (after they were deleted) and the days left without videos; the
     * caller calls reloadData.
     */
    public void deleteSelectedFiles() {
        // mItems still holds rows for the removed videos until the caller calls reloadData.
        removeSelected();
    }

    public void clear() {
        // Both the day map and the flat list are cleared, so the grid is empty at once without a
        // reloadData.
        mDays.clear();
        mItems.clear();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ListViewCustomItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item's class, so ListView reuses header views only for headers
        // and row views only for rows.
        return mItems.get(position) instanceof VideoListViewHeaderItem ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item makes or refills its own view from convertView. The adapter does no view
        // binding itself.
        return mItems.get(position).getView(position, convertView, parent);
    }
}
