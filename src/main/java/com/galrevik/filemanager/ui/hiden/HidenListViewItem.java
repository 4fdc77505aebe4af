/*
 * Binds one row of a hidden-folder list. The row shows the folder's name, item count and path,
 * either a thumbnail or a plain folder icon, and a button that toggles the folder between hidden
 * and restored. getView inflates a row or reuses one through its ViewHolder tag, fills it from the
 * folder, and wires the toggle. The toggle flips mIsHided, updates the button text and the greying
 * through grayItem, then calls onRestore or onHide with the folder path. grayItem reads icon
 * visibility that getView must set first, and mIsSelected drives the row background both at bind
 * time and through setSelected.
 */
package com.galrevik.filemanager.ui.hiden;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.datacenter.BaseMediaFolder;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageResizer;

public class HidenListViewItem extends ListViewCustomItem {

	private Context mContext;
	private ImageResizer mImageResizer;
	/**
	 * When non-null, the row shows a thumbnail that the image resizer loads from this object; when
	 * null, the plain folder icon (icon2) is shown instead.
	 */
	private Object mFirstObj;
	protected BaseMediaFolder mFolder;
	/**
	 * True while the folder is hidden: the button then offers restore and the row is greyed. The
	 * toggle flips it in place, so the state outlives a single bind.
	 */
	protected boolean mIsHided = false;
	private boolean mIsSelected;

	public HidenListViewItem(Context context, BaseMediaFolder folder,
			ImageResizer resizer, Object firstObj, boolean isHided) {
		this.mContext = context;
		this.mFolder = folder;
		this.mImageResizer = resizer;
		this.mFirstObj = firstObj;
		this.mIsHided = isHided;
	}

	public BaseMediaFolder getData() {
		return mFolder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder finalHolder;
		ViewHolder holder;
		// A recycled row is reused only if its tag is a ViewHolder; otherwise a fresh row is
		// inflated, and its child views are looked up once and cached in the tag.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_hiden_folder_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.file_title);
			holder.fileNum = (TextView) convertView
					.findViewById(R.id.file_num);
			holder.filePath = (TextView) convertView
					.findViewById(R.id.file_path);
			holder.iconLayout = convertView.findViewById(R.id.icon_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.iconGray = convertView.findViewById(R.id.icon_gray);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
			holder.btHideOrRestore = convertView
					.findViewById(R.id.bt_hide_remove);
			holder.btText = (TextView) holder.btHideOrRestore
					.findViewById(R.id.text);
			convertView.setTag(holder);
		}

		holder.title.setText(mFolder.mFolderName);
		holder.fileNum.setText(" (" + mFolder.mItemsCount + ")");
		holder.filePath.setText(mFolder.mFolderPath);
		// Which icon area shows is set on every bind from whether this item has a first object,
		// since a recycled row may come from a folder with or without one. grayItem relies on it.
		holder.iconLayout.setVisibility(mFirstObj != null ? View.VISIBLE
				: View.GONE);
		holder.icon2.setVisibility(mFirstObj != null ? View.GONE
				: View.VISIBLE);
		if (mFirstObj != null) {
			mImageResizer.loadImage(mFirstObj, holder.icon);
		}
		// Row clicks go through mClickListener to onClick(View), which does nothing in this class.
		convertView.setOnClickListener(mClickListener);
		finalHolder = holder;
		holder.btHideOrRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state before the flip picks the callback: a hidden folder is restored and a
				// shown one is hidden. Example: with mIsHided true, a click sets it false, the
				// text becomes the hide label, the grey is removed, then onRestore gets the path.
				boolean isHided = mIsHided;
				mIsHided = !mIsHided;
				finalHolder.btText
						.setText(mIsHided ? R.string.bt_restore : R.string.bt_hide);
				grayItem(finalHolder, mIsHided);
				if (isHided) {
					onRestore(mFolder.mFolderPath);
				} else {
					onHide(mFolder.mFolderPath);
				}
			}
		});
		// Text and greying are set again on every bind, because a recycled row keeps whatever the
		// previous folder left on it.
		holder.btText.setText(mIsHided ? R.string.bt_restore : R.string.bt_hide);
		
		grayItem(holder, mIsHided);
		
		convertView.setBackgroundResource(isSelected() ? R.color.black_40 : R.drawable.list_selector_bg);
		return convertView;
	}



	private void grayItem(ViewHolder holder, boolean isHided) {
		int textStyle;
		if (isHided) {
			textStyle = R.style.myTextApprearence_small_second;
		} else {
			textStyle = R.style.myTextApprearence_small;
		}
		holder.title.setTextAppearance(mContext, textStyle);
		holder.fileNum.setTextAppearance(mContext, textStyle);
		// gray icon
		if (holder.icon2.getVisibility() == View.VISIBLE) {
			holder.icon2.setImageResource(isHided ? R.drawable.ic_folder_gray : R.drawable.ic_folder);
		} else if (holder.iconLayout.getVisibility() == View.VISIBLE){
			holder.iconGray.setVisibility(isHided ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		
	}

	@Override
	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public void setSelected(View v, boolean isSelected) {
		mIsSelected = isSelected;
		if (v != null) {
			v.setBackgroundResource(isSelected() ? R.color.black_40
					: R.drawable.list_selector_bg);
		}
	}

	/**
	 * Called by the toggle with the folder path after the state has flipped; the body is empty
	 * here, so any action comes from an override.
	 */
	public void onHide(String folderPath) {
		
	}
	
	public void onRestore(String folderPath) {
		
	}
	
	/**
	 * Created once per item and set on every row this item binds, so all of them share it.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 HidenListViewItem.this.onClick(v);
		}
	};

	static class ViewHolder {
		TextView title;
		TextView fileNum;
		TextView filePath;
		ImageView icon;
		ImageView icon2;
		View iconGray;
		View iconLayout;
		View btHideOrRestore;
		TextView btText;
	}

}
