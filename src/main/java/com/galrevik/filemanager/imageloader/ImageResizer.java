/*
 * Serves each loadImage call from a memory cache keyed by path, decode size and modification time,
 * or queues a LoadTask on a pool of two background threads. The task decodes with a power-of-two
 * sample size and EXIF rotation, or takes a video frame instead, then puts the bitmap in the cache
 * and posts it back to the UI thread. mPendingTasks ties each view to the one load it waits for,
 * so a rebound or cancelled view never shows an outdated picture. openCache and releaseCache count
 * the users of each key's cache, so every resizer must end with closeCache.
 */
package com.galrevik.filemanager.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.galrevik.filemanager.common.PictureUtil;
import com.galrevik.filemanager.entities.BaseFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures and video frames into ImageViews off the UI thread, decoded down to the size
 * this resizer was made for (see ImageLoader). Decoded bitmaps are kept in a memory cache that
 * every open resizer of the same key shares; the last closeCache of that key empties it.
 * All public methods are called on the UI thread.
 */
public class ImageResizer {
	private static final String TAG = ImageResizer.class.getSimpleName();

	private static final int FADE_IN_TIME = 200;
	private static final int WORKER_THREADS = 2;
	/** The memory cache never gets less than 1 MB, whatever share of the heap is asked for. */
	private static final int MIN_MEM_CACHE_KB = 1024;

	/** Memory caches by key, with the number of open resizers that use each one. */
	private static final Map<String, SharedCache> sCaches = new HashMap<String, SharedCache>();
	/**
	 * Created on first use by getExecutor and shared by every resizer; closeCache leaves it
	 * running.
	 */
	private static ExecutorService sExecutor;

	private final Resources mResources;
	private final String mKey;
	private final int mImageWidth;
	private final int mImageHeight;
	/**
	 * Shared with the other resizers of mKey. Its sizes are in kilobytes, as SharedCache's sizeOf
	 * returns them.
	 */
	private final LruCache<String, Bitmap> mMemoryCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The load each ImageView is waiting for. Touched on the UI thread only. */
	private final Map<ImageView, LoadTask> mPendingTasks = new WeakHashMap<ImageView, LoadTask>();

	private int mLoadingImage;
	private boolean mFadeInBitmap = true;
	/**
	 * Volatile because LoadTask.run reads it on a worker thread while the UI thread sets it.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mClosed = false;

	/**
	 * memCachePercent is the share of the heap the key's memory cache may fill; it only counts
	 * for the first resizer of a key, which creates the cache.
	 */
	ImageResizer(Context context, String key, int imageWidth, int imageHeight,
			float memCachePercent) {
		mResources = context.getResources();
		mKey = key;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mMemoryCache = openCache(key, memCachePercent);
	}

	/**
	 * Shown while a picture loads, and kept when it cannot be decoded. 0 shows nothing.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/**
	 * Whether a picture that had to be decoded fades in over the loading image.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While true (the screen is paused), loads that have not started yet are dropped instead of
	 * decoded. A view whose load was dropped gets a new one the next time it is bound.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Shows data's picture in imageView: at once when it is in the memory cache, otherwise the
	 * loading image first and the picture once it is decoded. data is a path (String) or a
	 * BaseFile such as a Pic or a Video; a file BitmapFactory cannot read is tried as a video,
	 * and shows a frame of it. A view given new data before its last load finished gets only the
	 * newest picture.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// A missing path (no data, an unknown type or an empty string) cancels the view's load and
		// leaves it showing the loading image.
		String path = getPath(data);
		if (path == null) {
			cancelTask(imageView);
			showLoadingImage(imageView);
			return;
		}

		String cacheKey = getCacheKey(path);
		Bitmap bitmap = mMemoryCache.get(cacheKey);
		if (bitmap != null) {
			// A cache hit still cancels the load the view was waiting for, so an older, slower
			// load cannot overwrite this picture.
			cancelTask(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}

		LoadTask task = mPendingTasks.get(imageView);
		// A task that ran while mExitTasksEarly was set has mFinished true but never reaches
		// onLoaded, so it stays in the map. The mFinished test lets such a view start a new load
		// instead of waiting forever.
		if (task != null && task.mCacheKey.equals(cacheKey) && !task.mFinished) {
			// the view is already waiting for this picture
			return;
		}
		cancelTask(imageView);
		// The loading image goes in before the task is submitted, so a reused view does not keep
		// its previous picture while it waits.
		showLoadingImage(imageView);
		task = new LoadTask(path, cacheKey, imageView);
		mPendingTasks.put(imageView, task);
		task.mFuture = getExecutor().submit(task);
	}

	/**
	 * Thumbnails are kept in memory only, so there is nothing to write out here; the loads still
	 * waiting are dropped through setExitTasksEarly(true), which callers set before this.
	 */
	public void flushCache() {
	}

	/**
	 * Cancels this resizer's loads. The key's memory cache is emptied when no other open resizer
	 * of the same key uses it. Calling it again does nothing.
	 */
	public void closeCache() {
		if (mClosed) {
			return;
		}
		mClosed = true;
		// Iterates over a copy because cancelTask removes entries from the map.
		for (ImageView view : new ArrayList<ImageView>(mPendingTasks.keySet())) {
			cancelTask(view);
		}
		mPendingTasks.clear();
		releaseCache(mKey);
		Log.d(TAG, "cache closed: " + mKey);
	}

	private void cancelTask(ImageView imageView) {
		LoadTask task = mPendingTasks.remove(imageView);
		if (task != null) {
			task.mCancelled = true;
			if (task.mFuture != null) {
				// cancel(false) does not interrupt a decode that is already running. That task
				// finishes and caches its bitmap, and onLoaded then drops the result because
				// mCancelled is set.
				task.mFuture.cancel(false);
			}
		}
	}

	private void showLoadingImage(ImageView imageView) {
		if (mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Runs on the UI thread when task has decoded (bitmap is null when it failed).
	 */
	private void onLoaded(LoadTask task, Bitmap bitmap) {
		// Set before any early return, so loadImage knows this task can no longer deliver a
		// picture.
		task.mFinished = true;
		ImageView imageView = task.mImageViewRef.get();
		// The view may have been collected or rebound to a newer task. Either way the result is
		// dropped, though the bitmap stays in the memory cache.
		if (task.mCancelled || imageView == null || mPendingTasks.get(imageView) != task) {
			return;
		}
		mPendingTasks.remove(imageView);
		if (bitmap == null) {
			return;
		}
		if (mFadeInBitmap) {
			// Fades from transparent to the bitmap over FADE_IN_TIME ms. The loading image is
			// replaced at the first frame rather than blended with the picture.
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(drawable);
			drawable.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * The size and the file's modification time are part of the key: resizers of one key may
	 * decode to different sizes, and a changed file must be decoded again.
	 */
	private String getCacheKey(String path) {
		// Example: /sdcard/a.jpg in a 360 x 360 resizer gives "/sdcard/a.jpg#360x360#" followed by
		// the modification time, which File.lastModified reports as 0 for a missing file.
		return path + '#' + mImageWidth + 'x' + mImageHeight + '#' + new File(path).lastModified();
	}

	private static String getPath(Object data) {
		String path = null;
		if (data instanceof String) {
			path = (String) data;
		} else if (data instanceof BaseFile) {
			path = ((BaseFile) data).getPath();
		}
		return (path == null || path.length() == 0) ? null : path;
	}

	private class LoadTask implements Runnable {
		final String mPath;
		final String mCacheKey;
		/**
		 * Weak, so a queued task does not keep a dismissed view, and through it its Context, in
		 * memory.
		 */
		final WeakReference<ImageView> mImageViewRef;
		/**
		 * Written and read across the worker and UI threads, hence volatile.
		 */
		volatile boolean mCancelled = false;
		volatile boolean mFinished = false;
		Future<?> mFuture;

		LoadTask(String path, String cacheKey, ImageView imageView) {
			mPath = path;
			mCacheKey = cacheKey;
			mImageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public void run() {
			if (mCancelled || mExitTasksEarly) {
				mFinished = true;
				return;
			}
			Bitmap bitmap = null;
			try {
				bitmap = decodeThumbnail(mPath, mImageWidth, mImageHeight);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "out of memory decoding " + mPath);
			}
			if (bitmap != null) {
				// Cached before posting, so a view rebound to the same picture in the meantime
				// finds it in the cache even if this task's result is dropped.
				mMemoryCache.put(mCacheKey, bitmap);
			}
			final Bitmap result = bitmap;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoaded(LoadTask.this, result);
				}
			});
		}
	}

	/**
	 * Decodes path to cover width x height, turned upright by its EXIF orientation. A file that
	 * BitmapFactory cannot read gives a video frame, or null when it is no video either.
	 */
	private static Bitmap decodeThumbnail(String path, int width, int height) {
		// maxPixels 0: thumbnails are bounded only by the sample size chosen for width x height.
		Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height, 0);
		if (bitmap != null) {
			return rotate(bitmap, PictureUtil.readPictureAngle(path));
		}
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			Log.w(TAG, "no video frame for " + path, e);
			bitmap = null;
		}
		if (bitmap != null) {
			// Taking the larger ratio makes the frame cover the target. Example: a 512 x 384 frame
			// for 360 x 360 gives max(0.70, 0.94) = 0.94, i.e. 480 x 360. A scale of 1 or more
			// leaves the frame as it is.
			float scale = Math.max((float) width / bitmap.getWidth(),
					(float) height / bitmap.getHeight());
			if (scale < 1f) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
						Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				if (scaled != bitmap) {
					// Only the source is recycled, never a bitmap that came back unchanged.
					bitmap.recycle();
				}
				bitmap = scaled;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes path at the largest power-of-two reduction that still covers reqWidth x reqHeight
	 * (no reduction for that when either is 0 or less), reduced further while the picture would
	 * hold more than maxPixels pixels (0 for no limit). Returns null when the file is no image
	 * BitmapFactory can read.
	 */
	static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight,
			int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the header, filling outWidth and outHeight without allocating
		// pixels.
		decodeFile(path, options);
		// Non-positive bounds mean the file is not an image or could not be opened.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
				reqWidth, reqHeight, maxPixels);
		options.inJustDecodeBounds = false;
		return decodeFile(path, options);
	}

	/**
	 * BitmapFactory.decodeFile through a stream of our own: decodeFile opens the path through the
	 * platform's open, which the Robolectric host turns into a read-write open that makes an
	 * empty file where a moved or deleted picture was. Null when the file cannot be read.
	 */
	private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight,
			int maxPixels) {
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Doubles while the next halving would still cover both sides. Example: 4000 x 3000
			// for 360 x 360 stops at 8 (500 x 375), because 16 would give 250 x 187.
			while (width / (inSampleSize * 2) >= reqWidth
					&& height / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		if (maxPixels > 0) {
			// The long product keeps very large pictures from overflowing int. Example: 4000 x
			// 3000 with maxPixels 1,000,000 goes from 1 (12 million pixels) to 2 (3 million) to 4
			// (750,000).
			while ((long) (width / inSampleSize) * (height / inSampleSize) > maxPixels) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private static LruCache<String, Bitmap> openCache(String key, float memCachePercent) {
		synchronized (sCaches) {
			SharedCache shared = sCaches.get(key);
			if (shared == null) {
				// maxMemory is in bytes, so dividing by 1024 gives KB. Example: a 256 MB heap at
				// 0.125 gives 32768 KB; a share below 1024 KB is raised to MIN_MEM_CACHE_KB.
				int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * memCachePercent);
				shared = new SharedCache(Math.max(MIN_MEM_CACHE_KB, maxKb));
				sCaches.put(key, shared);
				Log.d(TAG, "memory cache " + key + ": " + shared.mCache.maxSize() + " KB");
			}
			// Every openCache needs exactly one releaseCache, or the cache outlives its last
			// resizer.
			shared.mUsers++;
			return shared.mCache;
		}
	}

	private static void releaseCache(String key) {
		synchronized (sCaches) {
			SharedCache shared = sCaches.get(key);
			// The last user empties the cache and removes the entry, so the next resizer of this
			// key creates a fresh cache with its own percent.
			if (shared != null && --shared.mUsers <= 0) {
				shared.mCache.evictAll();
				sCaches.remove(key);
			}
		}
	}

	private static synchronized ExecutorService getExecutor() {
		if (sExecutor == null) {
			sExecutor = Executors.newFixedThreadPool(WORKER_THREADS, new ThreadFactory() {
				private int mCount = 0;

				@Override
				public synchronized Thread newThread(Runnable r) {
					Thread thread = new Thread(r, TAG + " #" + (++mCount));
					// Daemon threads do not keep the VM running, and the lower priority keeps the
					// UI thread ahead of decoding.
					thread.setDaemon(true);
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					return thread;
				}
			});
		}
		return sExecutor;
	}

	private static class SharedCache {
		final LruCache<String, Bitmap> mCache;
		int mUsers = 0;

		SharedCache(int maxKb) {
			mCache = new LruCache<String, Bitmap>(maxKb) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Measured in KB to match the cache limit. The minimum of 1 makes even a
					// bitmap under 1 KB count toward the limit.
					return Math.max(1, bitmap.getByteCount() / 1024);
				}
			};
		}
	}
}
