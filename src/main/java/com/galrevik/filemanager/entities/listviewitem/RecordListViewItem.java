/*
 * Binds one MusicVo recording to a row showing its file name, modify date, duration, formatted
 * size and a check mark. A click on the check area flips the inherited mChecked flag, redraws the
 * mark and passes the new state and the recording to onCheckBoxClick.
 */
package com.galrevik.filemanager.entities.listviewitem;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.utils.TimeUtils;

public class RecordListViewItem extends BaseListViewItem<MusicVo> {
	private final static String TAG = "MusicListViewItem";

	public RecordListViewItem(Context context, MusicVo music) {
		super(context, music);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once for each inflated row and cached in its tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_music_recordings_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_music_title);
			holder.time = (TextView) convertView.findViewById(R.id.txt_music_time);
			holder.size = (TextView) convertView.findViewById(R.id.txt_music_size);
			holder.date = (TextView) convertView.findViewById(R.id.txt_music_date);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.cb_music);
			holder.cbLayout = (FrameLayout) convertView.findViewById(R.id.layout_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mData.getFileName());
		holder.date.setText(TimeUtils.getInstance(mContext).convertMillisToDate(mData.getModifyTime()));
		// The duration is narrowed to int before TimeUtils.getHms formats it.
		holder.time.setText(TimeUtils.getHms(mContext, (int) mData.getDuration()));
		// Formatter.formatFileSize turns the byte count into a short localized string with a unit
		// such as kB or MB.
		holder.size.setText(Formatter.formatFileSize(mContext, mData.getSize()));

		setChecked(holder.checkBox, mChecked);
		final ViewHolder tmpHolder = holder;
		// Set again on each bind so that a recycled row toggles this item and reports this
		// recording.
		holder.cbLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChecked = !mChecked;
				setChecked(tmpHolder.checkBox, mChecked);
				onCheckBoxClick(mChecked, mData);
			}
		});
		return convertView;
	}

	/**
	 * Empty hook run after every toggle; subclasses override it to track the selected recordings.
	 */
	public void onCheckBoxClick(boolean isChecked, MusicVo music) {
	};

	public static final class ViewHolder {
		public TextView title;
		public FrameLayout cbLayout;
		public TextView time;
		public TextView size;
		public ImageView checkBox;
		public TextView date;
	}
}
