/*
 * Holds one reference per media list: each is set by a put, read by a get, and dropped by
 * clear(int) or clear(). The put methods store the caller's object itself, so changes the caller
 * makes to a list after put show up in later gets. Every method locks the instance.
 */
package com.galrevik.filemanager.cache;

import com.galrevik.filemanager.entities.Pic;
import com.galrevik.filemanager.entities.Video;

import java.util.List;
import java.util.Map;

/**
 * The last loaded lists of the media pages: songs (MusicVo), pictures and videos grouped by day
 * (Pic, Video), and documents (FileInfo). A get returns null until the page puts its list, and
 * again after a clear; the page then queries the media store and puts the new list. Songs and
 * documents come back as the element type their page put in.
 */
public class DocCache implements ICache {

	/** clear(int) kinds, as the bottom bars number them. */
	private static final int TYPE_PIC = 1;
	private static final int TYPE_VIDEO = 2;
	private static final int TYPE_DOC = 3;
	private static final int TYPE_MUSIC = 4;

	private List<?> mSongs;
	private Map<String, List<Pic>> mPics;
	private Map<String, List<Video>> mVideos;
	private List<?> mDocs;

	DocCache() {
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getSongs() {
		// The cast is unchecked: asking for a type other than the one put in fails with
		// ClassCastException where an element is used, not here.
		return (List<T>) mSongs;
	}

	public synchronized void putSongs(List<?> songs) {
		mSongs = songs;
	}

	public synchronized Map<String, List<Pic>> getPics() {
		return mPics;
	}

	public synchronized void putPics(Map<String, List<Pic>> pics) {
		mPics = pics;
	}

	public synchronized Map<String, List<Video>> getVideos() {
		return mVideos;
	}

	public synchronized void putVideos(Map<String, List<Video>> videos) {
		mVideos = videos;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getDocs() {
		// Unchecked like getSongs, so the caller must ask for the element type its page put in.
		return (List<T>) mDocs;
	}

	public synchronized void putDocs(List<?> docs) {
		mDocs = docs;
	}

	/**
	 * Drops one list: 1 pictures, 2 videos, 3 documents, 4 songs. Other values drop nothing.
	 */
	public synchronized void clear(int cacheType) {
		// Example: clear(3) nulls only mDocs, so the next getDocs returns null while pictures,
		// videos and songs stay cached.
		switch (cacheType) {
			case TYPE_PIC:
				mPics = null;
				break;
			case TYPE_VIDEO:
				mVideos = null;
				break;
			case TYPE_DOC:
				mDocs = null;
				break;
			case TYPE_MUSIC:
				mSongs = null;
				break;
			default:
				break;
		}
	}

	@Override
	public synchronized void clear() {
		// Called through CacheManager.clearAllCache; after it, every get returns null until its
		// page puts its list again.
		mSongs = null;
		mPics = null;
		mVideos = null;
		mDocs = null;
	}
}
