package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.R;

/**
 * The header row above the videos of one day in the video list: the day and its number of
 * videos. The VideoListViewItem rows of that day point back to it (getHeaderItem).
 */
public class VideoListViewHeaderItem extends ListViewCustomItem {
    protected static final String TAG = "VideoListViewHeaderItem";

    private final Context mContext;
    private final String mTitle;
    private final int mCount;

    public VideoListViewHeaderItem(Context context, String title, int count) {
        mContext = context;
        mTitle = title;
        mCount = count;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_day_header, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.header_day);
            holder.count = (TextView) convertView.findViewById(R.id.header_count);
            convertView.setTag(holder);
        }
        holder.title.setText(mTitle);
        holder.count.setText(String.valueOf(mCount));
        return convertView;
    }

    private static final class ViewHolder {
        TextView title;
        TextView count;
    }
}
