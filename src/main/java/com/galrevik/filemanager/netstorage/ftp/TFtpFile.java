/*
 * Maps the TNetFile operations onto an FTP server. Each operation works out host, port and login
 * from the path and borrows a pooled connection. It runs its work inside call, which releases the
 * connection on success and discards it when the work throws. Streams keep their connection until
 * they close, when finishTransfer completes the FTP command and hands the connection back. Entries
 * are read with MLST and MLSD, falling back to LIST, and a listing fills in each child's stat so
 * the children need no lookup of their own.
 */
package com.galrevik.filemanager.netstorage.ftp;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TGlobalPath;
import com.galrevik.filemanager.netstorage.AuthStorage;
import com.galrevik.filemanager.netstorage.TNetFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder on an FTP server, "ftp://host[:port]/dir/name", read and written with the
 * commons-net client. The login is the one of the saved host (see FtpManager) the path belongs
 * to, or the one written in the URL; without either, and for a host saved as anonymous, the
 * anonymous login.
 */
public class TFtpFile extends TNetFile {
	private static final String TAG = "TFtpFile";

	private static final int DEFAULT_PORT = 21;
	private static final String ANONYMOUS_USER = "anonymous";
	private static final String ANONYMOUS_PASSWORD = "anonymous@";

	public TFtpFile(Context context, String path) {
		super(context, path);
	}

	@Override
	protected int getType() {
		return FtpManager.TYPE;
	}

	/**
	 * What one call does with a logged-in connection.
	 */
	private interface Call<T> {
		T run(FTPClient client) throws IOException;
	}

	/**
	 * The login comes first from user info in the URL, then from the saved host's login, and
	 * otherwise is anonymous.
	 */
	private FTPClient borrow() throws IOException {
		String strHost = new TGlobalPath(getPath()).getHost();
		if (null == strHost) {
			throw new UnknownHostException("no host in " + getPath());
		}
		int nPort = DEFAULT_PORT;
		int nColon = strHost.lastIndexOf(':');
		// A colon is a port separator only when it comes after any ']'. In "[::1]:2121" the last
		// colon is at 5, after ']' at 4, so the port is 2121. "[::1]" has its last colon at 2,
		// before ']', so it keeps port 21.
		if (nColon > 0 && strHost.indexOf(']') < nColon) {
			try {
				nPort = Integer.parseInt(strHost.substring(nColon + 1));
			} catch (NumberFormatException e) {
				throw new UnknownHostException("bad port in " + getPath());
			}
			strHost = strHost.substring(0, nColon);
		}
		String strUser = ANONYMOUS_USER;
		String strPassword = ANONYMOUS_PASSWORD;
		String[] userInfo = getUrlUserInfo();
		if (null != userInfo) {
			strUser = userInfo[0];
			strPassword = userInfo[1];
		} else {
			AuthStorage.BaseAuthData data = findAuthData();
			// A saved login counts only when the anonymous flag is off and the user name is not
			// empty; a missing password is sent as "".
			if (null != data && !data.mAnonymous && null != data.mUserName && data.mUserName.length() > 0) {
				strUser = data.mUserName;
				strPassword = null == data.mPassword ? "" : data.mPassword;
			}
		}
		return FtpClientPool.borrow(strHost, nPort, strUser, strPassword);
	}

	/**
	 * Runs call on a connection and gives the connection back; a failed connection is closed.
	 */
	private <T> T call(Call<T> call) throws IOException {
		// borrow sits outside the try because when it fails there is no connection to hand back.
		FTPClient client = borrow();
		try {
			T ret = call.run(client);
			FtpClientPool.release(client);
			return ret;
		} catch (IOException e) {
			FtpClientPool.discard(client);
			throw e;
		}
	}

	@Override
	protected void loadStat() throws IOException {
		if (isRoot()) {
			// The empty call still borrows a connection, so a root stat fails when the server
			// cannot be reached or refuses the login.
			call(new Call<Void>() {
				@Override
				public Void run(FTPClient client) throws IOException {
					// a logged-in server has its top folder
					return null;
				}
			});
			setStat(true, true, 0, 0);
			return;
		}
		FTPFile file = call(new Call<FTPFile>() {
			@Override
			public FTPFile run(FTPClient client) throws IOException {
				return stat(client);
			}
		});
		if (null == file) {
			setStat(false, false, 0, 0);
		} else {
			setStat(true, file.isDirectory(), file.getSize(), time(file));
		}
	}

	/**
	 * The entry of this path, or null when it is not there. MLST where the server has it,
	 * otherwise the listing of the parent folder.
	 */
	private FTPFile stat(FTPClient client) throws IOException {
		// mlistFile returns null both for a missing path and for a server without MLST. Only reply
		// 500 or 502 leads to the parent listing; any other reply means the entry is not there.
		FTPFile file = client.mlistFile(getRealPath());
		if (null != file) {
			return file;
		}
		int nReply = client.getReplyCode();
		if (nReply != FTPReply.COMMAND_NOT_IMPLEMENTED && nReply != FTPReply.UNRECOGNIZED_COMMAND) {
			return null;
		}
		// For "/a/b.txt" the parent is "/a"; for "/b.txt" the cut leaves "", which becomes "/".
		String strParent = getRealPath().substring(0, getRealPath().lastIndexOf('/'));
		for (FTPFile one : list(client, strParent.length() == 0 ? "/" : strParent)) {
			if (getName().equals(one.getName())) {
				return one;
			}
		}
		return null;
	}

	/**
	 * The entries of the folder strDir, without "." and "..": MLSD where the server has it,
	 * otherwise LIST. Fails when the folder cannot be listed.
	 */
	private static List<FTPFile> list(FTPClient client, String strDir) throws IOException {
		FTPFile[] files = client.mlistDir(strDir);
		int nReply = client.getReplyCode();
		// When MLSD is refused, LIST is sent and its reply code replaces the first one, so the
		// check below judges whichever command ran last.
		if (nReply == FTPReply.COMMAND_NOT_IMPLEMENTED || nReply == FTPReply.UNRECOGNIZED_COMMAND) {
			files = client.listFiles(strDir);
			nReply = client.getReplyCode();
		}
		if (!FTPReply.isPositiveCompletion(nReply)) {
			throw new IOException("cannot list " + strDir + ": " + client.getReplyString());
		}
		List<FTPFile> ret = new ArrayList<FTPFile>();
		for (FTPFile file : files) {
			if (null != file && !".".equals(file.getName()) && !"..".equals(file.getName())) {
				ret.add(file);
			}
		}
		return ret;
	}

	private static long time(FTPFile file) {
		return null == file.getTimestamp() ? 0 : file.getTimestamp().getTimeInMillis();
	}

	/**
	 * FTP tells about the permissions of the login only when the file is written: whatever
	 * exists may be tried.
	 */
	@Override
	public boolean canWrite() {
		return exists();
	}

	@Override
	protected TFile[] doListFiles() throws IOException {
		List<FTPFile> files = call(new Call<List<FTPFile>>() {
			@Override
			public List<FTPFile> run(FTPClient client) throws IOException {
				return list(client, getRealPath());
			}
		});
		// Each child takes its stat from its listing entry, so listing a folder costs one server
		// call instead of one call per child.
		TFile[] ret = new TFile[files.size()];
		for (int i = 0; i < ret.length; i++) {
			FTPFile file = files.get(i);
			TFtpFile child = new TFtpFile(mContext, childPath(file.getName()));
			child.setStat(true, file.isDirectory(), file.getSize(), time(file));
			ret[i] = child;
		}
		return ret;
	}

	/**
	 * The server is asked even for a path that is there: doMkdirs then creates nothing.
	 */
	@Override
	protected boolean canMkdirs() {
		return true;
	}

	/**
	 * Creates the missing folders from the top down.
	 */
	@Override
	protected boolean doMkdirs() throws IOException {
		return call(new Call<Boolean>() {
			@Override
			public Boolean run(FTPClient client) throws IOException {
				boolean bCreated = false;
				StringBuilder sbPath = new StringBuilder();
				// substring(1) drops the leading slash. Empty parts from doubled slashes are
				// skipped, so "/a//b" tries "/a" and then "/a/b".
				for (String strPart : getRealPath().substring(1).split("/")) {
					if (strPart.length() == 0) {
						continue;
					}
					sbPath.append('/').append(strPart);
					// Existing levels are only entered. If every level already exists, bCreated
					// stays false and the method returns false.
					if (client.changeWorkingDirectory(sbPath.toString())) {
						continue;
					}
					// A refused MKD stops at that level and returns false; the folders already
					// made above it stay.
					if (!client.makeDirectory(sbPath.toString())) {
						Log.e(TAG, "cannot create " + sbPath + ": " + client.getReplyString());
						return false;
					}
					bCreated = true;
				}
				return bCreated;
			}
		});
	}

	/**
	 * The server keeps a folder that is not empty.
	 */
	@Override
	protected boolean doDelete() throws IOException {
		// Read before the call: isDirectory may need a stat, which borrows its own connection, and
		// the anonymous class needs a final value.
		final boolean bDirectory = isDirectory();
		return call(new Call<Boolean>() {
			@Override
			public Boolean run(FTPClient client) throws IOException {
				// RMD removes only an empty folder and DELE removes only a file; the server's
				// refusal comes back as false.
				return bDirectory ? client.removeDirectory(getRealPath()) : client.deleteFile(getRealPath());
			}
		});
	}

	/**
	 * Only within the same server and login.
	 */
	@Override
	protected boolean doRenameTo(TNetFile dest) throws IOException {
		final TFtpFile ftpDest = (TFtpFile) dest;
		// Paths with different heads are served by different connections, and RNFR/RNTO works only
		// within one connection.
		if (!getHead().equals(ftpDest.getHead())) {
			return false;
		}
		return call(new Call<Boolean>() {
			@Override
			public Boolean run(FTPClient client) throws IOException {
				return client.rename(getRealPath(), ftpDest.getRealPath());
			}
		});
	}

	@Override
	protected InputStream openInputStream() throws IOException {
		// The connection is borrowed directly, not through call, because it stays with the stream
		// until close.
		final FTPClient client = borrow();
		InputStream in;
		try {
			in = client.retrieveFileStream(getRealPath());
		} catch (IOException e) {
			FtpClientPool.discard(client);
			throw e;
		}
		// A null stream means the server refused the RETR, but its reply was read in full. The
		// control connection is still in step, so it goes back to the pool.
		if (null == in) {
			String strReply = client.getReplyString();
			FtpClientPool.release(client);
			throw new IOException("cannot read " + getPath() + ": " + strReply);
		}
		// close runs finishTransfer only once, so a second close cannot push the same connection
		// onto the idle stack twice.
		return new FilterInputStream(in) {
			private boolean mClosed = false;

			@Override
			public void close() throws IOException {
				if (mClosed) {
					return;
				}
				mClosed = true;
				finishTransfer(client, in);
			}
		};
	}

	@Override
	public OutputStream outputStream() throws IOException {
		// Unlike openInputStream, this method never throws on failure: errors are reported through
		// onError as a change, and null is returned.
		final FTPClient client;
		try {
			client = borrow();
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + getPath() + ": " + e);
			onError(e, true);
			return null;
		}
		OutputStream out;
		try {
			out = client.storeFileStream(getRealPath());
		} catch (IOException e) {
			FtpClientPool.discard(client);
			onError(e, true);
			return null;
		}
		// A refused STOR leaves the control connection usable, so the connection is released, not
		// discarded.
		if (null == out) {
			Log.e(TAG, "cannot write " + getPath() + ": " + client.getReplyString());
			FtpClientPool.release(client);
			return null;
		}
		// resetStat runs in finally whether or not the transfer succeeded.
		return new TransferOutputStream(out) {
			@Override
			protected void finish() throws IOException {
				try {
					finishTransfer(client, out);
				} finally {
					resetStat();
				}
			}
		};
	}

	/**
	 * Closes the data connection and reads the server's word on the transfer; a transfer the
	 * server did not complete fails here.
	 */
	private void finishTransfer(FTPClient client, java.io.Closeable data) throws IOException {
		// The data stream must be closed before completePendingCommand, which reads the server's
		// final reply to the transfer. Until that reply is read, the control connection cannot
		// take another command.
		try {
			data.close();
			if (!client.completePendingCommand()) {
				throw new IOException("transfer of " + getPath() + " failed: " + client.getReplyString());
			}
		} catch (IOException e) {
			FtpClientPool.discard(client);
			throw e;
		}
		FtpClientPool.release(client);
	}

	/**
	 * A refused login, or a server that cannot be reached.
	 */
	@Override
	protected boolean isSessionError(Exception e, boolean bChange) {
		// Only a refused login and network failures count. A negative reply to a single command
		// does not, and bChange makes no difference here.
		return e instanceof FtpClientPool.LoginException || e instanceof ConnectException
				|| e instanceof UnknownHostException || e instanceof NoRouteToHostException
				|| e instanceof SocketTimeoutException;
	}
}
