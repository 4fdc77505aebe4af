/*
 * Renders one document as a list row with name, modified date, formatted size and a type icon. The
 * checkbox can be hidden through the selectable flag. A row is inflated once with its views cached
 * in a ViewHolder tag and rebound on each call. Tapping the checkbox frame flips mChecked,
 * repaints, and calls onCheckBoxClick.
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
import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.utils.TimeUtils;

public class DocsDetailListViewItem extends BaseListViewItem<FileInfo>{
    private static final String TAG = DocsDetailListViewItem.class.getSimpleName();
	/**
	 * When false, the checkbox frame is hidden and no toggle listener is attached.
	 */
	private boolean mSelectable = true;
	public DocsDetailListViewItem(Context mContext, FileInfo doc, boolean selectable) {
		super(mContext, doc);
		mSelectable = selectable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_docs_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.txt_music_title);
			holder.date = (TextView) convertView.findViewById(R.id.txt_doc_date);
			holder.size = (TextView) convertView.findViewById(R.id.txt_doc_size);
			holder.checkBox = (ImageView) convertView
					.findViewById(R.id.cb_music);
			holder.cbLayout = (FrameLayout) convertView
					.findViewById(R.id.layout_cb);

			holder.img = (ImageView)convertView.findViewById(R.id.doc_img);

			// Hidden only when the row is inflated, so this depends on the item that created the
			// view.
			if (!mSelectable) {
				holder.cbLayout.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
			// The holder is also stored on the checkbox frame, alongside the row itself.
			holder.cbLayout.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mData.getFileName());
		// The date comes from the modify time through the shared TimeUtils instance. The size is
		// formatted by Android's Formatter for the context's locale.
		holder.date.setText(TimeUtils.getInstance(mContext).convertMillisToDate(mData.getModifyTime()));
		holder.size.setText(Formatter.formatFileSize(mContext, mData.getSize()));
		// The icon resource is chosen from the file's type data.
		holder.img.setImageResource(mData.getFileTypeData(mContext).iconResId);
		setChecked(holder.checkBox, mChecked);

        // The listener is re-attached on each bind so it captures this item's holder and data, not
        // those of a previous owner of the recycled row.
        if (mSelectable) {
            holder.cbLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mChecked = !mChecked;
                    setChecked(holder.checkBox, mChecked);
                    onCheckBoxClick(mChecked, mData);
                }
            });
        }

		return convertView;
	}

	/**
	 * The hook is empty here. It gets the new checked state after the repaint.
	 */
	public void onCheckBoxClick(boolean isChecked, FileInfo doc) {

	}

	/**
	 * Returns the same object as getData.
	 */
	public FileInfo getDoc() {
		return mData;
	}

	public static final class ViewHolder {
		public TextView title, size, date;
		public ImageView checkBox, img;
		public FrameLayout cbLayout;
	}
}
