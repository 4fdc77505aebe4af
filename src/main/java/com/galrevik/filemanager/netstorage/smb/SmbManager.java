package com.galrevik.filemanager.netstorage.smb;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.netstorage.AuthStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved SMB hosts: adds, changes, deletes and lists them in AuthStorage under the SMB type.
 */
public class SmbManager {
	private static final String TAG = "SmbManager";

	/**
	 * The net storage type of SMB: its protocol id in TGlobalPath, its type in AuthStorage and in
	 * the session-invalid broadcast.
	 */
	public static final int TYPE = 2;

	private static SmbManager gInstance = null;

	private SmbManager() {

	}

	public static synchronized SmbManager getInstance(Context context) {
		if (null == gInstance) {
			gInstance = new SmbManager();
		}
		return gInstance;
	}

	/**
	 * Saves the host under strName; a host saved under that name before is replaced.
	 */
	public void setHost(Context context, String strName, String strRootUrl, String strUserName,
			String strPassword, boolean bAnonymous) {
		SmbAuthData data = new SmbAuthData();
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
	public List<SmbAuthData> getAuthList(Context context) {
		List<SmbAuthData> ret = new ArrayList<SmbAuthData>();
		for (AuthStorage.BaseAuthData data : AuthStorage.getInstance(context).getAllAuthDatas(TYPE)) {
			ret.add((SmbAuthData) data);
		}
		return ret;
	}
}
