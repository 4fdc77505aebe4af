package com.galrevik.filemanager.netstorage.dropbox;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TGlobalPath;

/**
 * A file or folder in Dropbox, with a global path such as "dropbox:///Photos/a.jpg". Besides the
 * TFile members it can make a share link. The members that read and change the storage come with
 * the Dropbox file kind of the network storage work.
 */
public abstract class DropboxFile extends TFile {
	private static final String TAG = "DropboxFile";

	private final String mPath;

	protected DropboxFile(String strPath) {
		mPath = CommonStaticMethods.removePathSlash(strPath);
	}

	@Override
	public String getPath() {
		return mPath;
	}

	/**
	 * A link that opens this file for anyone who has it, or null when Dropbox is not linked or
	 * refuses. Asks Dropbox, so it must not run on the main thread.
	 */
	public String shareLink() {
		DropboxAPI<AndroidAuthSession> api = DropboxManager.getInstance().getApi();
		if (null == api) {
			return null;
		}
		try {
			return api.share(new TGlobalPath(mPath).getRealPath()).url;
		} catch (DropboxUnlinkedException e) {
			Log.w(TAG, "token refused: " + e.getMessage());
			DropboxManager.getInstance().onUnlinked();
		} catch (DropboxException e) {
			Log.e(TAG, "cannot share " + mPath, e);
		}
		return null;
	}
}
