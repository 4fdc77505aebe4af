/*
 * Declares the abstract file operations that every storage kind implements, so screens and copy
 * code can treat local, root and network files as one type. TFileFactory creates the right
 * subclass from a global path, and toString returns that path, so lists and logs show it.
 */
package com.galrevik.filemanager.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file or directory on any storage the manager can browse. Each storage has its own kind
 * (local, root, smb, ftp, dropbox, gdrive); TFileFactory picks the kind from the path.
 * Paths are global paths: a plain absolute path for local files, or a URL such as
 * "smb://host/share/dir" for the other kinds (see TGlobalPath).
 *
 * The methods follow java.io.File where the names match. Most of them may touch the storage,
 * so callers run them off the main thread unless the kind is known to be local.
 */
public abstract class TFile {

	/**
	 * The full global path, without a trailing slash except for a root.
	 */
	public abstract String getPath();

	/**
	 * The last path component, or an empty string for a root.
	 */
	public abstract String getName();

	/**
	 * The global path of the parent directory, or null for a root.
	 */
	public abstract String getParent();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract boolean isFile();

	public abstract boolean canRead();

	/**
	 * A true canWrite does not spare callers the null check on outputStream, which reports its own
	 * failure to open by returning null.
	 */
	public abstract boolean canWrite();

	/**
	 * Size in bytes, or 0 when the file does not exist.
	 */
	public abstract long length();

	/**
	 * Last modification time in milliseconds since the epoch, or 0 when unknown.
	 */
	public abstract long lastModified();

	/**
	 * The entries of this directory, of the same kind as this file. Null when this is not a
	 * directory or it cannot be read.
	 */
	public abstract TFile[] listFiles();

	/**
	 * Creates this directory and any missing parents. False if nothing was created.
	 */
	public abstract boolean mkdirs();

	/**
	 * Deletes this file, or this directory when it is empty.
	 */
	public abstract boolean delete();

	/**
	 * Asks for this file to be deleted when the process ends.
	 */
	public abstract void deleteOnExit();

	/**
	 * Moves this file to dest, which must be of the same kind.
	 */
	public abstract boolean renameTo(TFile dest);

	/**
	 * Opens the file for reading. Fails with an IOException, never returns null.
	 */
	public abstract InputStream inputStream() throws IOException;

	/**
	 * Opens the file for writing from its start, creating it if needed. Returns null when the file
	 * cannot be opened for writing, for example because its directory is missing or read-only.
	 */
	public abstract OutputStream outputStream() throws IOException;

	/**
	 * Declares how many bytes the next outputStream() will receive, before it is opened. A kind
	 * that cannot take that many bytes fails here with an IOException, before anything is
	 * written.
	 */
	public abstract void setLength(long length) throws IOException;

	/**
	 * Changes owner, group and permission bits. A value of -1 leaves that part unchanged. For
	 * mode only the permission bits (07777) are used. True when every requested change was made.
	 */
	public abstract boolean changeMode(long uid, long gid, long mode);

	/**
	 * Returns the global path, so a TFile shown in a list or written to a log reads as its full
	 * URL or local path.
	 */
	@Override
	public String toString() {
		return getPath();
	}
}
