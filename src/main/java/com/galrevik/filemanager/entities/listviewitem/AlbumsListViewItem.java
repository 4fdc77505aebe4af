/*
 * Renders one music group as a list row showing its description and item count. It follows the
 * view-holder pattern: a row is inflated once, its TextViews are cached in the view's tag, and
 * recycled rows only rebind text.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.music.MusicGroup;

public class AlbumsListViewItem extends BaseListViewItem<MusicGroup.GroupData> {
    @SuppressWarnings("unused")
    private static final String TAG = "MusicListViewItem";

    public AlbumsListViewItem(Context mContext, MusicGroup.GroupData music) {
        super(mContext, music);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflates only when the list supplies no recycled view. The holder is stored as the
            // tag so later calls can skip the findViewById lookups.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listview_music_group_item, null);
            holder.title = (TextView) convertView
                    .findViewById(R.id.txt_music_title);
            holder.size = (TextView) convertView
                    .findViewById(R.id.txt_music_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mData.mDescription);
        // Concatenating with an empty string passes a CharSequence. Passing the int directly would
        // call TextView.setText(int), which treats it as a string resource id.
        holder.size.setText("" + mData.mItemsCount);
        return convertView;
    }

    /**
     * Clicks are ignored by this item.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Returns the same object as getData.
     */
    public MusicGroup.GroupData getGroup() {
        return mData;
    }

    public static final class ViewHolder {
        public TextView title;
        public TextView size;
    }
}
