/*
 * Renders one music track as a list row with title, singer and album, plus an optional checkbox.
 * mLayoutType decides which of singer and album are hidden and which are filled. A row is inflated
 * once with its views cached in a ViewHolder tag, then rebound on every call. Tapping the checkbox
 * frame flips the shared mChecked flag, repaints through BaseListViewItem.setChecked, then calls
 * the onCheckBoxClick hook.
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

public class AudioDetailListViewItem extends BaseListViewItem<MusicVo> {
    @SuppressWarnings("unused")
    private static final String TAG = "AudioDetailListViewItem";
    /**
     * Values 1 to 4 are handled. Any other value hides nothing and fills only the title.
     */
    private int mLayoutType;
    /**
     * When false, the checkbox frame is hidden and no toggle listener is attached.
     */
    private boolean mSelectable = true;

    public AudioDetailListViewItem(Context mContext, MusicVo music, int layoutType, boolean selectable) {
        super(mContext, music);
        mLayoutType = layoutType;
        mSelectable = selectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listview_music_item, null);
            holder.title = (TextView) convertView
                    .findViewById(R.id.txt_music_title);
            holder.singer = (TextView) convertView.findViewById(R.id.txt_music_singer);
            holder.singerLabel = (TextView) convertView.findViewById(R.id.txt_music_singer_label);
            holder.albums = (TextView) convertView.findViewById(R.id.txt_music_albums);
            holder.albumsLabel = (TextView) convertView.findViewById(R.id.txt_music_albums_label);
            holder.checkBox = (ImageView) convertView
                    .findViewById(R.id.cb_music);
            holder.cbLayout = (FrameLayout) convertView
                    .findViewById(R.id.layout_cb);
            convertView.setTag(holder);

            // Visibility is applied only when a row is inflated, so a recycled row keeps whatever
            // the inflating item hid.
            setLayoutType(holder);

            if (!mSelectable) {
                holder.cbLayout.setVisibility(View.GONE);
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding runs on every call, for fresh and recycled rows alike.
        setTextValue(holder, mData);
        // This also repaints the row background, using the checkbox's grandparent view.
        setChecked(holder.checkBox, mChecked);

        // The listener is replaced on each bind so it captures this item's holder and data rather
        // than those of the item that last used the recycled row.
        if (mSelectable) {
            holder.cbLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The flag flips before the repaint and the hook call, so both see the new
                    // state.
                    mChecked = !mChecked;
                    setChecked(holder.checkBox, mChecked);
                    onCheckBoxClick(mChecked, mData);
                }
            });
        }

        return convertView;
    }

    // layout type 1 shows the singer only, type 2 shows the album only
    public void setLayoutType(ViewHolder holder) {
        // Types 3 and 4 fall through the switch and hide neither field.
        switch (mLayoutType) {
            case 1: {
                holder.albums.setVisibility(View.GONE);
                holder.albumsLabel.setVisibility(View.GONE);
                break;
            }
            case 2: {
                holder.singer.setVisibility(View.GONE);
                holder.singerLabel.setVisibility(View.GONE);
                break;
            }
        }
    }

    public void setTextValue(ViewHolder holder, MusicVo music) {
        holder.title.setText(music.getTitle());
        // Types 3 and 4 fill both fields. Any other type sets only the title and leaves the singer
        // and album views untouched.
        switch (mLayoutType) {
            case 1: {
                holder.singer.setText(StringUtils.getSingerName(music.getSinger()));
                break;
            }
            case 2: {
                holder.albums.setText(StringUtils.getAlbumsName(music.getAblum()));
                break;
            }
            case 3: {
                holder.singer.setText(StringUtils.getSingerName(music.getSinger()));
                holder.albums.setText(StringUtils.getAlbumsName(music.getAblum()));
                break;
            }
            case 4: {
                holder.singer.setText(StringUtils.getSingerName(music.getSinger()));
                holder.albums.setText(StringUtils.getAlbumsName(music.getAblum()));
                break;
            }
        }
    }

    /**
     * The hook is empty here. It receives the new checked state after the checkbox has been
     * repainted.
     */
    public void onCheckBoxClick(boolean isChecked, MusicVo music) {

    }

    /**
     * Returns the same object as getData.
     */
    public MusicVo getMusic() {
        return mData;
    }

    public static final class ViewHolder {
        public TextView title, singer, singerLabel, albums, albumsLabel, size;
        public ImageView checkBox;
        public FrameLayout cbLayout;
    }
}
