/*
 * Binds one FileInfo to a row of the file list layout. The row shows the name passed through
 * FileUtils.deleteExt, the size text, the suffix from CommonStaticMethods and a check mark drawn
 * from mChecked. A click on the check area flips mChecked, swaps the mark's background and passes
 * the new state to the onCheckBoxClick hook. The owner reads and writes the same flag through
 * setChecked(boolean), getChecked and isSelected.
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
import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.utils.FileUtils;

public class FileListViewItem extends ListViewCustomItem {

	/**
	 * Selection flag read on each bind; changing it through setChecked(boolean) updates the mark
	 * only when getView runs again.
	 */
	protected boolean mChecked;
	protected FileInfo file;
	private Context mContext;

	/**
	 * Leaves file null, so setFile must be called before getView, which reads the file without a
	 * check.
	 */
	public FileListViewItem(Context context) {
		this.mContext = context;
	}

	public FileListViewItem(FileInfo file, Context context) {
		this.file = file;
		this.mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_file_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.txt_file_title);
			holder.size = (TextView) convertView.findViewById(R.id.txt_file_size);
			holder.fileType = (TextView) convertView.findViewById(R.id.txt_file_type);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.cb_file);
			holder.cbLayout = (FrameLayout) convertView.findViewById(R.id.layout_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String fileName = FileUtils.deleteExt(file.getFileName());
		holder.title.setText(fileName);
		holder.size.setText(file.getSizeStr());
		holder.fileType.setText(CommonStaticMethods.getFileSuffix(file.getFileName()));
		setChecked(holder.checkBox, mChecked);
		final ViewHolder tmpHolder = holder;
		// Rebound on every getView so that a recycled row toggles this item's flag and reports
		// this item's file.
		holder.cbLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChecked = !mChecked;
				setChecked(tmpHolder.checkBox, mChecked);
				onCheckBoxClick(mChecked, file);
			}
		});
		return convertView;
	}

	/**
	 * Shows the state as the view's background: icon_checked when true, icon_unchecked when false.
	 */
	protected void setChecked(final View v, final boolean isChecked) {
		v.setBackgroundResource(isChecked ? R.drawable.icon_checked : R.drawable.icon_unchecked);
	}

	public void setChecked(boolean isChecked) {
		this.mChecked = isChecked;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public FileInfo getFile() {
		return file;
	}

	public void setFile(FileInfo file) {
		this.file = file;
	}

	@Override
	public void onClick(View view) {

	}

	public void onCheckBoxClick(boolean isClicked, FileInfo file) {
	}

	@Override
	public boolean isSelected() {
		return mChecked;
	}

	public static final class ViewHolder {
		public TextView title;
		public TextView size;
		public TextView fileType;
		public ImageView checkBox;
		public FrameLayout cbLayout;
	}

}
