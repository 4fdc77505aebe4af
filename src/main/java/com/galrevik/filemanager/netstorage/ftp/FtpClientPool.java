/*
 * Keeps logged-in FTP connections in static tables that all callers share, keyed by host, port,
 * user and password. borrow takes an idle connection for that key and checks it with a NOOP,
 * dropping any the server has closed. When none is left it opens and logs in a new one and records
 * its key in gKeys. release puts a connection back on its key's idle stack, or closes it. Every
 * connection handed out must go back through exactly one of release or discard.
 */
package com.galrevik.filemanager.netstorage.ftp;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Logged-in FTP connections, kept for the next call to the same server with the same login: an
 * FTP login costs several round trips, and browsing or copying a folder makes many calls. A
 * connection serves one call at a time: borrow it, then give it back with release, or with
 * discard when it failed in a way that may have left it unusable.
 */
class FtpClientPool {
	private static final String TAG = "FtpClientPool";

	/**
	 * Milliseconds allowed to open the control connection; SO_TIMEOUT is the milliseconds a read
	 * on the control or data connection may wait.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SO_TIMEOUT = 30000;
	/** Idle connections kept per server and login. */
	private static final int MAX_IDLE = 2;

	/**
	 * The server refused the login (reply 530 or the like).
	 */
	static class LoginException extends IOException {
		private static final long serialVersionUID = 3071473417512655327L;

		LoginException(String message) {
			super(message);
		}
	}

	/**
	 * Both tables are guarded by the gIdle lock. gKeys holds the key of every connection that is
	 * lent out or idle, and release closes any connection that has no key.
	 */
	private static final Map<String, Deque<FTPClient>> gIdle = new HashMap<String, Deque<FTPClient>>();
	private static final Map<FTPClient, String> gKeys = new HashMap<FTPClient, String>();

	private FtpClientPool() {
	}

	/**
	 * A connection to host:port logged in as strUser, in binary passive mode.
	 */
	static FTPClient borrow(String strHost, int nPort, String strUser, String strPassword) throws IOException {
		// Because the password is part of the key, a changed password never gets a connection
		// logged in with the old one.
		String strKey = strHost + ":" + nPort + ":" + strUser + ":" + strPassword;
		while (true) {
			FTPClient client;
			synchronized (gIdle) {
				Deque<FTPClient> idle = gIdle.get(strKey);
				// push and poll both work at the head of the deque, so the connection released
				// most recently is tried first.
				client = (null == idle) ? null : idle.poll();
			}
			if (null == client) {
				break;
			}
			// the server may have closed an idle connection
			try {
				if (client.sendNoOp()) {
					return client;
				}
			} catch (IOException e) {
				Log.d(TAG, "idle connection gone: " + e.getMessage());
			}
			discard(client);
		}
		// Connecting waits on the network, so it runs outside the lock; only recording the key
		// needs the lock.
		FTPClient client = connect(strHost, nPort, strUser, strPassword);
		synchronized (gIdle) {
			gKeys.put(client, strKey);
		}
		return client;
	}

	private static FTPClient connect(String strHost, int nPort, String strUser, String strPassword) throws IOException {
		FTPClient client = new FTPClient();
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(CONNECT_TIMEOUT);
		client.setDefaultTimeout(SO_TIMEOUT);
		client.setDataTimeout(SO_TIMEOUT);
		client.connect(strHost, nPort);
		try {
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new IOException("server refused the connection: " + client.getReplyString());
			}
			// setSoTimeout applies to the socket that is already open, so it can only follow
			// connect.
			client.setSoTimeout(SO_TIMEOUT);
			if (!client.login(strUser, strPassword)) {
				throw new LoginException("login refused: " + client.getReplyString());
			}
			// Binary type sends file bytes unchanged, and passive mode has the client open each
			// data connection.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
			return client;
		} catch (IOException e) {
			disconnect(client);
			throw e;
		}
	}

	/**
	 * The call is done and the connection is fine: it waits for the next call.
	 */
	static void release(FTPClient client) {
		synchronized (gIdle) {
			String strKey = gKeys.get(client);
			if (null != strKey) {
				Deque<FTPClient> idle = gIdle.get(strKey);
				if (null == idle) {
					idle = new ArrayDeque<FTPClient>();
					gIdle.put(strKey, idle);
				}
				// A connection that has dropped, or a third one when MAX_IDLE (2) already wait for
				// its key, loses its key and is closed outside the lock.
				if (idle.size() < MAX_IDLE && client.isConnected()) {
					idle.push(client);
					return;
				}
				gKeys.remove(client);
			}
		}
		disconnect(client);
	}

	/**
	 * The connection failed: it is closed.
	 */
	static void discard(FTPClient client) {
		synchronized (gIdle) {
			gKeys.remove(client);
		}
		disconnect(client);
	}

	/**
	 * Logout errors are ignored because the socket is closed next in any case; a client that is
	 * not connected is left as it is.
	 */
	private static void disconnect(FTPClient client) {
		if (client.isConnected()) {
			try {
				client.logout();
			} catch (IOException e) {
				// closed anyway below
			}
			try {
				client.disconnect();
			} catch (IOException e) {
				Log.d(TAG, "disconnect: " + e.getMessage());
			}
		}
	}
}
