/*
 * A daemon thread that, once started, fills DocCache's picture and video maps. run checks each map
 * and queries PicModel or VideoModel only for one that is missing. It then logs the elapsed time.
 */
package com.galrevik.filemanager.cache;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.model.PicModel;
import com.galrevik.filemanager.model.VideoModel;

/**
 * Fills, in the background, the DocCache lists that the picture and video pages of the home
 * screen read first: all pictures and all videos grouped by day, hidden ones left out, as the
 * pages load them themselves (from the first item, no limit). A list that is already cached is
 * kept, so running it again after the splash's preload costs nothing. When the caches are
 * cleared later (files changed), the pages load again themselves.
 */
public class PreloadCache extends Thread {

	private static final String TAG = PreloadCache.class.getSimpleName();

	/** The pages' own paging: from the first item, and -1 for no limit. */
	private static final int START = 0;
	private static final int NO_LIMIT = -1;

	private final Context mContext;

	public PreloadCache(Context context) {
		super(TAG);
		// The application context is kept when there is one, so the thread does not hold an
		// Activity in memory while it queries.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Preloading is only worth something while the app runs.
		setDaemon(true);
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		DocCache cache = CacheManager.getInstance().getDocCache();
		try {
			// Pictures load first, then videos, each only if still missing. Both sit in one try,
			// so a failure in the picture query also skips the video query.
			if (cache.getPics() == null) {
				cache.putPics(new PicModel(mContext).getPicByDay(START, NO_LIMIT, true));
			}
			if (cache.getVideos() == null) {
				cache.putVideos(new VideoModel(mContext).getVideoList(START, NO_LIMIT, true));
			}
		} catch (RuntimeException e) {
			// The pages load for themselves when a list is missing.
			Log.w(TAG, "preload failed", e);
		}
		// The time is logged whether the queries succeeded or failed.
		Log.d(TAG, "preloaded in " + (System.currentTimeMillis() - start) + " ms");
	}
}
