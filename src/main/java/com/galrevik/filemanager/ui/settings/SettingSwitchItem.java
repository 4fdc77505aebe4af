/*
 * Wraps a settings row whose check box image is driven by the subclass's saved state. The order of
 * calls is create, then the title and icon setters, then show. show paints the box and attaches
 * the tap listener. Every tap reads isEnable again, asks onClick to apply the opposite value, and
 * repaints from isEnable only when onClick reports success. The box therefore always shows the
 * saved state and never a value the user only asked for.
 */
package com.galrevik.filemanager.ui.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A settings row with a title and an on/off box. The row shows the state isEnable() reads; a
 * tap asks onClick for the other state, and the box changes only when onClick returns true.
 * Bind it with create, then set the title and icons, then show.
 */
public abstract class SettingSwitchItem {

	private View mRoot;
	/** The title; a row may give it a tap of its own. */
	protected TextView title;
	private ImageView mCheckbox;
	/**
	 * The icon ids hold 0 until their setters run. Set them before show, because refresh passes
	 * them straight to setImageResource.
	 */
	private int mCheckedIcon;
	private int mUncheckedIcon;

	/**
	 * Binds the row view and finds its title and box in it.
	 */
	public void create(View rowView, int titleId, int checkboxId) {
		mRoot = rowView;
		title = (TextView) rowView.findViewById(titleId);
		mCheckbox = (ImageView) rowView.findViewById(checkboxId);
	}

	public SettingSwitchItem setTitle(int resId) {
		title.setText(resId);
		return this;
	}

	public SettingSwitchItem setCheckedIcon(int resId) {
		mCheckedIcon = resId;
		return this;
	}

	public SettingSwitchItem setUncheckedIcon(int resId) {
		mUncheckedIcon = resId;
		return this;
	}

	/**
	 * Shows the current state and starts taking taps on the row.
	 */
	public void show() {
		// The box is painted before taps are accepted, so the first tap already sees the saved
		// state shown.
		refresh();
		mRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target is the opposite of the saved state, not of the image, so the two
				// cannot drift apart.
				boolean enable = !isEnable();
				if (SettingSwitchItem.this.onClick(enable)) {
					// When onClick returns false the box is not repainted and keeps showing the
					// old state.
					refresh();
				}
			}
		});
	}

	private void refresh() {
		boolean enable = isEnable();
		mCheckbox.setImageResource(enable ? mCheckedIcon : mUncheckedIcon);
		// setSelected mirrors the state so that selector drawables or colour states on the box
		// follow it as well.
		mCheckbox.setSelected(enable);
	}

	/**
	 * The saved state of the setting.
	 */
	protected abstract boolean isEnable();

	/**
	 * The user asks for enable. Returns true when the setting now has that state.
	 */
	protected abstract boolean onClick(boolean enable);
}
