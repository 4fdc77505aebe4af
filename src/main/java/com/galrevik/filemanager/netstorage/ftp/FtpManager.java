/*
 * Holds the single FtpManager, which stores saved FTP hosts under TYPE through BaseAuthManager and
 * creates each new record as an FtpAuthData.
 */
package com.galrevik.filemanager.netstorage.ftp;

import android.content.Context;

import com.galrevik.filemanager.netstorage.BaseAuthManager;

/**
 * The saved FTP hosts: adds, changes, deletes and lists them in AuthStorage under the FTP type.
 */
public class FtpManager extends BaseAuthManager<FtpAuthData> {
	/**
	 * The net storage type of FTP: its protocol id in TGlobalPath, its type in AuthStorage and in
	 * the session-invalid broadcast.
	 */
	public static final int TYPE = 3;

	private static final FtpManager gInstance = new FtpManager();

	private FtpManager() {
		super(TYPE);
	}

	/**
	 * context is ignored: every caller gets the instance that was created when the class loaded.
	 */
	public static FtpManager getInstance(Context context) {
		return gInstance;
	}

	@Override
	protected FtpAuthData newAuthData() {
		return new FtpAuthData();
	}
}
