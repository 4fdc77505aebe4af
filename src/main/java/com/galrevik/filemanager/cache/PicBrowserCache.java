/*
 * Stores picture lists under a string key built from the type, the folder id and the path, and
 * every method locks the instance. setPics with a list stores that list itself, not a copy.
 * setPics with null removes the key instead.
 */
package com.galrevik.filemanager.cache;

import com.galrevik.filemanager.entities.Pic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The picture lists the image viewer last loaded, one per source: the type (all pictures, a
 * folder, a directory on disk, the screenshots) with the folder id or the directory path that
 * goes with it. A get returns null until the viewer sets that list, and again after clear.
 */
public class PicBrowserCache implements ICache {

	private final Map<String, List<Pic>> mLists = new HashMap<String, List<Pic>>();

	PicBrowserCache() {
	}

	/**
	 * Callers must pass the same three values used in setPics, since only an identical key finds
	 * the list.
	 */
	public synchronized List<Pic> getPics(int type, long folderId, String path) {
		return mLists.get(key(type, folderId, path));
	}

	/**
	 * Keeps pics for the source; a null list forgets what was kept for it.
	 */
	public synchronized void setPics(int type, long folderId, String path, List<Pic> pics) {
		if (pics == null) {
			mLists.remove(key(type, folderId, path));
		} else {
			mLists.put(key(type, folderId, path), pics);
		}
	}

	@Override
	public synchronized void clear() {
		mLists.clear();
	}

	private static String key(int type, long folderId, String path) {
		// Example: type 2, folder id 7 and path "/sdcard/DCIM" give "2#7#/sdcard/DCIM"; a null
		// path appears as the text "null".
		return type + "#" + folderId + "#" + path;
	}
}
