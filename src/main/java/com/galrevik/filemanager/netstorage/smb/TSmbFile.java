/*
 * Maps the TNetFile operations onto jcifs, building a new SmbFile for each call from the path
 * head, the real path and the login. The server level lists shares and a share lists folders.
 * isServerOrShare marks both levels as fixed and writable once reached. Deleting and the
 * free-space check add rules the TFile contract asks for. isSessionError separates a lost or
 * refused session from a refused change to one file.
 */
package com.galrevik.filemanager.netstorage.smb;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.netstorage.AuthStorage;
import com.galrevik.filemanager.netstorage.TNetFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.util.transport.TransportException;

/**
 * A file or folder on an SMB (Windows, Samba) server, "smb://host[:port]/share/dir/name", read
 * and written with the jcifs client. "smb://host/" is the server itself: its entries are the
 * shares. The login is the one of the saved host (see SmbManager) the path belongs to, or the one
 * written in the URL; without either the server is asked anonymously.
 */
public class TSmbFile extends TNetFile {
	private static final String TAG = "TSmbFile";

	static {
		// Servers at home hand out no DFS referrals; asking for them costs a round trip per path.
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
	}

	public TSmbFile(Context context, String path) {
		super(context, path);
	}

	@Override
	protected int getType() {
		return SmbManager.TYPE;
	}

	/**
	 * The URL jcifs needs: folders end with a slash.
	 */
	private SmbFile smbFile(boolean bDirectory) throws IOException {
		String strUrl = "smb://" + getHead().substring("smb://".length()) + getRealPath();
		// jcifs treats a URL as a folder only when it ends in '/', so listing, mkdirs and the
		// free-space query pass true.
		if (bDirectory && !strUrl.endsWith("/")) {
			strUrl += "/";
		}
		if (null != getUrlUserInfo()) {
			// jcifs reads the login from the URL itself
			return new SmbFile(strUrl);
		}
		return new SmbFile(strUrl, getAuthentication());
	}

	private NtlmPasswordAuthentication getAuthentication() {
		AuthStorage.BaseAuthData data = findAuthData();
		if (null == data || data.mAnonymous || null == data.mUserName || data.mUserName.length() == 0) {
			return NtlmPasswordAuthentication.ANONYMOUS;
		}
		// "DOMAIN\\user" or "DOMAIN;user" names a domain
		String strUser = data.mUserName;
		String strDomain = null;
		// Whichever separator comes later wins. "WORK\bob" gives domain WORK and user bob; a
		// separator at index 0 leaves the name whole with no domain.
		int nSep = Math.max(strUser.indexOf('\\'), strUser.indexOf(';'));
		if (nSep > 0) {
			strDomain = strUser.substring(0, nSep);
			strUser = strUser.substring(nSep + 1);
		}
		return new NtlmPasswordAuthentication(strDomain, strUser, null == data.mPassword ? "" : data.mPassword);
	}

	/**
	 * The server itself ("smb://host/") or a share ("smb://host/share").
	 */
	private boolean isServerOrShare() {
		// Looks for a second slash: "/share" has none and "/share/dir" has one at 6, and "/" or ""
		// for the server has none either.
		return getRealPath().indexOf('/', 1) < 0;
	}

	@Override
	protected void loadStat() throws IOException {
		if (isRoot()) {
			// the server: it is there when it answers
			smbFile(true).listFiles();
			setStat(true, true, 0, 0);
			return;
		}
		SmbFile file = smbFile(false);
		if (!file.exists()) {
			setStat(false, false, 0, 0);
			return;
		}
		boolean bDirectory = file.isDirectory();
		// Folders report length 0 whatever jcifs returns for them.
		setStat(true, bDirectory, bDirectory ? 0 : file.length(), file.lastModified());
	}

	/**
	 * A share is writable when it can be reached (jcifs reports shares as read-only); otherwise
	 * the read-only attribute decides. The server itself takes no files.
	 */
	@Override
	public boolean canWrite() {
		if (isRoot()) {
			return false;
		}
		if (!exists()) {
			return false;
		}
		if (isServerOrShare()) {
			return true;
		}
		try {
			return smbFile(isDirectory()).canWrite();
		} catch (IOException e) {
			onError(e, false);
			return false;
		}
	}

	/**
	 * The server itself and its shares stay.
	 */
	@Override
	protected boolean isFixed() {
		return isServerOrShare();
	}

	@Override
	protected TFile[] doListFiles() throws IOException {
		SmbFile[] files = smbFile(true).listFiles();
		List<TFile> ret = new ArrayList<TFile>(files.length);
		for (SmbFile file : files) {
			String strName = file.getName();
			// jcifs ends share and folder names with '/', which is cut off before the name becomes
			// a child path.
			if (strName.endsWith("/")) {
				strName = strName.substring(0, strName.length() - 1);
			}
			// the hidden shares of the server (IPC$, C$, ...) hold no user files
			if (isRoot() && strName.endsWith("$")) {
				continue;
			}
			TSmbFile child = new TSmbFile(mContext, childPath(strName));
			boolean bDirectory = file.isDirectory();
			child.setStat(true, bDirectory, bDirectory ? 0 : file.length(), file.lastModified());
			ret.add(child);
		}
		return ret.toArray(new TFile[ret.size()]);
	}

	@Override
	protected boolean doMkdirs() throws IOException {
		// jcifs mkdirs also creates the missing parents and throws on failure, so reaching the
		// return means the folder now exists.
		smbFile(true).mkdirs();
		return true;
	}

	/**
	 * jcifs deletes folders with all they hold; a folder that is not empty is kept here, as the
	 * TFile contract asks.
	 */
	@Override
	protected boolean doDelete() throws IOException {
		boolean bDirectory = isDirectory();
		SmbFile file = smbFile(bDirectory);
		// Any entry at all returned by list keeps the folder in place.
		if (bDirectory && file.list().length > 0) {
			return false;
		}
		file.delete();
		return true;
	}

	@Override
	protected boolean doRenameTo(TNetFile dest) throws IOException {
		boolean bDirectory = isDirectory();
		// Both URLs use the source's folder flag, so they end in '/' together. renameTo reports
		// failure by throwing, so reaching the return means it worked.
		smbFile(bDirectory).renameTo(((TSmbFile) dest).smbFile(bDirectory));
		return true;
	}

	@Override
	protected InputStream openInputStream() throws IOException {
		return smbFile(false).getInputStream();
	}

	@Override
	public OutputStream outputStream() throws IOException {
		try {
			return new SmbFileOutputStream(smbFile(false)) {
				@Override
				public void close() throws IOException {
					// The write is finished before resetStat, so the next stat sees the new length
					// and time.
					super.close();
					resetStat();
				}
			};
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + getPath() + ": " + e);
			onError(e, true);
			return null;
		}
	}

	/**
	 * Checks the free space the share reports, counting the bytes this file already holds. A
	 * server that reports none is not checked.
	 */
	@Override
	public void setLength(long length) throws IOException {
		// Nothing is checked for a path with no parent or for the server and share levels.
		String strParent = getParent();
		if (null == strParent || isServerOrShare()) {
			return;
		}
		long lFree;
		try {
			lFree = new TSmbFile(mContext, strParent).smbFile(true).getDiskFreeSpace();
		} catch (IOException e) {
			onError(e, false);
			throw e;
		}
		// A figure of 0 or less means the server gave none, and the check is skipped.
		if (lFree <= 0) {
			return;
		}
		// Overwriting frees the bytes the file holds now: with 100 free and an existing 50-byte
		// file, 150 bytes fit and 151 throw.
		lFree += isFile() ? length() : 0;
		if (length > lFree) {
			throw new IOException("no room for " + length + " bytes in " + strParent + ", " + lFree + " free");
		}
	}

	/**
	 * A refused login, or a server that cannot be reached. A refused access while changing a file
	 * is that file's permission, not the session's.
	 */
	@Override
	protected boolean isSessionError(Exception e, boolean bChange) {
		if (e instanceof SmbAuthException) {
			// ACCESS_DENIED during a change is that file's permission. During a read, or with any
			// other auth status such as a bad password, the session is at fault.
			return !(bChange && ((SmbAuthException) e).getNtStatus() == NtStatus.NT_STATUS_ACCESS_DENIED);
		}
		if (e instanceof SmbException) {
			// jcifs wraps network failures in SmbException, and the root cause shows whether the
			// transport failed or the server refused only this request.
			Throwable cause = ((SmbException) e).getRootCause();
			return cause instanceof TransportException || cause instanceof ConnectException
					|| cause instanceof UnknownHostException || cause instanceof NoRouteToHostException
					|| cause instanceof SocketTimeoutException;
		}
		return e instanceof UnknownHostException || e instanceof ConnectException
				|| e instanceof NoRouteToHostException || e instanceof SocketTimeoutException;
	}
}
