/*
 * Requests are JSON, built by args or changeMode and sent by call, which first has startServer
 * make sure the server listens; an answer counts as success only when its result field is 0.
 * stat() keeps the stat answer in mStat, and listFiles seeds new instances with the listing's
 * stats. change() and the output stream's close clear mStat. The free-space check of setLength
 * runs with the app's own rights, not through the server.
 */
package com.galrevik.filemanager.core;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.common.SpConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file on the device's own file system, read and changed with root rights: every access is a
 * request to the root server (see RootClient), which runs as root through su. The server is
 * started on the first request if it is not running.
 *
 * File contents travel through a temporary file in the app's cache folder: for reading, the server
 * copies the file into it; for writing, the app writes it and the server copies it over the file
 * when the stream is closed.
 *
 * Type, size and times are asked for once and kept; the entries that listFiles returns carry them
 * from the listing. A change made through this object drops what was kept.
 */
public class TRootFile extends TFile {

	private static final String TAG = "TRootFile";

	/**
	 * Octal masks of the st_mode type field: 040755 & S_IFMT gives S_IFDIR, and 0100644 gives
	 * S_IFREG.
	 */
	private static final long S_IFMT = 0170000;
	private static final long S_IFDIR = 0040000;
	private static final long S_IFREG = 0100000;

	/** How long a request waits for a server that is just starting. */
	private static final long SERVER_START_TIMEOUT_MS = 5000;

	private static final String IO_DIR = "root_io";

	private final Context mContext;
	private final String mPath;

	/**
	 * The file's stat, or null until asked; MISSING when the file does not exist.
	 */
	private Stat mStat;

	/**
	 * Compared by identity. Its mode 0 matches neither type, so a missing file is neither file nor
	 * folder and has length and time 0.
	 */
	private static final Stat MISSING = new Stat();

	/**
	 * stat(2) as the server reports it.
	 */
	private static class Stat {
		long mode;
		long size;
		long mtime;
	}

	public TRootFile(Context context, String path) {
		// Keeps the application context where there is one, so a kept instance does not hold on to
		// the screen that made it.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// java.io.File normalizes the path, dropping duplicate and trailing separators, so
		// "/system//bin/" becomes "/system/bin".
		mPath = new File(path).getPath();
	}

	private TRootFile(Context context, String path, Stat stat) {
		mContext = context;
		mPath = path;
		mStat = stat;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public String getName() {
		return new File(mPath).getName();
	}

	@Override
	public String getParent() {
		return new File(mPath).getParent();
	}

	@Override
	public boolean exists() {
		return stat() != MISSING;
	}

	@Override
	public boolean isDirectory() {
		return (stat().mode & S_IFMT) == S_IFDIR;
	}

	@Override
	public boolean isFile() {
		return (stat().mode & S_IFMT) == S_IFREG;
	}

	/**
	 * Root may read every file there is.
	 */
	@Override
	public boolean canRead() {
		return exists();
	}

	/**
	 * Root may write every file, unless its file system is mounted read-only.
	 */
	@Override
	public boolean canWrite() {
		return exists() && !TRemount.isReadOnlyPartition(mPath);
	}

	@Override
	public long length() {
		return stat().size;
	}

	@Override
	public long lastModified() {
		return stat().mtime;
	}

	@Override
	public TFile[] listFiles() {
		// The listing's content is an array of entries, each with a name and the same mode, size
		// and mtime fields as a stat.
		JSONObject answer = call(RootClient.REQUEST_LIST, mPath);
		if (!succeeded(answer)) {
			return null;
		}
		JSONArray entries = answer.optJSONArray("content");
		if (entries == null) {
			return null;
		}
		TFile[] ret = new TFile[entries.length()];
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			// Each entry's path is the folder's path joined with the name. Its stat is kept, so
			// the caller can show or sort entries without one request per entry.
			ret[i] = new TRootFile(mContext, new File(mPath, entry.optString("name")).getPath(),
					toStat(entry));
		}
		return ret;
	}

	@Override
	public boolean mkdirs() {
		return change(RootClient.REQUEST_MKDIRS, mPath);
	}

	@Override
	public boolean delete() {
		return change(RootClient.REQUEST_DELETE, mPath);
	}

	/**
	 * Deletes the file through the server when the app's process ends normally.
	 */
	@Override
	public void deleteOnExit() {
		// The hook calls delete(), so at that time the deletion still goes through the server and
		// su.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				delete();
			}
		});
	}

	/**
	 * dest is another path of the local file system, of this kind or the local one. rename(2)
	 * cannot cross file systems, so a move to another volume fails here and the caller copies.
	 */
	@Override
	public boolean renameTo(TFile dest) {
		if (!(dest instanceof TRootFile) && !(dest instanceof TLocalFile)) {
			return false;
		}
		boolean ok = change(RootClient.REQUEST_RENAME, args("src", mPath, "dst", dest.getPath()));
		// dest now names the moved file, so any stat it kept is dropped; TLocalFile keeps none.
		if (dest instanceof TRootFile) {
			((TRootFile) dest).mStat = null;
		}
		return ok;
	}

	@Override
	public InputStream inputStream() throws IOException {
		final File tmp = newIoFile();
		// The server copies the file into tmp with root rights, and the returned stream reads tmp.
		// On failure tmp is deleted at once and the server's message goes into the exception.
		JSONObject answer = call(RootClient.REQUEST_COPY_OUT, args("src", mPath, "dst", tmp.getPath()));
		if (!succeeded(answer)) {
			tmp.delete();
			throw new FileNotFoundException(mPath + ": " + failure(answer));
		}
		return new FileInputStream(tmp) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					tmp.delete();
				}
			}
		};
	}

	/**
	 * The bytes reach the file when the stream is closed; close() throws when the server cannot
	 * write them there.
	 */
	@Override
	public OutputStream outputStream() throws IOException {
		String parent = getParent();
		if (parent != null) {
			TRootFile dir = new TRootFile(mContext, parent);
			// The parent's type comes from the server and the read-only test from the file system
			// flags; failing here spares writing a whole temp file that could not be placed.
			if (!dir.isDirectory() || TRemount.isReadOnlyPartition(parent)) {
				Log.e(TAG, "cannot write " + mPath + ": its folder is missing or read-only");
				return null;
			}
		}
		final File tmp = newIoFile();
		return new FileOutputStream(tmp) {
			// Stops a second close from copying again out of a temp file already deleted.
			private boolean mClosed;

			@Override
			public void close() throws IOException {
				if (mClosed) {
					return;
				}
				mClosed = true;
				try {
					super.close();
					JSONObject answer = call(RootClient.REQUEST_COPY_IN,
							args("src", tmp.getPath(), "dst", mPath));
					// The file has or may have changed, so the kept stat is dropped before the
					// result is checked.
					mStat = null;
					if (!succeeded(answer)) {
						throw new IOException("cannot write " + mPath + ": " + failure(answer));
					}
				} finally {
					tmp.delete();
				}
			}
		};
	}

	/**
	 * Checks that the file's volume has room for length bytes, counting the bytes the file holds
	 * now. A volume that reports no sizes is not checked.
	 */
	@Override
	public void setLength(long length) throws IOException {
		File dir = new File(mPath).getAbsoluteFile().getParentFile();
		if (dir == null || dir.getTotalSpace() == 0) {
			return;
		}
		// isFile() and length() go through stat() and may cost a server request. Example: 10 bytes
		// usable and a 30-byte file give lFree 40.
		long lFree = dir.getUsableSpace() + (isFile() ? length() : 0);
		if (length > lFree) {
			throw new IOException("no room for " + length + " bytes in " + dir.getPath()
					+ ", " + lFree + " free");
		}
	}

	@Override
	public boolean changeMode(long uid, long gid, long mode) {
		JSONObject args = new JSONObject();
		try {
			args.put("path", mPath);
			args.put("uid", uid);
			args.put("gid", gid);
			// -1 passes as it is; other values are cut to the permission, setuid, setgid and
			// sticky bits, as in TLocalFile.
			args.put("mode", mode == -1 ? -1 : mode & 07777);
		} catch (JSONException e) {
			return false;
		}
		return change(RootClient.REQUEST_CHANGE_MODE, args.toString());
	}

	private Stat stat() {
		if (mStat == null) {
			JSONObject answer = call(RootClient.REQUEST_STAT, mPath);
			// A stat in a success answer is kept. A failure answer counts as a missing file and is
			// kept too, so later queries do not ask again until a change clears it.
			if (succeeded(answer) && answer.optJSONObject("content") != null) {
				mStat = toStat(answer.optJSONObject("content"));
			} else if (answer != null) {
				mStat = MISSING;
			} else {
				// the server was not reached: nothing is known, and nothing is kept
				return MISSING;
			}
		}
		return mStat;
	}

	private static Stat toStat(JSONObject json) {
		Stat stat = new Stat();
		stat.mode = json.optLong("mode");
		stat.size = json.optLong("size");
		stat.mtime = json.optLong("mtime");
		return stat;
	}

	/**
	 * Sends a request that changes the file system, and forgets the kept stat.
	 */
	private boolean change(long code, String content) {
		boolean ok = succeeded(call(code, content));
		// Cleared whatever the result, so the next query asks the server again.
		mStat = null;
		return ok;
	}

	private static boolean succeeded(JSONObject answer) {
		// A missing result field defaults to -1, a failure.
		return answer != null && answer.optInt("result", -1) == 0;
	}

	private static String failure(JSONObject answer) {
		return answer == null ? "root server not reached" : answer.optString("message");
	}

	private static String args(String key1, String value1, String key2, String value2) {
		JSONObject json = new JSONObject();
		try {
			json.put(key1, value1);
			json.put(key2, value2);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	/**
	 * A new empty file in the app's cache folder, for contents on their way to or from the server.
	 */
	private File newIoFile() throws IOException {
		File dir = new File(mContext.getCacheDir(), IO_DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir.getPath());
		}
		// createTempFile picks a unique name, so streams open at the same time never share a temp
		// file.
		return File.createTempFile("root_io", ".tmp", dir);
	}

	/**
	 * One request to the root server, started first if it is not running. Returns the answer, or
	 * null when no server could be reached.
	 */
	private JSONObject call(long code, String content) {
		if (!startServer(mContext)) {
			return null;
		}
		String line;
		try {
			// A new client for each request, to the port SpConfig holds for the server.
			line = new RootClient(mContext, SpConfig.getRootPort(mContext))
					.request(RootClient.genRequestJson(code, content));
		} catch (JSONException e) {
			return null;
		}
		if (line == null) {
			return null;
		}
		try {
			JSONObject answer = new JSONObject(line);
			// A failure answer is still returned, so callers can tell a refusal from an unreached
			// server and read its message.
			if (answer.optInt("result", -1) != 0) {
				Log.w(TAG, "request " + code + " on " + mPath + " failed: " + answer.optString("message"));
			}
			return answer;
		} catch (JSONException e) {
			Log.e(TAG, "bad answer from the root server: " + line);
			return null;
		}
	}

	/**
	 * Starts the server unless it runs, and waits until it listens. The server takes its lock
	 * only once it is up, so requests made together meanwhile would start it again each; one
	 * thread at a time comes here.
	 *
	 * @return true when the server listens
	 */
	private static synchronized boolean startServer(Context context) {
		// Without su the server cannot be started, so every request fails at once with null.
		if (!TRootChecker.getSingleton().isRootEnvironment()) {
			Log.e(TAG, "no su on this device");
			return false;
		}
		// Does nothing while a server runs.
		TRootServerStartup.start(context);

		File socket = new File(TRootServerStartup.getRootServerDomainPath(context,
				SpConfig.getRootPort(context)));
		// The socket file appearing at that path is taken as the server listening. It is polled
		// every 50 ms for up to 5 s, about 100 checks.
		long deadline = System.currentTimeMillis() + SERVER_START_TIMEOUT_MS;
		while (!socket.exists() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the request fails.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (!socket.exists()) {
			Log.e(TAG, "the root server did not come up");
			return false;
		}
		return true;
	}
}
