/*
 * Adapts a list of archived entries to a ListView through a SimpleAdapter backed by one map per
 * row, holding the icon, name, directory flag, entry object and, except for the ".." row, a
 * checked flag. updateList rebuilds the rows, and the check-related methods read or flip the
 * checked flag in place and then refresh the adapter. Row and checkbox clicks are passed to an
 * IItemOnClickListener as list positions.
 */
package com.galrevik.filemanager.archiver;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.FileIconManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiverDataRender {
	private List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mAdapter = null;
	private Context mContext = null;
	/**
	 * Keys into each row map. Only the icon, title and checked keys are bound to views, while the
	 * other two carry data for callers.
	 */
	private static final String DATA_KEY_ICON = "1";
	private static final String DATA_KEY_TITLE = "2";
	private static final String DATA_KEY_CHECKED = "3";
	private static final String DATA_KEY_DIRECTORY = "4";
	private static final String DATA_KEY_ARCHIVE_FILE = "5";
	
	public interface IItemOnClickListener {
		public void onItemClicked(int nPosition);
		public boolean onItemLongClicked(int nPosition);
		public void onCheckBoxClicked(int nPosition);
	}

	public ArchiverDataRender(Context context, final IItemOnClickListener listener) {
		// The context is required because the icon lookup and the checkbox drawables both need it.
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		this.mContext = context;
		
		String strFrom[] = { DATA_KEY_ICON, DATA_KEY_TITLE, DATA_KEY_CHECKED };
		int[] nTo = new int[] { R.id.archiver_list_view_item_icon, R.id.archiver_list_view_item_title,
				R.id.archiver_list_view_item_checkbox };
		mAdapter = new SimpleAdapter(context, mDataList, R.layout.archiver_list_view_item, strFrom, nTo) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View ret = super.getView(position, convertView, parent);
				View vCheckBox = ret.findViewById(R.id.archiver_list_view_checkbox_button);
				// The position is stored as a tag on both the row and its checkbox because
				// recycled views get new positions, and the listeners read the tag at click time.
				vCheckBox.setTag(Integer.valueOf(position));
				ret.setTag(Integer.valueOf(position));
				if (listener != null) {
					ret.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									int ocPosition = (Integer) view.getTag();
									listener.onItemClicked(ocPosition);
								}

					});

					ret.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									int ocPosition = (Integer) view.getTag();
									return listener.onItemLongClicked(ocPosition);
								}

							});

					vCheckBox.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									int ocPosition = (Integer) view.getTag();
									listener.onCheckBoxClicked(ocPosition);
								}

							});
				}
				return ret;
			}

		};

		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean ret = true;
				// A Drawable or a Boolean (checked state) is shown. A null value hides the view,
				// which is how the ".." row, having no checked key, loses its checkbox.
				if (view instanceof ImageView && data instanceof Drawable) {
					view.setVisibility(View.VISIBLE);
					((ImageView) view).setImageDrawable((Drawable) data);
				} else if (view instanceof ImageView && data instanceof Boolean) {
					view.setVisibility(View.VISIBLE);
					int nIconResId = ((Boolean) data) ? R.drawable.icon_checked : R.drawable.icon_unchecked;
					((ImageView) view).setImageDrawable(mContext.getResources().getDrawable(nIconResId));
				} else if (view instanceof ImageView && data == null) {
					view.setVisibility(View.GONE);
				} else {
					// Returning false leaves the value to SimpleAdapter's own binding, which is
					// how the integer icon resource and the title text are set.
					ret = false;
				}
				return ret;
			}
		});
	}
	
	public BaseAdapter getAdapter() {
		return mAdapter;
	}
	
	public void updateList(List<BaseArchiver.ArchivedFile> listData) {
		if (listData != null) {
			mDataList.clear();
			for (BaseArchiver.ArchivedFile archivedFile : listData) {
				String strFileName = archivedFile.mName;
				boolean blIsDirectory = archivedFile.mIsDirectory;
				// The icon is chosen from the entry's path and its directory flag.
				int iconResId = FileIconManager.getInstance().getFileTypeData(mContext, archivedFile.mPath, blIsDirectory).iconResId;
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put(DATA_KEY_ICON, iconResId);
				listItem.put(DATA_KEY_TITLE, strFileName);
				listItem.put(DATA_KEY_DIRECTORY, blIsDirectory);
				listItem.put(DATA_KEY_ARCHIVE_FILE, archivedFile);
				// The ".." row gets no checked flag, so it can never be checked and every
				// check-related method skips it.
				if (!strFileName.equals("..")) {
					listItem.put(DATA_KEY_CHECKED, false);
				}
				mDataList.add(listItem);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public BaseArchiver.ArchivedFile getArchivedFile(int nPosition) {
		BaseArchiver.ArchivedFile ret = null;
		if (nPosition >= 0 && nPosition < mDataList.size()) {
			ret = (BaseArchiver.ArchivedFile) mDataList.get(nPosition).get(DATA_KEY_ARCHIVE_FILE);
		}
		return ret;
	}
	
	public void checkChanged(int nPosition) {
		if (nPosition >= 0 && nPosition < mDataList.size()) {
			// A row without a checked flag, such as "..", is left unchanged and no refresh is
			// triggered.
			Boolean blChecked = (Boolean) mDataList.get(nPosition).get(DATA_KEY_CHECKED);
			if (blChecked != null) {
				mDataList.get(nPosition).put(DATA_KEY_CHECKED, !blChecked);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public int getItemsCount() {
		return mDataList.size();
	}
	
	public List<BaseArchiver.ArchivedFile> getCheckedArchivedFile() {
		List<BaseArchiver.ArchivedFile> ret = new ArrayList<BaseArchiver.ArchivedFile>();
		for (Map<String, Object> dataMap : mDataList) {
			Boolean blChecked = (Boolean) dataMap.get(DATA_KEY_CHECKED);
			// The result is a new list, so callers may add to it. ArchiverActivity does this when
			// nothing is checked.
			if (blChecked != null && blChecked) {
				ret.add((BaseArchiver.ArchivedFile) dataMap.get(DATA_KEY_ARCHIVE_FILE));
			}
		}
		return ret;
	}
	
	public int getCheckedCount() {
		int nRet = 0;
		for (Map<String, Object> map : mDataList) {
			Boolean blChecked = (Boolean) map.get(DATA_KEY_CHECKED);
			nRet += ((blChecked == null)? 0 : (blChecked? 1 : 0));
		}
		return nRet;
	}
	
	public void setAllSelected(boolean blSelected) {
		for (Map<String, Object> dataItem : mDataList) {
			Boolean blChecked = (Boolean) dataItem.get(DATA_KEY_CHECKED);
			// A row without a checked flag is never given one here, so ".." stays uncheckable.
			if (blChecked != null) {
				dataItem.put(DATA_KEY_CHECKED, blSelected);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
