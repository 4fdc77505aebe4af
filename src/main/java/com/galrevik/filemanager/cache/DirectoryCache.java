package com.galrevik.filemanager.cache;

import com.galrevik.filemanager.core.TFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listings of local directories, by directory path. It is cleared whenever a listing may be out
 * of date (a folder created or renamed, root switched on, a download path added); an empty cache
 * tells the directory screen to read its folder again.
 */
public class DirectoryCache implements ICache {

	private final Map<String, List<TFile>> mListings = new HashMap<String, List<TFile>>();

	DirectoryCache() {
	}

	@Override
	public synchronized void clear() {
		mListings.clear();
	}

	public synchronized boolean isEmpty() {
		return mListings.isEmpty();
	}
}
