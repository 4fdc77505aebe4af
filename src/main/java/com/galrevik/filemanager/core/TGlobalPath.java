/*
 * Parses a path string once, in the constructor, into prefix, protocol, host and real path, which
 * the getters then return unchanged. parse finds a URL scheme with schemeEnd and matches it
 * against PROTOCOL_MAP regardless of case. It then cuts the authority at the first slash and drops
 * any user part before the last '@'. A string with no valid scheme leaves every field null except
 * the real path, which is the string itself; isRootPath builds a TGlobalPath to decide whether a
 * path names the top of its storage.
 */
package com.galrevik.filemanager.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a global path into its parts. A global path is either a plain local path such as
 * "/sdcard/Music", or a URL of a storage protocol:
 * <pre>
 *   smb://[user[:password]@]host[:port]/share/dir
 *   ftp://[user[:password]@]host[:port]/dir
 *   dropbox:///dir
 *   gdrive:///dir
 * </pre>
 * For "smb://user:pw@10.0.0.2:445/share/dir" the prefix is "smb://", the host "10.0.0.2:445"
 * and the real path "/share/dir". A local path has no prefix and no host, and is its own real
 * path.
 */
public class TGlobalPath {

	/**
	 * A storage protocol. mId is the net-storage type number that AuthStorage, the host
	 * dialogs and the session-invalid broadcast use; mPrefix is how its URLs start.
	 */
	public static final class ProtocolData {
		public final int mId;
		public final String mPrefix;

		ProtocolData(int id, String prefix) {
			mId = id;
			mPrefix = prefix;
		}
	}

	private static final int PROTOCOL_DROPBOX = 1;
	private static final int PROTOCOL_SMB = 2;
	private static final int PROTOCOL_FTP = 3;
	private static final int PROTOCOL_GDRIVE = 4;

	/**
	 * Every known protocol by its id.
	 */
	public static final Map<Integer, ProtocolData> PROTOCOL_MAP;

	static {
		Map<Integer, ProtocolData> map = new HashMap<Integer, ProtocolData>();
		map.put(PROTOCOL_DROPBOX, new ProtocolData(PROTOCOL_DROPBOX, "dropbox://"));
		map.put(PROTOCOL_SMB, new ProtocolData(PROTOCOL_SMB, "smb://"));
		map.put(PROTOCOL_FTP, new ProtocolData(PROTOCOL_FTP, "ftp://"));
		map.put(PROTOCOL_GDRIVE, new ProtocolData(PROTOCOL_GDRIVE, "gdrive://"));
		// Read-only, so the protocol table cannot change after class loading; the prefixes all
		// differ, so the loop in parse finds at most one match whatever the map's iteration order.
		PROTOCOL_MAP = Collections.unmodifiableMap(map);
	}

	private static final String SCHEME_SEPARATOR = "://";

	/** "scheme://" as written in the path, or null for a local path. */
	private String mPrefix;
	/** Null for a local path and for a prefix of no known protocol. */
	private ProtocolData mProtocolData;
	/** host[:port] without the user part, or null when the URL names no host. */
	private String mHost;
	private String mRealPath;

	public TGlobalPath(String path) {
		parse(path);
	}

	private void parse(String path) {
		int nSchemeEnd = schemeEnd(path);
		if (nSchemeEnd < 0) {
			// With no scheme the input, even null, is kept as it is and the other fields stay
			// null.
			mRealPath = path;
			return;
		}

		mPrefix = path.substring(0, nSchemeEnd + SCHEME_SEPARATOR.length());
		String strLowerPrefix = mPrefix.toLowerCase(Locale.US);
		for (ProtocolData pd : PROTOCOL_MAP.values()) {
			if (pd.mPrefix.equals(strLowerPrefix)) {
				mProtocolData = pd;
				break;
			}
		}

		// After the prefix comes the authority, up to the first slash, then the real path.
		String strRest = path.substring(mPrefix.length());
		int nSlash = strRest.indexOf('/');
		String strAuthority = nSlash < 0 ? strRest : strRest.substring(0, nSlash);
		mRealPath = nSlash < 0 ? "/" : strRest.substring(nSlash);

		// The user part ends at the last '@', so a password may itself hold an '@'.
		int nAt = strAuthority.lastIndexOf('@');
		String strHost = nAt < 0 ? strAuthority : strAuthority.substring(nAt + 1);
		mHost = strHost.length() == 0 ? null : strHost;
	}

	/**
	 * Index of "://" when the path starts with a URL scheme (a letter, then letters, digits,
	 * '+', '-' or '.'), else -1.
	 */
	private static int schemeEnd(String path) {
		if (path == null) {
			return -1;
		}
		int nEnd = path.indexOf(SCHEME_SEPARATOR);
		// An index of 0 means the path starts with "://", so there is no scheme in front of it.
		if (nEnd <= 0) {
			return -1;
		}
		for (int i = 0; i < nEnd; i++) {
			char c = path.charAt(i);
			boolean bLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (i == 0 ? !bLetter
					: !(bLetter || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')) {
				return -1;
			}
		}
		return nEnd;
	}

	/**
	 * "smb://", "ftp://" and so on, as written in the path; null for a local path.
	 */
	public String getPrefix() {
		return mPrefix;
	}

	/**
	 * The protocol of the path, or null for a local path or an unknown prefix.
	 */
	public ProtocolData getProtocolData() {
		return mProtocolData;
	}

	/**
	 * host[:port] of a URL, without user name and password. Null for a local path and for URLs
	 * that name no host, such as "dropbox:///dir".
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * The path inside the storage, starting with '/'; "/" when a URL has no path. A local path
	 * is returned as it is.
	 */
	public String getRealPath() {
		return mRealPath;
	}

	/**
	 * True when path is the top directory of its storage: "/" for local paths, or a URL whose
	 * real path is "/" or missing ("smb://host/", "smb://host", "dropbox:///").
	 */
	public static boolean isRootPath(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		// A URL without a path part already reads as "/".
		String strRealPath = new TGlobalPath(path).getRealPath();
		// Every character must be '/', so "//" counts as a root, while "/share" or a local
		// "/sdcard" does not.
		for (int i = 0; i < strRealPath.length(); i++) {
			if (strRealPath.charAt(i) != '/') {
				return false;
			}
		}
		return true;
	}
}
