package com.galrevik.filemanager.netstorage;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TGlobalPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The part that the file kinds of the network and cloud storages (SMB, FTP, Dropbox, Google
 * Drive) share. The path is a URL, "scheme://[user[:password]@]host[:port]/real/path"; its root
 * reads with a trailing slash ("smb://host/", "dropbox:///"), every other path without one.
 * <p>
 * Making one is cheap and touches no network, so the main thread may build them. What the storage
 * says about the file (exists, folder, size, time) is asked once, on first use, and kept until
 * the file is changed through this object; a file from listFiles() starts with what the listing
 * said. Everything else asks the storage, so it must run off the main thread.
 * <p>
 * A storage that refuses the sign-in or does not answer sends the session-invalid broadcast, so
 * the browser leaves it (see sessionInvalid).
 */
public abstract class TNetFile extends TFile {
	private static final String TAG = "TNetFile";

	/** One broadcast per storage and type within this time, however many calls fail at once. */
	private static final long SESSION_INVALID_INTERVAL = 3000;
	private static final Map<String, Long> gLastInvalid = new HashMap<String, Long>();

	protected final Context mContext;
	/** "scheme://authority", as written in the path (the user part is kept). */
	private final String mHead;
	/** The path inside the storage: "/" or "/a/b", never with a trailing slash. */
	private final String mRealPath;

	private boolean mStatLoaded = false;
	private boolean mExists = false;
	private boolean mDirectory = false;
	private long mLength = 0;
	private long mLastModified = 0;

	protected TNetFile(Context context, String path) {
		mContext = (null == context) ? null : context.getApplicationContext();
		TGlobalPath globalPath = new TGlobalPath(path);
		String strPrefix = globalPath.getPrefix();
		String strRest = path.substring(strPrefix.length());
		int nSlash = strRest.indexOf('/');
		String strAuthority = nSlash < 0 ? strRest : strRest.substring(0, nSlash);
		mHead = strPrefix.toLowerCase(Locale.US) + strAuthority;
		mRealPath = normalize(globalPath.getRealPath());
	}

	private static String normalize(String strRealPath) {
		StringBuilder sb = new StringBuilder();
		for (String strPart : strRealPath.split("/")) {
			if (strPart.length() > 0) {
				sb.append('/').append(strPart);
			}
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	@Override
	public String getPath() {
		return isRoot() ? mHead + "/" : mHead + mRealPath;
	}

	@Override
	public String getName() {
		return isRoot() ? "" : mRealPath.substring(mRealPath.lastIndexOf('/') + 1);
	}

	@Override
	public String getParent() {
		if (isRoot()) {
			return null;
		}
		int nIndex = mRealPath.lastIndexOf('/');
		return nIndex == 0 ? mHead + "/" : mHead + mRealPath.substring(0, nIndex);
	}

	/**
	 * "scheme://authority" of the path.
	 */
	protected String getHead() {
		return mHead;
	}

	/**
	 * The path inside the storage, "/" for the root.
	 */
	protected String getRealPath() {
		return mRealPath;
	}

	protected boolean isRoot() {
		return "/".equals(mRealPath);
	}

	/**
	 * The global path of the entry name in this folder.
	 */
	protected String childPath(String strName) {
		return isRoot() ? mHead + "/" + strName : mHead + mRealPath + "/" + strName;
	}

	// ------------------------------------------------------------------ logins of saved hosts

	/**
	 * The saved host (see AuthStorage) whose login serves this path: the profile the path lies
	 * in, else any profile of the same host, else null.
	 */
	protected AuthStorage.BaseAuthData findAuthData() {
		if (null == mContext) {
			return null;
		}
		AuthStorage storage = AuthStorage.getInstance(mContext);
		AuthStorage.BaseAuthData data = storage.getAuthData(getType(), getPath());
		if (null == data) {
			data = storage.getAuthData(getType(), mHead + mRealPath);
		}
		if (null == data) {
			String strHost = new TGlobalPath(getPath()).getHost();
			for (AuthStorage.BaseAuthData one : storage.getAllAuthDatas(getType())) {
				if (null != strHost && null != one.mName
						&& strHost.equalsIgnoreCase(new TGlobalPath(one.mName).getHost())) {
					data = one;
					break;
				}
			}
		}
		return data;
	}

	/**
	 * User name and password written in the URL ("ftp://user:password@host/"), decoded; null when
	 * the URL names no user.
	 */
	protected String[] getUrlUserInfo() {
		String strAuthority = mHead.substring(mHead.indexOf("://") + 3);
		int nAt = strAuthority.lastIndexOf('@');
		if (nAt < 0) {
			return null;
		}
		String strUserInfo = strAuthority.substring(0, nAt);
		int nColon = strUserInfo.indexOf(':');
		String strUser = nColon < 0 ? strUserInfo : strUserInfo.substring(0, nColon);
		String strPassword = nColon < 0 ? "" : strUserInfo.substring(nColon + 1);
		return new String[] { Uri.decode(strUser), Uri.decode(strPassword) };
	}

	// ------------------------------------------------------------------ what the storage says

	/**
	 * Asks the storage about this file and reports it through setStat. A file that is not there
	 * is setStat(false, ...), not an exception; an IOException means the storage could not be
	 * asked.
	 */
	protected abstract void loadStat() throws IOException;

	protected final synchronized void setStat(boolean bExists, boolean bDirectory, long lLength, long lLastModified) {
		mStatLoaded = true;
		mExists = bExists;
		mDirectory = bExists && bDirectory;
		mLength = (bExists && !bDirectory) ? lLength : 0;
		mLastModified = bExists ? lLastModified : 0;
	}

	/**
	 * Forgets what the storage said, after this file was changed.
	 */
	protected final synchronized void resetStat() {
		mStatLoaded = false;
	}

	private synchronized void ensureStat() {
		if (mStatLoaded) {
			return;
		}
		try {
			loadStat();
		} catch (IOException e) {
			Log.w(TAG, "cannot ask about " + getPath() + ": " + e);
			onError(e, false);
			setStat(false, false, 0, 0);
		}
	}

	@Override
	public boolean exists() {
		ensureStat();
		return mExists;
	}

	@Override
	public boolean isDirectory() {
		ensureStat();
		return mDirectory;
	}

	@Override
	public boolean isFile() {
		ensureStat();
		return mExists && !mDirectory;
	}

	@Override
	public long length() {
		ensureStat();
		return mLength;
	}

	@Override
	public long lastModified() {
		ensureStat();
		return mLastModified;
	}

	/**
	 * Whatever exists can be read: the storage only tells at the read whether the login may.
	 */
	@Override
	public boolean canRead() {
		return exists();
	}

	/**
	 * The network storages keep no Unix owners or modes.
	 */
	@Override
	public boolean changeMode(long uid, long gid, long mode) {
		return false;
	}

	@Override
	public void deleteOnExit() {
		Runtime.getRuntime().addShutdownHook(new Thread("deleteOnExit") {
			@Override
			public void run() {
				delete();
			}
		});
	}

	/**
	 * Nothing to check before the upload: these storages tell how much room they have only when
	 * the data comes.
	 */
	@Override
	public void setLength(long length) throws IOException {
	}

	// ------------------------------------------------------------------ changes and listings

	/**
	 * Forgets what is known about this file after it was changed (or may have been). Kinds that
	 * keep more than what setStat holds forget that too.
	 */
	protected void forget() {
		resetStat();
	}

	/**
	 * Whether this entry is one the storage itself keeps (the root, for some kinds more), so it
	 * cannot be deleted or renamed.
	 */
	protected boolean isFixed() {
		return isRoot();
	}

	/**
	 * Whether mkdirs asks the storage at all: only for a path with nothing there.
	 */
	protected boolean canMkdirs() {
		return !exists();
	}

	@Override
	public TFile[] listFiles() {
		try {
			return doListFiles();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "cannot list " + getPath() + ": " + e);
			onError(e, false);
			return null;
		}
	}

	/**
	 * The entries of this folder, each with what the listing said about it (see setStat), or null
	 * when this is no folder. Called by listFiles, which reports the failures.
	 */
	protected abstract TFile[] doListFiles() throws Exception;

	@Override
	public boolean mkdirs() {
		if (!canMkdirs()) {
			return false;
		}
		try {
			return doMkdirs();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "cannot create " + getPath() + ": " + e);
			onError(e, true);
			return false;
		} finally {
			forget();
		}
	}

	/**
	 * Creates this folder and the missing ones above it; true when it did. Called by mkdirs,
	 * which reports the failures and forgets the stat.
	 */
	protected abstract boolean doMkdirs() throws Exception;

	@Override
	public boolean delete() {
		if (isFixed() || !exists()) {
			return false;
		}
		try {
			return doDelete();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "cannot delete " + getPath() + ": " + e);
			onError(e, true);
			return false;
		} finally {
			forget();
		}
	}

	/**
	 * Deletes this file, or this folder when it is empty; true when it did. Called by delete for
	 * an entry that exists, which reports the failures and forgets the stat.
	 */
	protected abstract boolean doDelete() throws Exception;

	/**
	 * Only to a file of the same kind.
	 */
	@Override
	public boolean renameTo(TFile dest) {
		if (null == dest || dest.getClass() != getClass() || isFixed()) {
			return false;
		}
		TNetFile netDest = (TNetFile) dest;
		try {
			return doRenameTo(netDest);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "cannot move " + getPath() + ": " + e);
			onError(e, true);
			return false;
		} finally {
			forget();
			netDest.forget();
		}
	}

	/**
	 * Moves this entry to dest, a file of the same kind; true when it did. Called by renameTo,
	 * which reports the failures and forgets the stat of both.
	 */
	protected abstract boolean doRenameTo(TNetFile dest) throws Exception;

	@Override
	public InputStream inputStream() throws IOException {
		try {
			return openInputStream();
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			onError(e, false);
			throw e;
		} catch (Exception e) {
			onError(e, false);
			throw new IOException(e);
		}
	}

	/**
	 * The content of this file. Called by inputStream, which reports the failures; a failure that
	 * is no IOException reaches the caller wrapped in one.
	 */
	protected abstract InputStream openInputStream() throws Exception;

	// ------------------------------------------------------------------ failures

	/**
	 * Called with each failure of a call to the storage. When e says that the sign-in was refused
	 * or the storage cannot be reached, the session-invalid broadcast is sent (see
	 * isSessionError). bChange tells that the call would have changed the storage.
	 */
	protected void onError(Exception e, boolean bChange) {
		if (isSessionError(e, bChange)) {
			sessionInvalid();
		}
	}

	/**
	 * True for a refused sign-in or an unreachable storage, as opposed to a failure of this one
	 * file (missing, no permission).
	 */
	protected abstract boolean isSessionError(Exception e, boolean bChange);

	/**
	 * The net storage type of the session-invalid broadcast: the TGlobalPath protocol id.
	 */
	protected abstract int getType();

	/**
	 * The path the session-invalid broadcast names, so the browser can ask for the login again:
	 * the profile name of the saved host, or this path when no host is saved for it.
	 */
	protected String getSessionPath() {
		AuthStorage.BaseAuthData data = findAuthData();
		return null != data ? data.mName : getPath();
	}

	private void sessionInvalid() {
		if (null == mContext) {
			return;
		}
		String strKey = getType() + " " + mHead;
		long lNow = SystemClock.elapsedRealtime();
		synchronized (gLastInvalid) {
			Long lLast = gLastInvalid.get(strKey);
			if (null != lLast && lNow - lLast < SESSION_INVALID_INTERVAL) {
				return;
			}
			gLastInvalid.put(strKey, lNow);
		}
		Log.w(TAG, "session invalid: " + mHead);
		sendSessionInvalid();
	}

	/**
	 * Sends the session-invalid broadcast of this storage.
	 */
	protected void sendSessionInvalid() {
		TBroadcastSender.netstoreSessionInvalid(mContext, getType(), getSessionPath());
	}

	// ------------------------------------------------------------------ uploads

	/**
	 * By default the bytes go up in one upload when the stream is closed (see newUploadStream);
	 * kinds that can stream to the storage override this.
	 */
	@Override
	public OutputStream outputStream() throws IOException {
		return newUploadStream();
	}

	/**
	 * For the storages that take a file in one upload: the bytes are written to a temporary file
	 * in the app's cache, and the upload runs when the stream is closed. A failed upload fails
	 * close().
	 */
	protected OutputStream newUploadStream() throws IOException {
		final File tmp = File.createTempFile("upload", ".tmp", mContext.getCacheDir());
		return new TransferOutputStream(new FileOutputStream(tmp)) {
			@Override
			protected void finish() throws IOException {
				try {
					closeStream();
					InputStream in = new FileInputStream(tmp);
					try {
						upload(in, tmp.length());
					} finally {
						in.close();
					}
				} finally {
					tmp.delete();
					resetStat();
				}
			}
		};
	}

	/**
	 * A stream to the storage that passes the bytes on unbuffered and ends the transfer (finish)
	 * at the first close; later closes do nothing.
	 */
	protected abstract static class TransferOutputStream extends FilterOutputStream {
		private boolean mClosed = false;

		protected TransferOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			if (mClosed) {
				return;
			}
			mClosed = true;
			finish();
		}

		/**
		 * Flushes and closes the stream below, as FilterOutputStream.close does.
		 */
		protected final void closeStream() throws IOException {
			super.close();
		}

		/**
		 * Ends the transfer; called once, at the first close.
		 */
		protected abstract void finish() throws IOException;
	}

	/**
	 * Stores the length bytes of in as this file's content, replacing what it held. Only for the
	 * kinds that use newUploadStream.
	 */
	protected void upload(InputStream in, long length) throws IOException {
		throw new IOException("no upload for " + getPath());
	}
}
