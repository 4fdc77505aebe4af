/*
 * A single callback with no arguments; TListView calls it once per removal, even when nothing was
 * animated.
 */
package com.galrevik.filemanager.ui.customview;

/**
 * Called when a list row animation, such as the one TListView plays for removed rows, has
 * finished.
 */
public interface OnAnimatorEndListener {
	void onAnimatorEnd();
}
