/*
 * Shows a single-choice dialog for ringtone, notification or alarm, and on confirm flags the audio
 * file given to setFilePath in the media store and makes it the default sound of the chosen kind.
 * The list click handler only records the choice in mRingtoneType. The positive button passes that
 * choice to asyncSetRingtone, which runs setRingtone on a background thread, then shows a toast
 * and calls the listener on the UI thread. setFilePath must be called before the dialog is
 * confirmed, or setRingtone logs an error and reports failure.
 */
package com.galrevik.filemanager.ui.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.utils.StringUtils;

public class RingtoneDialogFragment extends DialogFragment {
	private final static String TAG = RingtoneDialogFragment.class.getSimpleName();
	private Context mContext;
	/**
	 * Starts as TYPE_RINGTONE to match the checked index 0 given to setSingleChoiceItems, so
	 * confirming without touching the list sets a ringtone.
	 */
	private int mRingtoneType = RingtoneManager.TYPE_RINGTONE;
	private String mFilePath;
	private Listener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
		// Kept from onCreate because onCreateDialog, the background query and the toasts all use
		// it.
		mContext = getActivity();
	}

    @Override
   	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(R.string.ringtone_dialog_title)
    			.setSingleChoiceItems(
    				new String[] { 
    					StringUtils.getStr(mContext, R.string.ringtone_ringtone),
    					StringUtils.getStr(mContext, R.string.ringtone_notification),
    					StringUtils.getStr(mContext, R.string.ringtone_alarm) 
    				}, 0,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Positions follow the order of the string array: 0 ringtone, 1
    						// notification, 2 alarm.
    						switch (which) {
    						case 0:
    							mRingtoneType = RingtoneManager.TYPE_RINGTONE;
    							break;
    						case 1:
    							mRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
    							break;
    						case 2:
    							mRingtoneType = RingtoneManager.TYPE_ALARM;
    							break;
    						default:
    							break;
    						}
    					}
    				}
    			)
    			.setNegativeButton(R.string.negative_btn, 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    				}
                }
    		)
    		.setPositiveButton(R.string.positive_btn, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dlg, int which) {
    					// Only this button applies the choice; picking an item just records it.
    					asyncSetRingtone(mRingtoneType);
    				}
    			}
    		);
    	return builder.create();
    }

	private void asyncSetRingtone(final int ringtoneType) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				return setRingtone(ringtoneType);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The result is the number of updated rows, or -1 when the path is empty or no
				// matching row is found, so 0 also counts as failure.
				if (result > 0) {
					Toast.makeText(mContext, R.string.ringtone_set_succefully, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.ringtone_set_failed, Toast.LENGTH_SHORT).show();
				}
				// Called after both success and failure.
				if (listener != null) {
					listener.onSetRingtoneFinish();
				}
			}
		}.execute();
	}
	
	/**
	 * Finds the media row whose DATA column equals the path, sets the flag column for the type,
	 * updates the rows with that path, and only if at least one changed builds the row's content
	 * URI and makes it the default of that type. Returns the update count, or -1 when nothing was
	 * looked up or found.
	 */
	private int setRingtone(int ringtoneType) {
		int updateNumber = -1;
		if (StringUtils.isEmpty(mFilePath)) {
			Log.e(TAG, "setRingtone invalid file path");
		} else {
			ContentValues cv = new ContentValues();
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(mFilePath);
			ContentResolver cr = mContext.getContentResolver();
			Cursor cursor = cr.query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[] { mFilePath }, null);
			if(null != cursor && cursor.moveToFirst() && 0 < cursor.getCount()){
				// The first column is read as text and later parsed as a long to build the row
				// URI.
				String _id = cursor.getString(0);
				switch (ringtoneType) {
				case RingtoneManager.TYPE_NOTIFICATION:
					cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					break;
				case RingtoneManager.TYPE_ALARM:
					cv.put(MediaStore.Audio.Media.IS_ALARM, true);
					break;
				case RingtoneManager.TYPE_RINGTONE:
					cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					break;
				// Sets all three flags at once and clears the music flag.
				case RingtoneManager.TYPE_ALL:
					cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					cv.put(MediaStore.Audio.Media.IS_ALARM, true);
					cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
					break;
				default:
					break;
				}
				updateNumber = cr.update(uri, cv, MediaStore.Audio.Media.DATA + "=?", new String[] { mFilePath });

				if (updateNumber > 0) {
					// For example, an id of "42" appends /42 to the audio table URI returned
					// above.
					Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(_id));
					RingtoneManager.setActualDefaultRingtoneUri(mContext, ringtoneType, newUri);
				}
			}
			// Reached both when a row was found and when it was not.
			CursorUtil.close(cursor);
		}
		return updateNumber;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		void onSetRingtoneFinish();
	}

}
