/*
 * Persists the saved network-host logins in one private SharedPreferences file, one JSON array
 * string per net storage type. Every public method is synchronized and loads the type's whole
 * array, works on that list, and for changes writes the whole array back through save. There is no
 * cache; the preferences are the only shared state. load builds SmbAuthData or FtpAuthData by type
 * through newAuthData and drops entries without a name, and save writes only the fields that are
 * set. getInstance must be called first to attach a Context.
 */
package com.galrevik.filemanager.netstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galrevik.filemanager.netstorage.ftp.FtpAuthData;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.smb.SmbAuthData;
import com.galrevik.filemanager.netstorage.smb.SmbManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the saved logins of the network hosts. An entry is keyed by its net storage type (the
 * protocol id of TGlobalPath: 2 SMB, 3 FTP) and its profile name, which is unique per type.
 * The entries of a type live in a private preference file as one JSON array, in the order they
 * were first saved; saving a profile name again replaces that entry in place.
 */
public class AuthStorage {
	private static final String TAG = "AuthStorage";

	/**
	 * The class name is the preference file name, so moving or renaming the class changes which
	 * file is read.
	 */
	private static final String SP_NAME = AuthStorage.class.getName();
	/** The preference key of a type's entries is this prefix plus the type number. */
	private static final String SP_KEY_PREFIX = "AUTH_DATAS_";

	private static final String JSON_NAME = "name";
	private static final String JSON_ROOT_URL = "root_url";
	private static final String JSON_USER_NAME = "user_name";
	private static final String JSON_PASSWORD = "password";
	private static final String JSON_ANONYMOUS = "anonymous";

	/**
	 * One saved host. mName is the profile name (the host URL without its trailing slash),
	 * mRootUrl the URL the host opens at. With mAnonymous the user name and password are kept but
	 * not used for the login.
	 */
	public static class BaseAuthData {
		public String mName = null;
		public String mRootUrl = null;
		public String mUserName = null;
		public String mPassword = null;
		public boolean mAnonymous = false;
	}

	/**
	 * The single shared instance; getInstance replaces its mContext on every call.
	 */
	private static AuthStorage gInstance = null;

	private Context mContext = null;

	private AuthStorage() {

	}

	/**
	 * The entries are read from the preferences of context's application on each call, so
	 * nothing is cached here that could go stale.
	 */
	public static synchronized AuthStorage getInstance(Context context) {
		if (null == gInstance) {
			gInstance = new AuthStorage();
		}
		// The application context is kept, so the singleton holds no Activity.
		gInstance.mContext = context.getApplicationContext();
		return gInstance;
	}

	private SharedPreferences getSp() {
		return mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every saved entry of the type, in saving order; an empty list when there is none. Entries
	 * of SMB are SmbAuthData and of FTP FtpAuthData.
	 */
	public synchronized List<BaseAuthData> getAllAuthDatas(int nType) {
		return load(nType);
	}

	/**
	 * The entry of the type whose profile name is strName. When none is named so and strName is a
	 * path on a saved host (as the session-invalid broadcast may send it), the entry of the
	 * longest profile name that the path starts with. Null when neither is found.
	 */
	public synchronized BaseAuthData getAuthData(int nType, String strName) {
		if (null == strName) {
			return null;
		}
		BaseAuthData found = null;
		for (BaseAuthData data : load(nType)) {
			// An exact name returns at once, even after a prefix match was found earlier.
			if (strName.equals(data.mName)) {
				return data;
			}
			// The prefix is tested with a trailing slash, so name "h" does not match "h2/x". Among
			// matches the longest name wins: for "h/a/b", entry "h/a" beats "h".
			if (null != data.mName && strName.startsWith(data.mName + "/")
					&& (null == found || data.mName.length() > found.mName.length())) {
				found = data;
			}
		}
		return found;
	}

	/**
	 * Saves data under its profile name: it replaces a saved entry of that name, or else is added
	 * at the end.
	 */
	public synchronized void setAuthData(int nType, BaseAuthData data) {
		// An entry without a name could never be found or replaced later, so it is refused.
		if (null == data || null == data.mName) {
			throw new IllegalArgumentException("auth data needs a name");
		}
		List<BaseAuthData> datas = load(nType);
		// Lookup is by name only within nType, so the same name can be saved once for each type.
		int nIndex = indexOf(datas, data.mName);
		if (nIndex >= 0) {
			// Replacing at the found index keeps the entry's original position.
			datas.set(nIndex, data);
		} else {
			datas.add(data);
		}
		save(nType, datas);
	}

	/**
	 * Deletes the entry of the type named strName. False when there was none.
	 */
	public synchronized boolean removeAuthData(int nType, String strName) {
		List<BaseAuthData> datas = load(nType);
		// A null strName matches nothing, because indexOf skips null names and equals(null) is
		// false.
		int nIndex = indexOf(datas, strName);
		if (nIndex < 0) {
			return false;
		}
		datas.remove(nIndex);
		// The array is written back only when something was removed.
		save(nType, datas);
		return true;
	}

	private static int indexOf(List<BaseAuthData> datas, String strName) {
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).mName != null && datas.get(i).mName.equals(strName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An empty entry of the class that belongs to the type.
	 */
	private static BaseAuthData newAuthData(int nType) {
		// Types other than SMB and FTP get the base class, so their entries still load.
		switch (nType) {
		case SmbManager.TYPE:
			return new SmbAuthData();
		case FtpManager.TYPE:
			return new FtpAuthData();
		default:
			return new BaseAuthData();
		}
	}

	private List<BaseAuthData> load(int nType) {
		List<BaseAuthData> datas = new ArrayList<BaseAuthData>();
		// No saved value gives an empty list, the same as for a type never used.
		String strJson = getSp().getString(SP_KEY_PREFIX + nType, null);
		if (null != strJson) {
			try {
				JSONArray array = new JSONArray(strJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					BaseAuthData data = newAuthData(nType);
					// optString with a null fallback leaves absent keys null, matching save, which
					// omits null fields.
					data.mName = obj.optString(JSON_NAME, null);
					data.mRootUrl = obj.optString(JSON_ROOT_URL, null);
					data.mUserName = obj.optString(JSON_USER_NAME, null);
					data.mPassword = obj.optString(JSON_PASSWORD, null);
					data.mAnonymous = obj.optBoolean(JSON_ANONYMOUS, false);
					// Nameless entries are dropped, so every loaded entry can be found by name.
					if (null != data.mName) {
						datas.add(data);
					}
				}
			} catch (JSONException e) {
				// A damaged value is dropped rather than failing every later read.
				Log.e(TAG, "cannot read the saved hosts of type " + nType, e);
			}
		}
		// After a parse error, the entries read before the bad one are still returned.
		return datas;
	}

	private void save(int nType, List<BaseAuthData> datas) {
		JSONArray array = new JSONArray();
		try {
			for (BaseAuthData data : datas) {
				JSONObject obj = new JSONObject();
				// The name is always written; load keeps only entries that have this key.
				obj.put(JSON_NAME, data.mName);
				// Null fields are left out, so load reads them back as null rather than as a
				// string.
				putIfSet(obj, JSON_ROOT_URL, data.mRootUrl);
				putIfSet(obj, JSON_USER_NAME, data.mUserName);
				putIfSet(obj, JSON_PASSWORD, data.mPassword);
				obj.put(JSON_ANONYMOUS, data.mAnonymous);
				array.put(obj);
			}
		} catch (JSONException e) {
			// Turned into an unchecked exception, so nothing is written when an entry cannot be
			// encoded.
			throw new IllegalStateException(e);
		}
		// commit() writes at once, so a host saved just before the process ends is kept.
		getSp().edit().putString(SP_KEY_PREFIX + nType, array.toString()).commit();
	}

	private static void putIfSet(JSONObject obj, String strKey, String strValue) throws JSONException {
		if (null != strValue) {
			obj.put(strKey, strValue);
		}
	}
}
