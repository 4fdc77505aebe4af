/*
 * Maps a directory path to that directory's entries together with its modification time when it
 * was read. put stores a copy of the list, and get compares the time the caller passes against the
 * stored one. Callers must therefore pass the directory's current lastModified on every get; a
 * mismatch drops the entry. Every method locks the instance.
 */
package com.galrevik.filemanager.cache;

import com.galrevik.filemanager.core.TFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listings of local directories, by directory path. It is cleared whenever a listing may be out
 * of date (a folder created or renamed, root switched on, a download path added); an empty cache
 * tells the directory screen to read its folder again.
 *
 * Each listing keeps the directory's modification time from when it was read; a listing whose
 * directory changed since is not handed out again.
 */
public class DirectoryCache implements ICache {

	private static final class Listing {
		final long mDirModified;
		final List<TFile> mFiles;

		Listing(long dirModified, List<TFile> files) {
			mDirModified = dirModified;
			mFiles = files;
		}
	}

	/**
	 * Keys are used exactly as given, so "/sdcard/a" and "/sdcard/a/" are separate entries.
	 */
	private final Map<String, Listing> mListings = new HashMap<String, Listing>();

	DirectoryCache() {
	}

	@Override
	public synchronized void clear() {
		mListings.clear();
	}

	public synchronized boolean isEmpty() {
		return mListings.isEmpty();
	}

	/**
	 * Keeps the entries of the directory dirPath, read when its modification time was
	 * dirModified.
	 */
	public synchronized void put(String dirPath, long dirModified, List<TFile> files) {
		// Only the list is copied, so later adds or removes on the caller's list do not reach the
		// cache; the TFile objects themselves are shared.
		mListings.put(dirPath, new Listing(dirModified, new ArrayList<TFile>(files)));
	}

	/**
	 * The kept entries of dirPath, or null when none are kept or the directory's modification
	 * time is no longer dirModified (the stale listing is then dropped). The list is a copy.
	 */
	public synchronized List<TFile> get(String dirPath, long dirModified) {
		Listing listing = mListings.get(dirPath);
		if (listing == null) {
			return null;
		}
		// Example: a listing kept at time 1000 and asked for with 1500 is removed and null is
		// returned. The caller then reads the folder and puts the listing again.
		if (listing.mDirModified != dirModified) {
			mListings.remove(dirPath);
			return null;
		}
		return new ArrayList<TFile>(listing.mFiles);
	}
}
