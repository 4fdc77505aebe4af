/*
 * Asks the native layer for the stat of the file system that holds a path. If its read-only flag
 * differs from what is wanted, it runs a quoted mount remount command through su and stats the
 * mount point again to confirm. remount blocks, and asynRemount wraps it in an AsyncTask that
 * reports to a listener.
 */
package com.galrevik.filemanager.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galrevik.filemanager.nativeinterface.FileSystemMode;
import com.galrevik.filemanager.nativeinterface.FileSystemStatData;
import com.galrevik.filemanager.nativeinterface.NativeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Mounts a file system again read-only or read-write ("mount -o remount,rw"), run as root
 * through su, as needed to change files under /system.
 */
public class TRemount {

	private static final String TAG = "TRemount";

	public interface OnRemountListener {
		/**
		 * Called on the main thread once the remount is done.
		 */
		public void onRemountFinish(boolean isSucc);
	}

	/**
	 * True when the file system that holds path is mounted read-only. A path whose file system
	 * cannot be found counts as writable.
	 */
	public static boolean isReadOnlyPartition(String path) {
		FileSystemStatData data = NativeUtils.fileSystemStat(path);
		return data != null && FileSystemMode.isReadOnly(data.mFlags);
	}

	/**
	 * Remounts the file system that holds path (a mount point, or any file or folder on it)
	 * read-write or read-only. Blocks until su is done, so call it off the main thread.
	 *
	 * @return true when the file system is mounted as asked afterwards, also when it already was
	 */
	public static boolean remount(Context context, String path, boolean writable) {
		FileSystemStatData data = NativeUtils.fileSystemStat(path);
		if (data == null) {
			Log.e(TAG, "no file system found for " + path);
			return false;
		}
		if (FileSystemMode.isReadWrite(data.mFlags) == writable) {
			return true;
		}
		// mount is given the mount point, not the path passed in, quoted so that spaces or quotes
		// in it stay one shell word.
		String strCmd = "mount -o remount," + (writable ? "rw" : "ro") + " " + quote(data.mMountDir);
		Log.d(TAG, "su: " + strCmd);
		if (!runAsRoot(strCmd)) {
			return false;
		}
		// A zero exit code is not taken as proof: the flags are read again and must now match.
		FileSystemStatData after = NativeUtils.fileSystemStat(data.mMountDir);
		boolean ok = after != null && FileSystemMode.isReadWrite(after.mFlags) == writable;
		if (!ok) {
			Log.e(TAG, "remount of " + data.mMountDir + " failed");
		}
		return ok;
	}

	/**
	 * remount() on a worker thread; listener, which may be null, hears the result on the main
	 * thread.
	 */
	public static void asynRemount(final Context context, final String path, final boolean writable,
			final OnRemountListener listener) {
		// Each call makes and runs a new task; as AsyncTask requires, execute() must be called on
		// the main thread for onPostExecute to land there.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return remount(context, path, writable);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					listener.onRemountFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * Runs one shell command through su and waits for it. True when su and the command ended
	 * with exit code 0.
	 */
	private static boolean runAsRoot(String strCmd) {
		Process process = null;
		try {
			process = new ProcessBuilder("su").redirectErrorStream(true).start();
			OutputStream os = process.getOutputStream();
			// exit $? makes su end with the mount command's own exit code, which waitFor then
			// returns.
			os.write((strCmd + "\nexit $?\n").getBytes("UTF-8"));
			os.flush();
			// Closing stdin tells su there is no more input.
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Output is read to its end before waitFor. stderr is merged into it, so one reader
			// drains both and a full pipe cannot leave su blocked.
			while ((line = reader.readLine()) != null) {
				Log.d(TAG, "su: " + line);
			}
			int code = process.waitFor();
			if (code != 0) {
				Log.e(TAG, "su ended with " + code + " for: " + strCmd);
			}
			return code == 0;
		} catch (IOException e) {
			Log.e(TAG, "su failed: " + e);
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and counts as failure.
			Thread.currentThread().interrupt();
			return false;
		} finally {
			if (process != null) {
				// Ends su if it is still running after an error or an interrupt.
				process.destroy();
			}
		}
	}

	/**
	 * The path as one word for the shell.
	 */
	private static String quote(String path) {
		// Each ' is closed, escaped and reopened: /a'b becomes '/a'\''b'.
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
