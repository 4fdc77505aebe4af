/*
 * Turns the screen's size into the decode size of each kind of resizer, and passes single-picture
 * loads to ImageResizer's sampled decoder. Thumbnail resizers use THUMBS_MEM_CACHE_PERCENT and
 * full-screen resizers use the share their caller passes. The key decides which cache a new
 * resizer joins.
 */
package com.galrevik.filemanager.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Makes the ImageResizers the screens use, and decodes single pictures at a bounded size.
 * Each call makes a new resizer, which its screen closes with closeCache; resizers of the same
 * key share one memory cache.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/** Share of the heap that the thumbnail memory cache may fill. */
	private static final float THUMBS_MEM_CACHE_PERCENT = 0.125F;
	/** Thumbnails are decoded to cover a third of the screen's shorter side. */
	private static final int THUMBS_PER_ROW = 3;

	/**
	 * A resizer for thumbnail grids and rows.
	 */
	public static ImageResizer getPictureThumbsLoader(FragmentActivity activity, String key) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Example: a 1080 x 1920 screen gives 1080 / 3 = 360 px square. max(1, …) keeps the size
		// positive, because a size of 0 would turn off the size-based reduction.
		int size = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels) / THUMBS_PER_ROW);
		return new ImageResizer(activity, key, size, size, THUMBS_MEM_CACHE_PERCENT);
	}

	/**
	 * A resizer for full-screen pictures. percent is the share of the heap its memory cache may
	 * fill when this is the first open resizer of the key.
	 */
	public static ImageResizer getPictureImageBrowserLoader(FragmentActivity activity,
			String key, float percent) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return new ImageResizer(activity, key, Math.max(1, dm.widthPixels),
				Math.max(1, dm.heightPixels), percent);
	}

	/**
	 * Decodes the picture at path on the calling thread, reduced by a power of two as far as it
	 * still covers width x height, and further while it would hold more than maxPixels pixels.
	 * No EXIF rotation is applied. Returns null when the file cannot be decoded or memory runs
	 * out.
	 */
	public static Bitmap load(Context context, String path, int width, int height, int maxPixels) {
		if (path == null) {
			return null;
		}
		try {
			return ImageResizer.decodeSampledBitmapFromFile(path, width, height, maxPixels);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "out of memory decoding " + path);
			return null;
		}
	}
}
