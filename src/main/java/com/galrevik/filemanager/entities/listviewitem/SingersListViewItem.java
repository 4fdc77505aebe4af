/*
 * Shows one music group as a row with its description and the number of items it holds. The row
 * has no selection state, and its onClick does nothing.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.music.MusicGroup;

/**
 * 音乐播放界面的ListViewItem
 */
public class SingersListViewItem extends BaseListViewItem<MusicGroup.GroupData> {
	private final static String TAG = SingersListViewItem.class.getSimpleName();

	public SingersListViewItem(Context context, MusicGroup.GroupData music) {
		super(context, music);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_music_group_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_music_title);
			holder.size = (TextView) convertView.findViewById(R.id.txt_music_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mData.mDescription);
		// Concatenating with an empty string turns the count into text, so 12 becomes "12";
		// passing the int alone to setText would be read as a string resource id.
		holder.size.setText(mData.mItemsCount + "");
		return convertView;
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * Gives callers the group behind this row, for example to open it when the row is chosen.
	 */
	public MusicGroup.GroupData getGroup() {
		return mData;
	}

	public static final class ViewHolder {
		public TextView title;
		public TextView size;
	}
}
