/*
 * Runs preload on one worker thread. There PreloadCache runs as its own thread while the disk
 * usage refresh runs alongside it, and the worker then waits for both. When both are done,
 * finishPreload is posted to the main thread. That method clears mWorker, broadcasts the finish
 * action and stops the service.
 */
package com.galrevik.filemanager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.galrevik.filemanager.cache.PreloadCache;
import com.galrevik.filemanager.datacenter.DiskUsageCache;

/**
 * Started by the splash (LaunchActivity) on every launch. In the background it fills the
 * caches the first screens read: the picture and video lists (PreloadCache) and the disk usage
 * by file type (DiskUsageCache, a file). Then it sends ACTION_PRELOAD_FINISH, which shows the
 * splash's button, and stops itself. A start while a preload runs joins that preload.
 */
public class TPreloadService extends Service {

	private static final String TAG = TPreloadService.class.getSimpleName();

	/** Sent, to this app only, when the preload is done. */
	private static final String ACTION_PRELOAD_FINISH = "com.galrevik.filemanager.preload_finish";

	/**
	 * Bound to the main looper, so finishPreload runs on the same thread as onStartCommand, and
	 * both read and write mWorker there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Thread mWorker;

	public static void start(Context context) {
		context.startService(new Intent(context, TPreloadService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mWorker == null) {
			mWorker = new Thread(TAG) {
				@Override
				public void run() {
					preload();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finishPreload();
						}
					});
				}
			};
			mWorker.start();
		}
		// If the process is killed, the service is not restarted and the preload is simply not
		// finished.
		return START_NOT_STICKY;
	}

	private void preload() {
		long start = System.currentTimeMillis();
		Context context = getApplicationContext();
		PreloadCache lists = new PreloadCache(context);
		lists.start();
		try {
			DiskUsageCache.getInstance().refreshCache(context);
		} catch (RuntimeException e) {
			Log.w(TAG, "disk usage not cached", e);
		}
		try {
			lists.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}
		Log.d(TAG, "preload done in " + (System.currentTimeMillis() - start) + " ms");
	}

	private void finishPreload() {
		// Cleared so that a later start runs a fresh preload instead of being ignored.
		mWorker = null;
		Intent intent = new Intent(ACTION_PRELOAD_FINISH);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		stopSelf();
	}
}
