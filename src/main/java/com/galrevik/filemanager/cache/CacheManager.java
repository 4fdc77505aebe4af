/*
 * A process-wide registry that creates each ICache kind lazily by reflection and keeps it keyed by
 * its class. Every getter goes through getCache, and clearAllCache calls clear on each instance
 * made so far. Both methods lock the same manager instance, so creating a cache and clearing the
 * caches never interleave.
 */
package com.galrevik.filemanager.cache;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out the app's shared caches. Each kind is made on first use and lives for the process;
 * clearAllCache empties them all when files or media change.
 * A new kind is an ICache with a no-argument constructor, handed out by one getter line:
 * {@code public XCache getXCache() { return getCache(XCache.class); }}
 */
public class CacheManager {
	private static final String TAG = CacheManager.class.getSimpleName();

	private static CacheManager sInstance;

	/**
	 * Insertion-ordered, so clearAllCache clears the caches in the order they were first
	 * requested.
	 */
	private final Map<Class<? extends ICache>, ICache> mCaches = new LinkedHashMap<Class<? extends ICache>, ICache>();

	private CacheManager() {
	}

	/**
	 * Synchronized on the class, so two threads calling it at once can never build two managers.
	 */
	public static synchronized CacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new CacheManager();
		}
		return sInstance;
	}

	public DirectoryCache getDirectorCache() {
		return getCache(DirectoryCache.class);
	}

	public DocCache getDocCache() {
		return getCache(DocCache.class);
	}

	public PicBrowserCache getPicBrowserCache() {
		return getCache(PicBrowserCache.class);
	}

	public synchronized void clearAllCache() {
		Log.d(TAG, "clear all caches");
		// Only caches that have already been created are cleared; a kind never requested has
		// nothing to drop.
		for (ICache cache : mCaches.values()) {
			cache.clear();
		}
	}

	private synchronized <T extends ICache> T getCache(Class<T> kind) {
		ICache cache = mCaches.get(kind);
		if (cache == null) {
			try {
				// The reflective call needs a no-argument constructor. The caches' package-private
				// constructors are usable because getDeclaredConstructor is called from the same
				// package.
				cache = kind.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				// Any reflective failure is rethrown as an unchecked exception, so the getters
				// never return null.
				throw new IllegalStateException("cannot make " + kind.getName(), e);
			}
			mCaches.put(kind, cache);
		}
		// kind.cast checks the stored instance against the requested class before it is returned.
		return kind.cast(cache);
	}
}
