package com.galrevik.filemanager.ui.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.Video;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.entities.listviewitem.VideoListViewHeaderItem;
import com.galrevik.filemanager.entities.listviewitem.VideoListViewItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video grid of VideoThumbFragment: for each day (in the order of the map it gets) a header,
 * then rows of up to three videos (VideoListViewItem). setVideos, addVideos and
 * deleteSelectedFiles change the videos; reloadData then makes the rows that show them.
 * Selection lives in the videos (Video.isChecked); the grid is in select mode while at least one
 * video is checked, and a tap then toggles a video instead of playing it.
 */
public class VideoListViewAdapter extends BaseAdapter {
    private static final String TAG = VideoListViewAdapter.class.getSimpleName();

    private static final int VIDEOS_PER_ROW = 3;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Hears that a video was checked or unchecked.
     */
    public interface Listener {
        void onSelect(Video item);
    }

    private final Context mContext;
    private final ImageResizer mImageResizer;
    private final Map<String, List<Video>> mVideos = new LinkedHashMap<String, List<Video>>();
    private final List<ListViewCustomItem> mItems = new ArrayList<ListViewCustomItem>();
    private boolean mSelectable = true;
    private Listener mListener;

    public VideoListViewAdapter(Context context, ImageResizer imageResizer) {
        mContext = context;
        mImageResizer = imageResizer;
    }

    /**
     * Whether a long press may check a video. Takes effect at the next reloadData.
     */
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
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
        mVideos.clear();
        return addVideos(videos);
    }

    /**
     * Adds videos after the ones held; videos of a day already held join it.
     *
     * @return the number of videos added
     */
    public int addVideos(Map<String, List<Video>> videos) {
        int added = 0;
        if (videos != null) {
            for (Map.Entry<String, List<Video>> entry : videos.entrySet()) {
                List<Video> list = entry.getValue();
                if (list == null || list.isEmpty()) {
                    continue;
                }
                List<Video> day = mVideos.get(entry.getKey());
                if (day == null) {
                    day = new ArrayList<Video>();
                    mVideos.put(entry.getKey(), day);
                }
                day.addAll(list);
                added += list.size();
            }
        }
        return added;
    }

    /**
     * Makes the header and rows of every day from the videos held.
     */
    public void reloadData() {
        mItems.clear();
        for (Map.Entry<String, List<Video>> entry : mVideos.entrySet()) {
            List<Video> videos = entry.getValue();
            if (videos.isEmpty()) {
                continue;
            }
            VideoListViewHeaderItem header = new VideoListViewHeaderItem(mContext, entry.getKey(), videos.size());
            mItems.add(header);
            for (int i = 0; i < videos.size(); i += VIDEOS_PER_ROW) {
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
            super(mContext, mImageResizer, header, mSelectable);
        }

        @Override
        public boolean isSelectMode() {
            return getSelectedNum() > 0;
        }

        @Override
        protected void onCheckBoxClick(Video video) {
            if (mListener != null) {
                mListener.onSelect(video);
            }
        }
    }

    public int getVideoNum() {
        int num = 0;
        for (List<Video> videos : mVideos.values()) {
            num += videos.size();
        }
        return num;
    }

    public int getSelectedNum() {
        int num = 0;
        for (List<Video> videos : mVideos.values()) {
            for (Video video : videos) {
                if (video.isChecked()) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * The checked videos in the order shown.
     */
    public List<BaseFile> getSelectedFiles() {
        List<BaseFile> files = new ArrayList<BaseFile>();
        for (List<Video> videos : mVideos.values()) {
            for (Video video : videos) {
                if (video.isChecked()) {
                    files.add(video);
                }
            }
        }
        return files;
    }

    public void setSelectAll(boolean selectAll) {
        for (List<Video> videos : mVideos.values()) {
            for (Video video : videos) {
                video.setChecked(selectAll);
            }
        }
    }

    /**
     * Drops the checked videos (after they were deleted) and the days left without videos; the
     * caller calls reloadData.
     */
    public void deleteSelectedFiles() {
        for (Iterator<List<Video>> days = mVideos.values().iterator(); days.hasNext();) {
            List<Video> videos = days.next();
            for (Iterator<Video> it = videos.iterator(); it.hasNext();) {
                if (it.next().isChecked()) {
                    it.remove();
                }
            }
            if (videos.isEmpty()) {
                days.remove();
            }
        }
    }

    public void clear() {
        mVideos.clear();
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof VideoListViewHeaderItem ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Taps on rows go to their videos, so no list item is selectable as a whole.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(position, convertView, parent);
    }
}
