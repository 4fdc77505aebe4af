/*
 * Backs a single-choice list of encoding names. setEncode picks the checked row by name, a tap on
 * a row moves the check to it, and getEncodeType or getCheckPos read the choice back. Each change
 * calls notifyDataSetChanged so every visible row is drawn again with its check state.
 */
package com.galrevik.filemanager.notepad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of the notepad's encoding dialog, one checked at a time. Tapping a row checks it; the
 * dialog reads the choice when its OK button is pressed.
 */
public class EncodeListApdater extends BaseAdapter {

	private Context mContext;
	private List<String> mEncodeNames;
	/**
	 * Starts at 0, so the first row is checked until setEncode or a tap says otherwise.
	 */
	private int mCheckPos = 0;

	public EncodeListApdater(Context context, List<String> encodeNames) {
		mContext = context;
		mEncodeNames = encodeNames;
	}

	/**
	 * Checks the row named encodeType (ignoring case), or the first row when none is.
	 */
	public void setEncode(String encodeType) {
		mCheckPos = 0;
		for (int i = 0; i < mEncodeNames.size(); i++) {
			if (mEncodeNames.get(i).equalsIgnoreCase(encodeType)) {
				mCheckPos = i;
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Name of the checked row.
	 */
	public String getEncodeType() {
		// Assumes the list is not empty, because position 0 is read even when nothing was ever
		// matched.
		return mEncodeNames.get(mCheckPos);
	}

	public int getCheckPos() {
		return mCheckPos;
	}

	@Override
	public int getCount() {
		return mEncodeNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mEncodeNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) convertView;
		if (view == null) {
			view = (CheckedTextView) LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		view.setText(mEncodeNames.get(position));
		// Set on every bind because a recycled row keeps the check state of the row it showed
		// before.
		view.setChecked(position == mCheckPos);
		// Replaced on every bind so that a recycled row reports its new position, not the one it
		// was first made for.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckPos = position;
				notifyDataSetChanged();
			}
		});
		return view;
	}
}
