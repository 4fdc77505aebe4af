/*
 * Deletes a list of files and directories on a background task and reports progress to a listener
 * through a Handler. syncDelete first counts every entry recursively to get the total. It then
 * deletes each listed entry depth-first, children before their directory, and updates the media
 * store for the listed entries. Counters are shared fields that posted callbacks read later. A
 * volatile flag set by stopDelete ends the scan and delete loops early.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.entities.BaseFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileDeleteHelper {
	private static final String TAG = FileDeleteHelper.class.getSimpleName();

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that first
	 * initializes this class, and callbacks run on that thread.
	 */
	private static final Handler handler = new Handler();
    private Context mContext;
    private IOnDeleteListener listener;
    
    private volatile boolean isStop;
    private int mTotalFileNum = 0;
    /**
     * Counts every entry that deleteFiles handles, whether it was deleted, failed or already
     * missing.
     */
    private int mTotalFileNumProgress = 0;
    private int	mDeleteFailed = 0;
	
    public FileDeleteHelper(Context context, IOnDeleteListener listener){
    	mContext = context;
    	this.listener = listener;
    }
    
   	public void stopDelete() {
           isStop = true;
       }
       
       public boolean isStop() {
           return isStop;
       }
       
       public void asyncDelete(final List<BaseFile> files){
   		new AsyncTask<Void, Void, Void>() {
   			protected Void doInBackground(Void... params){
   				syncDelete(files);
   				return null;
   			}
   		}.execute();
       }
    
       private void syncDelete(final List<BaseFile> files){
       	preScanFiles(files);
       	doDelete(files);
       	handler.post(new Runnable() {
           		@Override
           		public void run() {
           			// The counters are read when this runs, after all earlier posts. The second
           			// argument is the processed entries minus failed deletes.
           			listener.onFinish(mTotalFileNumProgress, mTotalFileNumProgress - mDeleteFailed);
           		}
           	});
     	}
       
	   	/**
	   	 * blNoFolders stays true only when no listed entry is a directory. It goes to
	   	 * MediaStoreUpdater with the entries already handled.
	   	 */
	   	private void doDelete(List<BaseFile> files){
	   		Iterator<BaseFile> iterator = files.iterator();
	   		MediaStoreUpdater mediaUpdater = new MediaStoreUpdater();
	   		List<BaseFile> deleteFiles = new ArrayList<BaseFile>();
	   		boolean blNoFolders = true;
	   		BaseFile file;
	   		while(iterator.hasNext()){
	           	// Stopping still updates the media store for the entries already handled.
	           	if(isStop){
	           		break;
	           	}
	           	
	           	file = iterator.next();
	            if(file.getFile(mContext).isDirectory()){
	           	    blNoFolders = false;
	            }
	            
	            deleteFiles.add(file);
	           	deleteFiles(file.getFile(mContext));
	        }
	        
	        mediaUpdater.update(mContext, deleteFiles, blNoFolders);
	    }
		
		/**
		 * Children are deleted first, so the directory is empty when fd.delete() runs. Returns how
		 * many entries were really removed; a folder with two files gives 3 when every delete
		 * succeeds. A missing entry advances progress and is reported as successful, but it adds
		 * to neither deletedCount nor mDeleteFailed.
		 */
		private int deleteFiles(final TFile fd){
			int deletedCount = 0;
			
			if(!fd.exists()){ 
				Log.d(TAG, "删除文件：" + fd.getPath()+"不存在");
	            mTotalFileNumProgress++;
	            handler.post(new Runnable() {
            		@Override
            		public void run() {
            			listener.onDeleteProgress(fd, true, mTotalFileNumProgress, mTotalFileNum);
            		}
            	});
	            return deletedCount; 
			}
            if(fd.isDirectory()){
	           	TFile[] tempList=fd.listFiles();
	           	if(tempList!=null){
	           		int size = tempList.length;
	                for(int index = 0; index < size; index++){
	                	// Returning here leaves this directory on disk, and no progress is posted
	                	// for it.
	                	if(isStop){
	                		return deletedCount;
	                	}
	                	
	        	        deletedCount += deleteFiles(tempList[index]);	        	        
	                }
	            }
            }
            
            final boolean	deleted = fd.delete();
            deletedCount += deleted ? 1 : 0;
            mTotalFileNumProgress++;
            mDeleteFailed += deleted ? 0 : 1;
            handler.post(new Runnable() {
        		@Override
        		public void run() {
        			// mTotalFileNumProgress is read when the callback runs, not when it is posted,
        			// so it may already show a later count.
        			listener.onDeleteProgress(fd, deleted, mTotalFileNumProgress, mTotalFileNum);
        		}
        	});
            Log.d(TAG, (!deleted ? "文件删除失败:":"文件删除成功:")+fd.getPath());
            
            return deletedCount;
		}
		
		/**
		 * Counts each listed entry once and every nested entry through traverseDir, giving the
		 * total that progress is measured against. A folder with two files counts 3.
		 */
		private void preScanFiles(List<BaseFile> files){
	        for(BaseFile f:files){
            	if(isStop()){
            		break;
            	}
            	
	            mTotalFileNum++;
	            traverseDir(f.getFile(mContext));
	        }
	        
	        handler.post(new Runnable() {
        		@Override
        		public void run() {
        			listener.onPreScanProgress(mTotalFileNum, true);
        		}
        	});
	   	}
		
		/**
		 * When listFiles gives null, nothing more is counted and no progress is posted.
		 */
		private void traverseDir(TFile file){
	        TFile[] subFiles = file.listFiles();
	        if(subFiles!=null){
	            for(int i=0;i<subFiles.length;i++){
	            	if(isStop()){
	            		break;
	            	}
	            	
	                TFile subFile=subFiles[i];
	                if(subFile.isDirectory()){
	                    mTotalFileNum++; 
	                    
	                    Log.d(TAG, "dir= "+subFile.getPath());
	                    traverseDir(subFile);
	                } else { 
	                    Log.d(TAG, "file= "+subFile.getPath());
	                    mTotalFileNum++; 
	                }
	            }
	        } else {
	            return;
	        }
	        
	        handler.post(new Runnable() {
        		@Override
        		public void run() {
        			listener.onPreScanProgress(mTotalFileNum, false);
        		}
        	});
	   	}
	   	
       /**
        * onFinish gets the number of processed entries and the number that did not fail, and a
        * missing entry counts as a success.
        */
       public interface IOnDeleteListener {
           void onPreScanProgress(int totalFileNum, boolean isFinish);
           void onDeleteProgress(TFile file, boolean deleteSuc, int deleteFileNum, int totalFileNum);
           void onFinish(int deleteFileNum, int successNum);
       }
}
