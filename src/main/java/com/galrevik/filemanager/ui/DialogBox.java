/*
 * Builds AlertDialogs from string resource ids for the title and message, with a positive button
 * and an optional negative button.
 */
package com.galrevik.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galrevik.filemanager.R;

public class DialogBox {
	private static final String TAG = DialogBox.class.getSimpleName();

	public static Dialog createMessageDialog(Context context, int titleID, int msgID) {
		// One-button form: the positive button only dismisses, and passing a null negative
		// listener leaves out the negative button.
		return createMessageDialog(context, titleID, msgID, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);

	}

	public static Dialog createMessageDialog(Context context, int titleID, int msgID, DialogInterface.OnClickListener posiListener,
			DialogInterface.OnClickListener negaListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleID);
		builder.setMessage(msgID);
		builder.setPositiveButton(R.string.positive_btn, posiListener);
		// The negative button is added only when a listener is supplied.
		if (negaListener != null) {
			builder.setNegativeButton(R.string.negative_btn, negaListener);
		}
		return builder.create();
	}


}
