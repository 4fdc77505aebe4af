/*
 * Holds the single SmbManager, which stores saved SMB hosts under TYPE through BaseAuthManager and
 * creates each new record as an SmbAuthData.
 */
package com.galrevik.filemanager.netstorage.smb;

import android.content.Context;

import com.galrevik.filemanager.netstorage.BaseAuthManager;

/**
 * The saved SMB hosts: adds, changes, deletes and lists them in AuthStorage under the SMB type.
 */
public class SmbManager extends BaseAuthManager<SmbAuthData> {
	/**
	 * The net storage type of SMB: its protocol id in TGlobalPath, its type in AuthStorage and in
	 * the session-invalid broadcast.
	 */
	public static final int TYPE = 2;

	private static final SmbManager gInstance = new SmbManager();

	private SmbManager() {
		super(TYPE);
	}

	/**
	 * context is ignored: every caller gets the instance that was created when the class loaded.
	 */
	public static SmbManager getInstance(Context context) {
		return gInstance;
	}

	@Override
	protected SmbAuthData newAuthData() {
		return new SmbAuthData();
	}
}
