/*
 * Adapts java.io.File to TFile, so every query and change runs with the app's own rights and each
 * method forwards to the one wrapped File. Listing wraps each child in a new instance, and streams
 * open the file directly. setLength only checks free space before a write. changeMode sets owner
 * and mode through the "unix" attribute view, and falls back to android.system.Os when that view
 * is absent.
 */
package com.galrevik.filemanager.core;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * A file on the device's own file system, read and written with the app's own rights through
 * java.io.File.
 */
public class TLocalFile extends TFile {

	private static final String TAG = "TLocalFile";

	private final File mFile;

	public TLocalFile(String path) {
		mFile = new File(path);
	}

	/**
	 * Used by listFiles to wrap the File objects the listing already made.
	 */
	private TLocalFile(File file) {
		mFile = file;
	}

	@Override
	public String getPath() {
		return mFile.getPath();
	}

	@Override
	public String getName() {
		return mFile.getName();
	}

	@Override
	public String getParent() {
		return mFile.getParent();
	}

	@Override
	public boolean exists() {
		return mFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return mFile.isFile();
	}

	@Override
	public boolean canRead() {
		return mFile.canRead();
	}

	@Override
	public boolean canWrite() {
		return mFile.canWrite();
	}

	@Override
	public long length() {
		return mFile.length();
	}

	@Override
	public long lastModified() {
		return mFile.lastModified();
	}

	@Override
	public TFile[] listFiles() {
		// File.listFiles gives null when the path is not a folder or cannot be read; that null is
		// passed on rather than turned into an empty array, so callers can tell an empty folder
		// from an unreadable one.
		File[] files = mFile.listFiles();
		if (files == null) {
			return null;
		}
		TFile[] ret = new TFile[files.length];
		for (int i = 0; i < files.length; i++) {
			ret[i] = new TLocalFile(files[i]);
		}
		return ret;
	}

	@Override
	public boolean mkdirs() {
		return mFile.mkdirs();
	}

	@Override
	public boolean delete() {
		return mFile.delete();
	}

	@Override
	public void deleteOnExit() {
		mFile.deleteOnExit();
	}

	/**
	 * Only another local file can be a target; rename(2) cannot cross file systems, so a move to
	 * another volume fails here and the caller copies instead.
	 */
	@Override
	public boolean renameTo(TFile dest) {
		if (!(dest instanceof TLocalFile)) {
			return false;
		}
		return mFile.renameTo(((TLocalFile) dest).mFile);
	}

	@Override
	public InputStream inputStream() throws IOException {
		return new FileInputStream(mFile);
	}

	@Override
	public OutputStream outputStream() throws IOException {
		try {
			// FileOutputStream truncates an existing file, and fails when the folder is missing,
			// the path is a folder or writing is denied; callers then get null instead of an
			// exception.
			return new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "cannot write " + mFile.getPath() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Checks that the volume has room for length bytes, counting the bytes this file already
	 * holds, since writing replaces them. A volume that reports no sizes at all is not checked.
	 */
	@Override
	public void setLength(long length) throws IOException {
		File dir = mFile.getAbsoluteFile().getParentFile();
		if (dir == null || !dir.isDirectory()) {
			// outputStream() reports the missing directory.
			return;
		}
		if (dir.getTotalSpace() == 0) {
			return;
		}
		// Example: 50 bytes usable and an existing 100-byte file give lFree 150, so a length of
		// 120 passes and 200 throws; a folder at the path adds nothing.
		long lFree = dir.getUsableSpace() + (mFile.isFile() ? mFile.length() : 0);
		if (length > lFree) {
			throw new IOException("no room for " + length + " bytes in " + dir.getPath()
					+ ", " + lFree + " free");
		}
	}

	@Override
	public boolean changeMode(long uid, long gid, long mode) {
		boolean ok = true;
		// -1 for uid or gid means leave that id; chown runs when at least one of them is to
		// change.
		if (uid != -1 || gid != -1) {
			ok = chown(uid, gid);
		}
		if (mode != -1) {
			// The mask keeps the permission, setuid, setgid and sticky bits and drops the
			// file-type bits, so 0100644 becomes 0644. chmod stands before && so it runs even when
			// chown failed, and the result is false if either failed.
			ok = chmod((int) (mode & 07777)) && ok;
		}
		return ok;
	}

	/**
	 * Uses the "unix" attribute view where the runtime has it (OpenJDK), else Os.chown.
	 */
	private boolean chown(long uid, long gid) {
		Path path;
		try {
			// toPath throws when the default file system cannot represent the path; nothing is
			// changed and false is returned.
			path = mFile.toPath();
		} catch (InvalidPathException e) {
			return false;
		}
		try {
			if (uid != -1) {
				Files.setAttribute(path, "unix:uid", (int) uid);
			}
			if (gid != -1) {
				Files.setAttribute(path, "unix:gid", (int) gid);
			}
			return true;
		} catch (UnsupportedOperationException | IllegalArgumentException e) {
			// no "unix" view here; Os.chown below
		} catch (IOException e) {
			// An IOException means the view exists but refused the change, so the Os fallback is
			// not tried.
			Log.e(TAG, "chown " + mFile.getPath() + " failed: " + e);
			return false;
		}
		try {
			// Both ids go to Os.chown; a -1 among them leaves that id as it is, as chown(2) does.
			Os.chown(mFile.getPath(), (int) uid, (int) gid);
			return true;
		} catch (ErrnoException e) {
			Log.e(TAG, "chown " + mFile.getPath() + " failed: " + e.getMessage());
			return false;
		}
	}

	private boolean chmod(int mode) {
		Path path;
		try {
			path = mFile.toPath();
		} catch (InvalidPathException e) {
			return false;
		}
		try {
			Files.setAttribute(path, "unix:mode", mode);
			return true;
		} catch (UnsupportedOperationException | IllegalArgumentException e) {
			// no "unix" view here; Os.chmod below
		} catch (IOException e) {
			Log.e(TAG, "chmod " + mFile.getPath() + " failed: " + e);
			return false;
		}
		try {
			Os.chmod(mFile.getPath(), mode);
			return true;
		} catch (ErrnoException e) {
			Log.e(TAG, "chmod " + mFile.getPath() + " failed: " + e.getMessage());
			return false;
		}
	}
}
