package com.galrevik.filemanager.cache;

import java.util.List;
import java.util.Map;

/**
 * The last loaded lists of the media pages: songs (MusicVo), pictures and videos grouped by day
 * (Pic, Video), and documents (FileInfo). A get returns null until the page puts its list, and
 * again after a clear; the page then queries the media store and puts the new list. The element
 * types are the pages' own: each list comes back as the type its page put in.
 */
public class DocCache implements ICache {

	/** clear(int) kinds, as the bottom bars number them. */
	private static final int TYPE_PIC = 1;
	private static final int TYPE_VIDEO = 2;
	private static final int TYPE_DOC = 3;
	private static final int TYPE_MUSIC = 4;

	private List<?> mSongs;
	private Map<String, ? extends List<?>> mPics;
	private Map<String, ? extends List<?>> mVideos;
	private List<?> mDocs;

	DocCache() {
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getSongs() {
		return (List<T>) mSongs;
	}

	public synchronized void putSongs(List<?> songs) {
		mSongs = songs;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, List<T>> getPics() {
		return (Map<String, List<T>>) mPics;
	}

	public synchronized void putPics(Map<String, ? extends List<?>> pics) {
		mPics = pics;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, List<T>> getVideos() {
		return (Map<String, List<T>>) mVideos;
	}

	public synchronized void putVideos(Map<String, ? extends List<?>> videos) {
		mVideos = videos;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getDocs() {
		return (List<T>) mDocs;
	}

	public synchronized void putDocs(List<?> docs) {
		mDocs = docs;
	}

	/**
	 * Drops one list: 1 pictures, 2 videos, 3 documents, 4 songs. Other values drop nothing.
	 */
	public synchronized void clear(int cacheType) {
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
		mSongs = null;
		mPics = null;
		mVideos = null;
		mDocs = null;
	}
}
