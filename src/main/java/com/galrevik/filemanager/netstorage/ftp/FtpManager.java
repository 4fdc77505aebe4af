package com.galrevik.filemanager.netstorage.ftp;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.netstorage.AuthStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved FTP hosts: adds, changes, deletes and lists them in AuthStorage under the FTP type.
 */
public class FtpManager {
	private static final String TAG = "FtpManager";

	/**
	 * The net storage type of FTP: its protocol id in TGlobalPath, its type in AuthStorage and in
	 * the session-invalid broadcast.
	 */
	public static final int TYPE = 3;

	private static FtpManager gInstance = null;

	private FtpManager() {

	}

	public static synchronized FtpManager getInstance(Context context) {
		if (null == gInstance) {
			gInstance = new FtpManager();
		}
		return gInstance;
	}

	/**
	 * Saves the host under strName; a host saved under that name before is replaced.
	 */
	public void setHost(Context context, String strName, String strRootUrl, String strUserName,
			String strPassword, boolean bAnonymous) {
		FtpAuthData data = new FtpAuthData();
		data.mName = strName;
		data.mRootUrl = strRootUrl;
		data.mUserName = strUserName;
		data.mPassword = strPassword;
		data.mAnonymous = bAnonymous;
		AuthStorage.getInstance(context).setAuthData(TYPE, data);
		Log.d(TAG, "host saved: " + strName);
	}

	/**
	 * Deletes the host saved under strName. False when there was none.
	 */
	public boolean removeAuthData(Context context, String strName) {
		return AuthStorage.getInstance(context).removeAuthData(TYPE, strName);
	}

	/**
	 * The saved hosts in saving order; empty, never null, when there is none.
	 */
	public List<FtpAuthData> getAuthList(Context context) {
		List<FtpAuthData> ret = new ArrayList<FtpAuthData>();
		for (AuthStorage.BaseAuthData data : AuthStorage.getInstance(context).getAllAuthDatas(TYPE)) {
			ret.add((FtpAuthData) data);
		}
		return ret;
	}
}
