/*
 * Callback through which a delete confirmation dialog reports the user's confirmation.
 */
package com.galrevik.filemanager.listener;

/**
 * Called by a delete confirmation dialog once the user has confirmed the delete.
 */
public interface OnDialogFileDeleteListener {
	void onDelete();
}
