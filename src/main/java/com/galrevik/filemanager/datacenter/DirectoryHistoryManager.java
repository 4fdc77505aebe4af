/*
 * Keeps folder paths as one JSON array string in a private SharedPreferences file. Every call
 * reads the array, changes a copy and writes the whole list back. The synchronized methods on the
 * single instance keep these read-change-write steps from overlapping.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders the user worked in or added to the common folders, newest first, kept in
 * SharedPreferences across runs. The common-folders popup lists them below the fixed entries.
 */
public class DirectoryHistoryManager {
	private static final String TAG = DirectoryHistoryManager.class.getSimpleName();

	private static final String PREF_NAME = "directory_history";
	private static final String KEY_PATHS = "paths";

	/** The oldest folders are dropped beyond this many. */
	private static final int MAX_SIZE = 20;

	private static DirectoryHistoryManager sInstance;

	private DirectoryHistoryManager() {
	}

	public static synchronized DirectoryHistoryManager getIntance() {
		if (sInstance == null) {
			sInstance = new DirectoryHistoryManager();
		}
		return sInstance;
	}

	/**
	 * Puts path first; a path already in the list moves up instead of showing twice.
	 */
	public synchronized void savePath(Context context, String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		List<String> paths = getPathList(context);
		// remove drops the earlier copy, so saving b into [a, b] gives [b, a]. Past 20 entries,
		// the oldest are cut from the end.
		paths.remove(path);
		paths.add(0, path);
		while (paths.size() > MAX_SIZE) {
			paths.remove(paths.size() - 1);
		}
		write(context, paths);
	}

	/**
	 * The saved folders, newest first. The list is the caller's to change.
	 */
	public synchronized List<String> getPathList(Context context) {
		List<String> paths = new ArrayList<String>();
		String stored = prefs(context).getString(KEY_PATHS, null);
		if (stored == null) {
			return paths;
		}
		try {
			// Text that cannot be parsed leaves the list empty; a failure while reading entries
			// keeps those read before it.
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				paths.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad history, dropped", e);
		}
		return paths;
	}

	public synchronized void clear(Context context) {
		// commit() writes synchronously, so the change is stored when the call returns.
		prefs(context).edit().remove(KEY_PATHS).commit();
	}

	private void write(Context context, List<String> paths) {
		JSONArray array = new JSONArray();
		for (String path : paths) {
			array.put(path);
		}
		prefs(context).edit().putString(KEY_PATHS, array.toString()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
