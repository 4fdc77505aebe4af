/*
 * Binds one BaseFile to a row of the docs list layout: its name, then either its path or its
 * modify date and size, a thumbnail or type icon, and a check mark. getView fills a new or
 * recycled row. A click on the check area flips the inherited mChecked flag, redraws the mark and
 * reports the change through onCheckBoxClick. setImageResizer must be called before getView for
 * image files to get thumbnails rather than type icons.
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
import com.galrevik.filemanager.common.FileIconManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TimeUtils;

public class DownloadListViewItem extends BaseListViewItem<BaseFile> {
	private final static String TAG = DownloadListViewItem.class.getSimpleName();
	private ImageResizer mImageResizer;
	/**
	 * Display mode from the constructor: -1 puts the path in the date field, and any other value
	 * shows the date and the size.
	 */
	private int mType = 0;

	public DownloadListViewItem(Context context, BaseFile file, int type) {
		super(context, file);
		mType = type;
	}

	public void setImageResizer(ImageResizer imageResizer) {
		mImageResizer = imageResizer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and looked up only for a new row; a recycled row already
		// carries its ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_docs_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_music_title);
			holder.date = (TextView) convertView.findViewById(R.id.txt_doc_date);
			holder.size = (TextView) convertView.findViewById(R.id.txt_doc_size);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.cb_music);
			holder.cbLayout = (FrameLayout) convertView.findViewById(R.id.layout_cb);
			holder.img = (ImageView) convertView.findViewById(R.id.doc_img);
			convertView.setTag(holder);
			holder.cbLayout.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mData.getFileName());
		if (mType == -1) {

			holder.date.setText(mData.getPath());

		} else {
			holder.date.setText(TimeUtils.getInstance(mContext).convertMillisToDate(mData.getModifyTime()));
			holder.size.setText(Formatter.formatFileSize(mContext, mData.getSize()));
		}

		// Images get a thumbnail loaded by the resizer. Any other file, or any file while no
		// resizer is set, falls back to its type icon, and a nonzero resource id is preferred over
		// the drawable.
		if (FileUtils.isImg(mData.getPath()) && mImageResizer != null) {
			mImageResizer.loadImage(mData.getPath(), holder.img);
		} else {

			FileIconManager.FileTypeData data = mData.getFileTypeData(mContext);
			if (data.iconResId != 0) { // 有图标资源
				holder.img.setImageResource(data.iconResId);
			} else if (data.iconDrawable != null) { // 有drawable
				holder.img.setImageDrawable(data.iconDrawable);
			}

		}
		setChecked(holder.checkBox, mChecked);
		final ViewHolder tmpHolder = holder;
		// The listener is set again on each bind so that a recycled row toggles the item it shows
		// now, not the one it showed before.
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
	 * Empty hook run after each toggle with the new state and the file; subclasses override it to
	 * react to selection.
	 */
	public void onCheckBoxClick(boolean isChecked, BaseFile file) {
	};

	public BaseFile getDoc() {
		return mData;
	}

	private static final class ViewHolder {
		public TextView title;
		public TextView date;
		public ImageView checkBox;
		public FrameLayout cbLayout;
		public TextView size;
		public ImageView img;
	}
}
