/*
 * Holds the process-wide Google Drive client state: the OAuth2 credential, the Drive service, one
 * HTTP transport and a table from paths to Drive file ids. checkApi must run first. It checks
 * Google Play Services, creates the credential once with the account name saved in preferences,
 * builds the Drive service and can start the account chooser. updateSessionState saves a chosen
 * account name on the shared credential, and checkAuth tests that credential with a real request.
 * unlink drops all of this state and broadcasts that the session is no longer valid.
 */
package com.galrevik.filemanager.netstorage.gdrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.ui.directory.DirectFragmentActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GDriveManager {
	/**
	 * The net storage type of Google Drive in the session-invalid broadcast (its TGlobalPath id).
	 */
	public static final int TYPE = 4;

	/**
	 * The preference file name and key both come from the class name, so the saved account lives
	 * in its own preference file.
	 */
	private static final String SP_NAME = GDriveManager.class.getName();
	private static final String SP_KEY = GDriveManager.class.getName() + "_ACCOUNT";

	private static final String APPLICATION_NAME = "File Manager";

	private static GDriveManager gInstance = null;
	private GoogleAccountCredential mCredential = null;
	private HttpTransport mHttpTransport = AndroidHttp.newCompatibleTransport();

	/**
	 * Maps a path to its Drive file id. It is filled only through putFileId and cleared by unlink.
	 */
	private Map<String, String> mFileIdTable = new HashMap<String, String>();

	private Drive mDrive = null;

	private GDriveManager() {

	}

	public static synchronized GDriveManager getInstance() {
		if (null == gInstance) {
			gInstance = new GDriveManager();
		}
		return gInstance;
	}

	/**
	 * The id comes first and the path second. The map is keyed by path, so a later put for the
	 * same path replaces the earlier id.
	 */
	public void putFileId(String strId, String strPath) {
		mFileIdTable.put(strPath, strId);
	}

	public String getFileId(String strPath) {
		return mFileIdTable.get(strPath);
	}

	public void removeFileId(String strPath) {
		mFileIdTable.remove(strPath);
	}

	public HttpTransport getHttpTransport() {
		return mHttpTransport;
	}

	/**
	 * Returns null when Play Services is not available, and otherwise returns the cached Drive.
	 * The credential and Drive are built once and kept until unlink. With connectIfNeeded and no
	 * account selected, it starts the account chooser with nRequest as the request code, and still
	 * returns the Drive.
	 */
	public synchronized Drive checkApi(Activity activity,
			boolean showServiceNotAvailableDialog, boolean connectIfNeeded,
			int nRequest) {
		Drive ret = null;
		boolean bGooglePlayService = showServiceNotAvailableDialog ? checkGooglePlayServiceAvailableWithDialog(activity)
				: checkGooglePlayServiceAvailable(activity);
		if (bGooglePlayService) {
			if (null == mCredential) {
				mCredential = GoogleAccountCredential.usingOAuth2(activity,
						Collections.singleton(DriveScopes.DRIVE));

				SharedPreferences sp = activity.getSharedPreferences(SP_NAME,
						Context.MODE_PRIVATE);
				// If nothing was saved, the account name stays null, so accountReady reports false
				// until an account is chosen.
				mCredential.setSelectedAccountName(sp.getString(SP_KEY, null));
			}

			if (null == mDrive) {
				JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
				// The Drive keeps a reference to mCredential, so an account name set on the
				// credential later applies to this same service.
				mDrive = new Drive.Builder(mHttpTransport, jsonFactory,
						mCredential).setApplicationName(APPLICATION_NAME)
						.setRootUrl(System.getProperty("gdrive.root_url", Drive.DEFAULT_ROOT_URL))
						.build();
			}

			if (connectIfNeeded) {
				if ((null == mCredential.getSelectedAccountName())
						&& (null != activity)) {
					activity.startActivityForResult(
							mCredential.newChooseAccountIntent(), nRequest);
				}
			}

			ret = mDrive;
		}
		return ret;
	}

	public Drive getDrive() {
		return mDrive;
	}

	/**
	 * execute() makes a blocking network request, so this must not run on the main thread. On a
	 * recoverable auth error it opens the consent screen for DirectFragmentActivity's result and
	 * returns false.
	 */
	public boolean checkAuth(Activity activity) {
		boolean ret = false;
		if ((null != mDrive) && (null != mCredential)) {
			try {
				// Asks only for the name field of the about resource, which is a small call that
				// fails if the credential cannot be authorised.
				mDrive.about().get().setFields("name").execute();
				ret = true;
			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				activity.startActivityForResult(e.getIntent(),
						DirectFragmentActivity.ACTIVITY_GDRIVE_REQUEST_AUTH);
			} catch (IOException e) {
				// Other I/O failures just leave the result false, without prompting the user.
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Works only from local state, with no network call. It needs both the Drive and the
	 * credential, plus a non-empty account name.
	 */
	public boolean accountReady() {
		boolean ret = false;

		if ((null != mDrive) && (null != mCredential)) {
			String accountName = mCredential.getSelectedAccountName();
			if ((null != accountName) && (!accountName.isEmpty())) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Only a user-recoverable status gives false, after an error dialog is shown. Any other
	 * status, including success, counts as available.
	 */
	public boolean checkGooglePlayServiceAvailableWithDialog(Activity activity) {
		boolean ret = false;
		if (null != activity) {
			final Activity fActivity = activity;
			final int connectionStatusCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(activity.getBaseContext());
			if (GooglePlayServicesUtil
					.isUserRecoverableError(connectionStatusCode)) {
				// The dialog is posted to the UI thread so this check can also be called from a
				// background thread. Its request code is 0.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
								connectionStatusCode, fActivity, 0);
						dialog.show();
					}
				});
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Uses the same rule as the dialog version but shows nothing, and a null context gives false.
	 */
	public boolean checkGooglePlayServiceAvailable(Context context) {
		boolean ret = false;
		if (null != context) {
			final int connectionStatusCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(context);
			if (!GooglePlayServicesUtil
					.isUserRecoverableError(connectionStatusCode)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Does nothing and returns false unless checkApi has created the credential and the name is
	 * non-empty. commit writes the name to preferences synchronously, so it survives a restart.
	 */
	public boolean updateSessionState(Context context, String strAccountName) {
		boolean ret = false;
		if ((null != mCredential) && (null != strAccountName)
				&& (!strAccountName.isEmpty())) {

			mCredential.setSelectedAccountName(strAccountName);
			SharedPreferences sp = context.getSharedPreferences(SP_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SP_KEY, strAccountName);
			editor.commit();

			ret = true;
		}
		return ret;
	}

	/**
	 * Null before checkApi, after unlink, or while no account has been chosen.
	 */
	public String getCurrentAccountName() {
		String ret = null;
		if (null != mCredential) {
			ret = mCredential.getSelectedAccountName();
		}
		return ret;
	}

	public void unlink(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		// Putting null removes the saved key, so the next checkApi starts with no account.
		sp.edit().putString(SP_KEY, null).commit();
		mFileIdTable.clear();
		// With the credential and Drive cleared, the next checkApi builds fresh objects, and the
		// path-to-id table is empty as well.
		mCredential = null;
		mDrive = null;
		// Tells listeners that the Drive session of this TYPE has ended; no extra data is sent.
		TBroadcastSender.netstoreSessionInvalid(context, TYPE, null);
	}
}
