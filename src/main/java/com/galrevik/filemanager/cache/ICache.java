/*
 * One-method contract implemented by DirectoryCache, DocCache and PicBrowserCache.
 */
package com.galrevik.filemanager.cache;

/**
 * A cache that CacheManager hands out. clear drops everything it holds, so the next read loads
 * from storage again.
 */
public interface ICache {
	void clear();
}
