/*
 * Keeps a bounded list used as a stack: save pushes at the end, lastDir pops from the end, and
 * delete prunes entries anywhere in it. Paths are compared through FileUtils.equalPath for the top
 * entry and in delete, and null paths are ignored.
 */
package com.galrevik.filemanager.ui.directory;

import com.galrevik.filemanager.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The folders one page of the browser came from, newest last, each with the first row that was
 * visible there. Back pops them one by one (lastDir).
 */
public class DirHistoryStack {
	private static final String TAG = "DirHistoryStack";

	/** The oldest entries are dropped beyond this many. */
	private static final int MAX_SIZE = 100;

	/**
	 * One visited folder: its path and the position of its first visible row.
	 */
	public static class UrlPathData {
		public String urlPath;
		public int urlPos;

		public UrlPathData(String urlPath, int urlPos) {
			this.urlPath = urlPath;
			this.urlPos = urlPos;
		}
	}

	private final List<UrlPathData> mStack = new ArrayList<UrlPathData>();

	/**
	 * Pushes the folder being left. When it is already on top (left twice without going anywhere
	 * else), only its position is updated.
	 */
	public void save(String path, int pos) {
		if (path == null) {
			return;
		}
		if (!mStack.isEmpty()) {
			UrlPathData top = mStack.get(mStack.size() - 1);
			if (FileUtils.equalPath(top.urlPath, path)) {
				top.urlPos = pos;
				return;
			}
		}
		mStack.add(new UrlPathData(path, pos));
		// Dropping index 0 removes the oldest entry, so at most MAX_SIZE entries remain after each
		// push.
		if (mStack.size() > MAX_SIZE) {
			mStack.remove(0);
		}
	}

	/**
	 * Drops path and every folder below it, e.g. after it was deleted.
	 */
	public void delete(String path) {
		if (path == null) {
			return;
		}
		// The trailing slash spares folders whose names only start the same: for "/sdcard/a" the
		// prefix "/sdcard/a/" drops "/sdcard/a/b" but keeps "/sdcard/ab".
		String prefix = path.endsWith("/") ? path : path + "/";
		// Removing through the iterator is what allows entries to be deleted while the list is
		// walked.
		for (Iterator<UrlPathData> it = mStack.iterator(); it.hasNext();) {
			String entry = it.next().urlPath;
			if (FileUtils.equalPath(entry, path) || entry.startsWith(prefix)) {
				it.remove();
			}
		}
	}

	public boolean hasLast() {
		return !mStack.isEmpty();
	}

	/**
	 * Pops the newest entry, or returns null when there is none.
	 */
	public UrlPathData lastDir() {
		if (mStack.isEmpty()) {
			return null;
		}
		return mStack.remove(mStack.size() - 1);
	}
}
