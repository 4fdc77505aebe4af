/*
 * Hands out image loaders for picture thumbnails and for the image browser, each with a
 * placeholder image set before it is returned. A single shared factory is created lazily, and each
 * loader method gets its ImageResizer from ImageLoader, then applies the loading image.
 */
package com.galrevik.filemanager.imageloader;

import android.support.v4.app.FragmentActivity;

import com.galrevik.filemanager.R;

public class ImageLoaderFactory {

	private static ImageLoaderFactory instance;
	public static final String PICTURE_THUMBS = "pic_thumbs";

	public static ImageLoaderFactory getInstance() {
		if (instance == null) {
			instance = new ImageLoaderFactory();
		}
		return instance;
	}

	public synchronized ImageResizer getPictureThumbsLoader(
			FragmentActivity activity, String key) {
		// Uses the empty_photo drawable as the placeholder shown while a thumbnail loads.
		return getPictureThumbsLoader(activity, key, R.drawable.empty_photo);
	}

	public synchronized ImageResizer getPictureThumbsLoader(
			FragmentActivity activity, String key, int loadingImage) {
		ImageResizer imageResizer = ImageLoader.getPictureThumbsLoader(activity,
				key);
		imageResizer.setLoadingImage(loadingImage);
		return imageResizer;
	}
	
	public synchronized ImageResizer getPictureImageBrowserLoader(
			FragmentActivity activity, String key, int loadingImage, float percent) {
		// The percent value is passed straight to ImageLoader; only the placeholder is set here.
		ImageResizer imageResizer = ImageLoader.getPictureImageBrowserLoader(activity,
				key, percent);
		imageResizer.setLoadingImage(loadingImage);
		return imageResizer;
	}
}
