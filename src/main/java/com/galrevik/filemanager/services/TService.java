/*
 * Background service that keeps cached file data in step with storage changes. On creation it
 * registers one observer on the external files and images media URIs and a receiver for the app's
 * file-changed broadcast, each of which empties the CacheManager singleton, then starts a
 * PreloadCache thread. On destruction it removes both listeners and clears the cache again.
 */
package com.galrevik.filemanager.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.PreloadCache;

public class TService extends Service{
	
	private static final String TAG = TService.class.getSimpleName();
	
	/**
	 * One observer instance serves both media URIs, so the single unregister call in onDestroy
	 * detaches it from both.
	 */
	private MediaObserver mediaObderver = new MediaObserver();
	
	private FileChangerListener fileChangeListener = new FileChangerListener();  

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The true flag also reports changes to URIs below the external files URI.
		getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObderver);
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObderver);
		IntentFilter filter = new IntentFilter();  
		filter.addAction(TBroadcastSender.ACTION_FILE_CHANGED);
		registerReceiver(fileChangeListener, filter);
		PreloadCache thread = new PreloadCache(getBaseContext());
		thread.start();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mediaObderver);
		unregisterReceiver(fileChangeListener);
		// Clearing here leaves no cached data behind once nothing is watching for changes.
		CacheManager.getInstance().clearAllCache();
	}
	
	class FileChangerListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "file changed");
			CacheManager.getInstance().clearAllCache();
		}
	}
	
	class MediaObserver extends ContentObserver{

		public MediaObserver() {
			// The Handler binds to the looper of the thread constructing the service, so onChange
			// is delivered on that thread.
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "media changed: " + selfChange);
			CacheManager.getInstance().clearAllCache();
		}
		
	}
	
}
