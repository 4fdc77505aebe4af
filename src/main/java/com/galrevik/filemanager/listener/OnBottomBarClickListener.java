package com.galrevik.filemanager.listener;

import android.view.View;

/**
 * Implemented by pages that handle the clicks on buttons of their host activity's layout. The
 * host's onClick (the android:onClick target of those buttons) forwards the clicked view to the
 * page that is currently shown.
 */
public interface OnBottomBarClickListener {

	/**
	 * @param v the clicked button
	 */
	void onClick(View v);
}
