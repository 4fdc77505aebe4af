/*
 * Serves as SimpleAdapter's ViewBinder: for each row view and value it either binds the value
 * itself and returns true, or returns false so that SimpleAdapter applies its own binding.
 */
package com.galrevik.filemanager.app2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galrevik.filemanager.ui.customview.TCheckBox;

/**
 * Binds the row values SimpleAdapter cannot bind itself: an icon Drawable (or none) to an
 * ImageView and a Boolean to a TCheckBox. Texts are left to SimpleAdapter.
 */
public class MyListBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// A null value is accepted and clears the image, so a row whose icon could not be loaded
		// shows none.
		if (view instanceof ImageView && (data == null || data instanceof Drawable)) {
			((ImageView) view).setImageDrawable((Drawable) data);
			return true;
		}
		if (view instanceof TCheckBox && data instanceof Boolean) {
			((TCheckBox) view).setChecked((Boolean) data);
			return true;
		}
		return false;
	}
}
