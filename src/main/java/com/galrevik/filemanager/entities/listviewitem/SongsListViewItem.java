/*
 * Builds one row of a song list from a MusicVo. On first use it inflates the row layout and keeps
 * its child views in a ViewHolder stored as the row's tag. Every call then fills in the title,
 * singer and album text and draws the check image from mChecked. A tap on the check-box area flips
 * mChecked, redraws the image and reports the new state through onCheckBoxClick.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.utils.StringUtils;

public class SongsListViewItem extends BaseListViewItem<MusicVo> {

    private static final String TAG = SongsListViewItem.class.getSimpleName();

    public SongsListViewItem(Context context, MusicVo entity) {
        super(context, entity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row is reused as is, so it must come from this class: its tag is cast
        // straight to this ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView =
                    LayoutInflater.from(mContext).inflate(R.layout.listview_music_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.txt_music_title);
            holder.singer = (TextView) convertView.findViewById(R.id.txt_music_singer);
            holder.albums = (TextView) convertView.findViewById(R.id.txt_music_albums);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.cb_music);
            holder.cbLayout = (FrameLayout) convertView.findViewById(R.id.layout_cb);

            convertView.setTag(holder);
            holder.cbLayout.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text and check state are set on every call, not only after inflating, because a recycled
        // row still shows whatever item it last displayed.
        holder.title.setText(mData.getTitle());
        holder.singer.setText(StringUtils.getSingerName(mData.getSinger()));
        holder.albums.setText(StringUtils.getAlbumsName(mData.getAblum()));

        setChecked(holder.checkBox, mChecked);

        // The listener is replaced on each call so that a tap acts on this item's mChecked and
        // mData, even when the row was first built for another item.
        holder.cbLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChecked = !mChecked;
                setChecked(holder.checkBox, mChecked);
                onCheckBoxClick(mChecked, mData);
            }
        });

        return convertView;
    }

    /**
     * This method is empty here and runs after each check toggle with the new state; subclasses
     * override it to react to selection.
     */
    public void onCheckBoxClick(boolean isChecked, MusicVo song) {

    }

    public MusicVo getSong() {
        return mData;
    }

    private static final class ViewHolder {
        public TextView title;
        public TextView singer;
        public TextView albums;
        public ImageView checkBox;
        public FrameLayout cbLayout;
    }
}
