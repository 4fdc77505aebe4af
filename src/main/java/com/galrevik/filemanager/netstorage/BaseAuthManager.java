package com.galrevik.filemanager.netstorage;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved hosts of one net storage type: adds, changes, deletes and lists them in AuthStorage
 * under that type. T is the class AuthStorage keeps the type's entries in.
 */
public abstract class BaseAuthManager<T extends AuthStorage.BaseAuthData> {
	private final int mType;

	protected BaseAuthManager(int nType) {
		mType = nType;
	}

	/**
	 * An empty entry of the type's class.
	 */
	protected abstract T newAuthData();

	/**
	 * Saves the host under strName; a host saved under that name before is replaced.
	 */
	public void setHost(Context context, String strName, String strRootUrl, String strUserName,
			String strPassword, boolean bAnonymous) {
		T data = newAuthData();
		data.mName = strName;
		data.mRootUrl = strRootUrl;
		data.mUserName = strUserName;
		data.mPassword = strPassword;
		data.mAnonymous = bAnonymous;
		AuthStorage.getInstance(context).setAuthData(mType, data);
		Log.d(getClass().getSimpleName(), "host saved: " + strName);
	}

	/**
	 * Deletes the host saved under strName. False when there was none.
	 */
	public boolean removeAuthData(Context context, String strName) {
		return AuthStorage.getInstance(context).removeAuthData(mType, strName);
	}

	/**
	 * The saved hosts in saving order; empty, never null, when there is none. AuthStorage makes
	 * the entries of the type as T.
	 */
	@SuppressWarnings("unchecked")
	public List<T> getAuthList(Context context) {
		List<T> ret = new ArrayList<T>();
		for (AuthStorage.BaseAuthData data : AuthStorage.getInstance(context).getAllAuthDatas(mType)) {
			ret.add((T) data);
		}
		return ret;
	}
}
