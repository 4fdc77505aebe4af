/*
 * Maps a global path to the TFile subclass that serves it. newFile parses the path with
 * TGlobalPath, and a path with no scheme becomes a local file. It becomes a root file instead when
 * root is switched on, su is present and the path lies outside every app storage folder. A known
 * protocol picks its network kind by id, and newRootFile skips all checks for callers that already
 * need root.
 */
package com.galrevik.filemanager.core;

import android.content.Context;
import android.os.Environment;

import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.netstorage.dropbox.DropboxFile;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.ftp.FtpManager;
import com.galrevik.filemanager.netstorage.ftp.TFtpFile;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.netstorage.gdrive.TGDriveFile;
import com.galrevik.filemanager.netstorage.smb.SmbManager;
import com.galrevik.filemanager.netstorage.smb.TSmbFile;
import com.galrevik.filemanager.utils.TEnvironment;
import com.galrevik.filemanager.utils.TStorageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the TFile kind that serves a global path. The kind is chosen by the path's protocol,
 * as TGlobalPath reads it.
 */
public class TFileFactory {

	/**
	 * A plain path gives a local file, or a root file when root is switched on and the path lies
	 * outside the app's own storage (see isServedByRoot). A URL gives the kind of its storage
	 * (smb://, ftp://, dropbox://, gdrive://); one of an unknown protocol fails with an
	 * IllegalArgumentException.
	 */
	public static TFile newFile(Context context, String path) {
		TGlobalPath globalPath = new TGlobalPath(path);
		TGlobalPath.ProtocolData pd = globalPath.getProtocolData();
		if (null == pd && null == globalPath.getPrefix()) {
			if (isServedByRoot(context, path)) {
				return new TRootFile(context, path);
			}
			return new TLocalFile(path);
		}
		if (null != pd) {
			switch (pd.mId) {
			case SmbManager.TYPE:
				return new TSmbFile(context, path);
			case FtpManager.TYPE:
				return new TFtpFile(context, path);
			case DropboxManager.TYPE:
				return new DropboxFile(context, path);
			case GDriveManager.TYPE:
				return new TGDriveFile(context, path);
			}
		}
		throw new IllegalArgumentException("no file kind for " + path);
	}

	/**
	 * A file that is read and changed with root rights. path is a plain local path.
	 */
	public static TFile newRootFile(Context context, String path) {
		return new TRootFile(context, path);
	}

	/**
	 * An app's own rights reach its own data folder and the external storages; elsewhere (the
	 * system's folders, other apps' data) most folders cannot be listed and hardly any can be
	 * written. With root switched on in the settings, and su present, such paths are served by
	 * the root server.
	 */
	private static boolean isServedByRoot(Context context, String path) {
		// The null check comes first, so a null context returns false before SpConfig or
		// TRootChecker are asked anything.
		if (context == null || !SpConfig.isRootOpened(context)
				|| !TRootChecker.getSingleton().isRootEnvironment()) {
			return false;
		}
		// Both the path and each storage folder go through the same TEnvironment.getCanonicalFile
		// before they are compared.
		String canonical = TEnvironment.getCanonicalFile(path);
		for (String dir : getAppStorages(context)) {
			String canonicalDir = TEnvironment.getCanonicalFile(dir);
			// Appending "/" keeps a sibling such as "/storage/emulated/01" from matching
			// "/storage/emulated/0"; "/storage/emulated/0/Music" stays local, while "/data/system"
			// matches no folder and goes to root.
			if (canonical.equals(canonicalDir) || canonical.startsWith(canonicalDir + "/")) {
				return false;
			}
		}
		return true;
	}

	private static List<String> getAppStorages(Context context) {
		// The list may hold one folder twice; a duplicate only repeats a comparison.
		List<String> dirs = new ArrayList<String>();
		dirs.add(Environment.getExternalStorageDirectory().getPath());
		for (TStorageOptions.TStorageData storage : TStorageOptions.getExternalDirs()) {
			dirs.add(storage.path);
		}
		// Each source is checked for null first, so a missing folder is left out of the list
		// instead of breaking the check.
		if (context.getApplicationInfo() != null && context.getApplicationInfo().dataDir != null) {
			dirs.add(context.getApplicationInfo().dataDir);
		}
		File filesDir = context.getFilesDir();
		if (filesDir != null) {
			dirs.add(filesDir.getPath());
		}
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			dirs.add(cacheDir.getPath());
		}
		return dirs;
	}
}
