/*
 * Shows one group row of a music list from a MusicGroup.GroupData, with its description as the
 * title and its item count as the size. It inflates the group layout on first use and keeps the
 * two text views in a ViewHolder tag for reuse. Its click handler does nothing.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.music.MusicGroup;

public class YearsListViewItem extends BaseListViewItem<MusicGroup.GroupData> {

    private static final String TAG = YearsListViewItem.class.getSimpleName();

    public YearsListViewItem(Context context, MusicGroup.GroupData entity) {
        super(context, entity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView =
                    LayoutInflater.from(mContext).inflate(R.layout.listview_music_group_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.txt_music_title);
            holder.size = (TextView) convertView.findViewById(R.id.txt_music_size);

            convertView.setTag(holder);
        } else {
            // A reused row must come from this class, since its tag is cast without a check.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mData.mDescription);
        // Concatenating with an empty string turns the count into text such as "12", so setText
        // gets a character string rather than a bare number.
        holder.size.setText("" + mData.mItemsCount);

        return convertView;
    }

    public MusicGroup.GroupData getGroup() {
        return mData;
    }

    public static final class ViewHolder {
        public TextView title;
        public TextView size;
    }

    @Override
    public void onClick(View v) {

    }
}
