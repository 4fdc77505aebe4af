package com.galrevik.filemanager.netstorage.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.TConfig;

/**
 * The Dropbox session of the app: whether Dropbox is linked, the sign-in (link) and the sign-out
 * (unlink), and the signed-in account. The access token is kept in a private preference file,
 * so a link lasts until the user logs out or Dropbox refuses the token.
 * <p>
 * The sign-in is the SDK's: startOAuth2Authentication leaves the app for Dropbox's sign-in, and
 * the completed sign-in is taken when the app comes back (updateSessionState in onResume, or the
 * next checkSession).
 */
public class DropboxManager {
	private static final String TAG = "DropboxManager";

	/**
	 * The net storage type of Dropbox in the session-invalid broadcast (its TGlobalPath id).
	 */
	public static final int TYPE = 1;

	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private static final String SP_NAME = DropboxManager.class.getName();
	private static final String SP_KEY_TOKEN = "ACCESS_TOKEN";

	private static DropboxManager gInstance = null;

	/** The application whose preferences hold the token mApi was built from. */
	private Context mAppContext = null;
	private DropboxAPI<AndroidAuthSession> mApi = null;
	/** The signed-in account, read once per link. */
	private DropboxAPI.Account mAccount = null;

	private DropboxManager() {

	}

	public static synchronized DropboxManager getInstance() {
		if (null == gInstance) {
			gInstance = new DropboxManager();
		}
		return gInstance;
	}

	/**
	 * The API when Dropbox is linked, else null. With bStartLogin and no link, starts the sign-in;
	 * a sign-in that completes at once is taken here, so the API is returned right away.
	 * activity may be null (a fragment that is detached): then only a session already built is
	 * looked at.
	 */
	public synchronized DropboxAPI<AndroidAuthSession> checkSession(Activity activity, boolean bStartLogin) {
		if (TConfig.CLOSE_DROPBOX) {
			return null;
		}
		if (null != activity) {
			buildSession(activity);
		}
		if (null == mApi) {
			return null;
		}
		AndroidAuthSession session = mApi.getSession();
		if (!session.isLinked()) {
			finishAuthentication();
		}
		if (!session.isLinked() && bStartLogin && null != activity) {
			Log.d(TAG, "start authentication");
			session.startOAuth2Authentication(activity);
			finishAuthentication();
		}
		return session.isLinked() ? mApi : null;
	}

	/**
	 * Takes a sign-in that completed since the last call, then tells whether Dropbox is linked.
	 * Called when a screen comes back, e.g. from the sign-in.
	 */
	public synchronized boolean updateSessionState(Context context) {
		if (TConfig.CLOSE_DROPBOX) {
			return false;
		}
		buildSession(context);
		AndroidAuthSession session = mApi.getSession();
		if (!session.isLinked()) {
			finishAuthentication();
		}
		return session.isLinked();
	}

	/**
	 * The signed-in account, or null when Dropbox is not linked or cannot be reached. The first
	 * call after a link asks Dropbox, so this must not run on the main thread. When Dropbox no
	 * longer accepts the token, the link is dropped (see onUnlinked).
	 */
	public DropboxAPI.Account getAccount(Context context) {
		DropboxAPI<AndroidAuthSession> api;
		synchronized (this) {
			if (!updateSessionState(context)) {
				return null;
			}
			if (null != mAccount) {
				return mAccount;
			}
			api = mApi;
		}
		try {
			DropboxAPI.Account account = api.accountInfo();
			synchronized (this) {
				if (api == mApi) {
					mAccount = account;
				}
			}
			return account;
		} catch (DropboxUnlinkedException e) {
			Log.w(TAG, "token refused: " + e.getMessage());
			onUnlinked();
		} catch (DropboxException e) {
			Log.e(TAG, "cannot read the account", e);
		}
		return null;
	}

	/**
	 * The API of the current link, or null when Dropbox is not linked.
	 */
	public synchronized DropboxAPI<AndroidAuthSession> getApi() {
		return (null != mApi && mApi.getSession().isLinked()) ? mApi : null;
	}

	/**
	 * Logs out off the main thread: Dropbox is told to disable the token, then the link is
	 * dropped here and the session-invalid broadcast (type 1) sends the browser back to its list.
	 */
	public void asyncUnlick(Context context) {
		final Context appContext = context.getApplicationContext();
		final DropboxAPI<AndroidAuthSession> api = getApi();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (null != api) {
					try {
						api.disableAccessToken();
					} catch (DropboxException e) {
						// The token is dropped here anyway; one Dropbox refuses is of no use.
						Log.w(TAG, "cannot disable the token: " + e.getMessage());
					}
				}
				unlink(appContext);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				TBroadcastSender.netstoreSessionInvalid(appContext, TYPE, null);
			}
		}.execute();
	}

	/**
	 * Dropbox refused the token (a call failed with DropboxUnlinkedException): drops the link and
	 * sends the session-invalid broadcast (type 1).
	 */
	public void onUnlinked() {
		Context appContext;
		synchronized (this) {
			appContext = mAppContext;
		}
		if (null == appContext) {
			return;
		}
		unlink(appContext);
		TBroadcastSender.netstoreSessionInvalid(appContext, TYPE, null);
	}

	private synchronized void unlink(Context context) {
		buildSession(context);
		mApi.getSession().unlink();
		mAccount = null;
		getSp(context).edit().remove(SP_KEY_TOKEN).commit();
		Log.d(TAG, "unlinked");
	}

	/**
	 * Builds the session once per application, with the token saved in its preferences.
	 */
	private void buildSession(Context context) {
		Context appContext = context.getApplicationContext();
		if (null != mApi && appContext == mAppContext) {
			return;
		}
		mAppContext = appContext;
		mAccount = null;
		AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair(APP_KEY, APP_SECRET));
		String strToken = getSp(appContext).getString(SP_KEY_TOKEN, null);
		if (null != strToken) {
			session.setOAuth2AccessToken(strToken);
		}
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Takes the token of a completed sign-in into the session and saves it.
	 */
	private void finishAuthentication() {
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				mAccount = null;
				getSp(mAppContext).edit().putString(SP_KEY_TOKEN, session.getOAuth2AccessToken()).commit();
				Log.d(TAG, "linked");
			} catch (IllegalStateException e) {
				Log.e(TAG, "cannot finish the authentication", e);
			}
		}
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
}
