/*
 * Wraps one settings row view. create stores the row and its two TextViews and sends taps to the
 * subclass's onClick. The setters then change the title, the second line and the background.
 * create must run before any setter, because every setter uses the views that create stores.
 */
package com.galrevik.filemanager.ui.settings;

import android.view.View;
import android.widget.TextView;

/**
 * A settings row that opens something when tapped: a title and a second line (a value such as
 * the language or the version; hidden when empty). Bind it with create.
 */
public abstract class SettingOpenItem {

	private View mRoot;
	private TextView mTitle;
	private TextView mSecondText;

	/**
	 * Binds the row view, finds its two texts and starts taking taps on it.
	 */
	public void create(View rowView, int titleId, int secondTextId) {
		mRoot = rowView;
		mTitle = (TextView) rowView.findViewById(titleId);
		mSecondText = (TextView) rowView.findViewById(secondTextId);
		mRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The qualifier is needed: inside the listener a bare onClick() would call the
				// listener's own onClick(View) overload and not the row's abstract method.
				SettingOpenItem.this.onClick();
			}
		});
	}

	public SettingOpenItem setTitle(int resId) {
		mTitle.setText(resId);
		return this;
	}

	public void setBackground(int resId) {
		mRoot.setBackgroundResource(resId);
	}

	public void setSecondText(String text) {
		mSecondText.setText(text);
		// Null and "" both hide the second line, so the title takes the row by itself. For
		// example, setSecondText("") shows no empty line below the title.
		mSecondText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The row was tapped.
	 */
	protected abstract void onClick();
}
