/*
 * Helps with image files in two ways. A chooser hands the picture to any app that accepts it. A
 * background task loads the picture, scales and turns it, and sets it as the system wallpaper. The
 * task shows a progress spinner before it starts and removes it when it ends, whether or not the
 * wallpaper was set.
 */
package com.galrevik.filemanager.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.imageloader.ImageLoader;
import com.galrevik.filemanager.ui.TDaisyProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TWallpaper {

    public static void setAs(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri, "image/*");
        try {
            // If no app can take the image, the exception is only logged and nothing is shown to
            // the user.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_pic_set_as)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setWallPaper(Activity activity, String path){
    	new SetWallPaperTask(activity).execute(path);
    }
    
    private static class SetWallPaperTask extends AsyncTask<Object, Void, Void> {
    	private TDaisyProgressBar mDaisyProgressBar;
    	private Activity mActivity;
    	
    	public SetWallPaperTask(Activity activity) {
    		mActivity = activity;
    	}
    	
    	@Override
    	protected Void doInBackground(Object... params) {
    		// The single parameter is the image path given to execute.
    		String path = (String) params[0];
    		DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;
            int width = dm.widthPixels;
    		// The load is bounded by the screen size taken from the display metrics above; a null
    		// bitmap skips all the remaining work.
    		Bitmap bm = ImageLoader.load(mActivity , path, width, height, 1048576);
    		if (bm != null) {
    			int nAngle = PictureUtil.readPictureAngle(path);
        		Matrix mt = new Matrix();
        		//需要缩放的尺寸 动态设置
                float fScale = (float) height / (float) bm.getHeight();
        		// The factor matches the bitmap's height to the screen's. A 960-pixel-tall image
        		// on a 1920-pixel screen gives 2.0, applied on both axes to keep the aspect ratio.
        		mt.setScale(fScale, fScale);
        		if (nAngle != 0) {
        			//根据相册方向
        			mt.setRotate(nAngle);
        		}
        		
        		try {
        			Bitmap tmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mt, true);
        			// createBitmap may return the same object, so the source is recycled only when
        			// a new bitmap came back.
        			if (tmp != null && bm != tmp) {
        				bm.recycle();
        				bm = tmp;
        			}
        		} catch (OutOfMemoryError e) {
        			// Running out of memory while transforming ends the task without touching the
        			// wallpaper.
        			e.printStackTrace();
        			return null;
        		}

        		WallpaperManager wmg = WallpaperManager.getInstance(mActivity);
        		
        		try {
        			wmg.setBitmap(bm);
        			// The bitmap is recycled only after a successful set; on an I/O error it is
        			// left to the garbage collector.
        			bm.recycle();
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		mDaisyProgressBar = new TDaisyProgressBar(mActivity);
    		mDaisyProgressBar.show();
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		// Runs on the UI thread after doInBackground returns.
    		mDaisyProgressBar.dismiss();
    		mDaisyProgressBar = null;
    		super.onPostExecute(result);
    	}
    };
}
