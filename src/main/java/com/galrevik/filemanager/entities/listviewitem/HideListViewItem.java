/*
 * Binds one hidden-file record to a row showing the file name taken from its path, the full path,
 * and either an image thumbnail or a type icon. Pressing the check area toggles nothing. It hands
 * the record to the onDelete hook, which subclasses override.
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
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.FileIconManager;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.utils.FileUtils;

public class HideListViewItem extends BaseListViewItem<HideFileManager.HideData> {
	private final static String TAG = HideListViewItem.class.getSimpleName();
	/**
	 * Optional; while it is null, every row shows a type icon, even for images.
	 */
	private ImageResizer mImageResizer;

	public HideListViewItem(Context context, HideFileManager.HideData hideData, int type) {
		super(context, hideData);
	}

	public void setImageResizer(ImageResizer imageResizer) {
		mImageResizer = imageResizer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_hide_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_hide_title);
			holder.path = (TextView) convertView.findViewById(R.id.txt_hide_path);
			holder.cbLayout = (FrameLayout) convertView.findViewById(R.id.layout_cb);
			holder.img = (ImageView) convertView.findViewById(R.id.hide_img);
			convertView.setTag(holder);
			holder.cbLayout.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(CommonStaticMethods.getFileNameFromPath(mData.path));
		holder.path.setText(mData.path);

		// A thumbnail needs both an image path and a resizer. Otherwise a file object is built
		// from the path so that the icon lookup can tell directories from files.
		if (FileUtils.isImg(mData.path) && mImageResizer != null) {
			mImageResizer.loadImage(mData.path, holder.img);
		} else {
			TFile file = TFileFactory.newFile(mContext, mData.path);
			holder.img.setImageResource(FileIconManager.getInstance().getFileTypeData(mContext, mData.path, file.isDirectory()).iconResId);
		}

		// Set on every bind so that a press on a recycled row passes the record it shows now.
		holder.cbLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete(mData);
			}
		});
		return convertView;
	}

	/**
	 * Empty hook given the row's record when its check area is pressed.
	 */
	protected void onDelete(HideFileManager.HideData data) {
	};

	public static final class ViewHolder {
		public TextView title;
		public TextView path;
		public FrameLayout cbLayout;
		public ImageView img;
	}

}
