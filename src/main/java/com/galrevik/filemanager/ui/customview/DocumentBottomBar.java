/*
 * Hosts an inflated BottomBarTool and turns its button clicks into file operations on the current
 * selection. setParams must supply the listener, the IFileOperator and the file category before
 * any click, because onButtonClick reads all three. A clicked title is matched against string
 * resources. The matching operator call runs with a callback that, for copy, delete, move and
 * rename, clears the category's document cache and then reports to the listener, and a statistics
 * event named from the category and the action is sent. setSelectNum drives visibility: the bar
 * hides when nothing is selected, and detail and rename are offered only for exactly one file.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.animation.AnimationTools;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.ui.IFileOperator;

import java.util.List;

public class DocumentBottomBar extends RelativeLayout {
	protected static final String TAG = DocumentBottomBar.class.getSimpleName();
	
	/**
	 * Callbacks the host implements: getSelectedFile supplies the files every action works on, and
	 * the other methods receive results from the operator callbacks; onSetRingtoneFinish has an
	 * empty default, so hosts need not override it.
	 */
	public abstract static class OnOperatorListener {
		public abstract List<BaseFile> getSelectedFile();
		public abstract void onCopyFinish(int succedFileNum);
		public abstract void onDeleteFinish(int succedFileNum);
		public abstract void onDeleteFile(TFile file, boolean success);
		public abstract void onMoveFinish(int succedFileNum);
		public abstract void onRenameFinish(String newPath);
		public abstract void onCompressFinish(String compressedFile);
		public void onSetRingtoneFinish(){};
		public abstract void onSelectAll();
	}
	
	protected BottomBarTool mBottomBar;
	protected OnOperatorListener mListener;
	private CopyPathHelper.FileType mFileType;
	private IFileOperator mFileOperator;
	
	public DocumentBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, R.layout.bottom_bar_layout);
	}
	
	public DocumentBottomBar(Context context, AttributeSet attrs, int bottomBarLayout) {
		super(context, attrs);
		init(context, attrs, bottomBarLayout);
	}
	
	private void init(Context context, AttributeSet attrs, int bottomBarLayout) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with a null parent, so the layout's root is added below with explicit
		// MATCH_PARENT params; the cast requires that root to be a BottomBarTool.
		mBottomBar = (BottomBarTool)inflater.inflate(bottomBarLayout, null, true);
		mBottomBar.setOnClickListener(new BottomBarListener());
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mBottomBar, params);
	}
	
	public void setParams(OnOperatorListener listener, IFileOperator fileOperator, CopyPathHelper.FileType filetype) {
		mListener = listener;
		mFileType = filetype;
		mFileOperator = fileOperator;
	}
	
	/**
	 * Example: 0 selected hides the bar and hides detail and rename; 1 selected shows the bar with
	 * both; 3 selected shows the bar without them, since detail and rename act only on the first
	 * selected file.
	 */
	public void setSelectNum(int selectedNum, int totalNum) {
		if (selectedNum == 0) {
			hide();
		}else {
			show();
		}
		
		if (selectedNum != 1) {
			setMenuItemVisiable(R.string.bt_detail, false);
			setMenuItemVisiable(R.string.bt_rename, false);
		}else {
			setMenuItemVisiable(R.string.bt_detail, true);
			setMenuItemVisiable(R.string.bt_rename, true);
		}
	}
	
	/**
	 * The bar may hand back either a MenuItem or a BottomBarBtn for a title; menu items are shown
	 * or hidden, buttons are enabled or disabled instead, and any other result is ignored.
	 */
	protected void setMenuItemVisiable(int titleResId, boolean visiable) {
		Object itemObj = mBottomBar.getItem(titleResId);
		if(itemObj instanceof MenuItem) {
			MenuItem menuItem = (MenuItem)itemObj;
			menuItem.setVisible(visiable);
		}else if (itemObj instanceof BottomBarBtn) {
			BottomBarBtn bottomBarBtn = (BottomBarBtn)itemObj;
			if(visiable)
				bottomBarBtn.enable();
			else
				bottomBarBtn.disable();
		}
	}
	
	public void setOnListener(OnOperatorListener l) {
		mListener = l;
	}
	
	public void show() {
		// animation type 1, 300 ms
		AnimationTools.setBarTranslateAnimation(1,
				300, this,
				View.VISIBLE, false, true);
	}
	
	public void hide() {
		// animation type 0, 300 ms
		AnimationTools.setBarTranslateAnimation(0, 
				300, this,
				View.GONE, false, true);
	}
	
	/**
	 * Maps the category to the prefix of the statistics event; a category without a case gives
	 * null, which makes uploadEvent skip the event.
	 */
	private String getFileType(CopyPathHelper.FileType fileType) {
		String strFileType = null;
		switch (fileType) {
			case MUSIC:
				strFileType = "music";
				break;
			case PIC:
				strFileType = "pic";
				break;
			case VIDEO:
				strFileType = "video";
				break;
			case DOC:
				strFileType = "doc";
				break;
			case DIRECTORY:
				strFileType = "directory";
				break;
			case DOWNLOAD:
				strFileType = "download";
				break;
		}
		
		return strFileType;
	}
	
	/**
	 * Only MUSIC, PIC, VIDEO and DOC have a cache id; for other categories cacheType stays -1 and
	 * nothing is cleared.
	 */
	private void clearCache() {
		// cache type ids used by the document cache
		int cacheType = -1;
		switch (mFileType) {
			case MUSIC:
				cacheType = 4;
				break;
			case PIC:
				cacheType = 1;
				break;	
			case VIDEO:
				cacheType = 2;
				break;
			case DOC:
				cacheType = 3;
				break;
		}
		if (-1 != cacheType)
			CacheManager.getInstance().getDocCache().clear(cacheType);
	}
	
	/**
	 * Name passed to compress; categories without a case, such as DIRECTORY, fall back to
	 * archive.zip.
	 */
	private String getDefaultZipName() {
		String name = "archive.zip";
		switch (mFileType) {
			case MUSIC:
				name = "music.zip";
				break;
			case PIC:
				name = "picture.zip";
				break;	
			case VIDEO:
				name = "video.zip";
				break;
			case DOC:
				name = "document.zip";
				break;
			case DOWNLOAD:
				name = "download.zip";
				break;
		}
		return name;
	}
	
	/**
	 * DIRECTORY and any category without a case yield -1.
	 */
	private int getPageType() {
		// page type ids passed to the detail view
		int pageType = -1;
		switch (mFileType) {
			case MUSIC:
				pageType = 1;
				break;
			case PIC:
				pageType = 4;
				break;	
			case VIDEO:
				pageType = 2;
				break;
			case DOC:
				pageType = 3;
				break;
			case DOWNLOAD:
				pageType = 5;
				break;
		}
		return pageType;
	}
	
	protected boolean stringEqual(String title, int resId) {
		String btTitle = getContext().getString(resId);
		if (btTitle.equals(title))
			return true;
		return false;
	}
	
	/**
	 * Returns false when there is no selection or the title matches none of the known buttons;
	 * otherwise it starts the operation, records the event and returns true. Results arrive later
	 * through the operator callbacks, not in this return value.
	 */
	protected boolean onButtonClick(String title) {
		List<BaseFile> selectedFiles = mListener.getSelectedFile();
		// An empty selection stops here before any operator call, so the get(0) calls below for
		// detail and rename always have an element.
		if (null == selectedFiles || selectedFiles.size() == 0) {
			return false;
		}
		
		String tInfocDesc = null;
		if (stringEqual(title, R.string.bt_copy)) {
			mFileOperator.copy(selectedFiles, mFileType, new IFileOperator.OnCopyListener() {
				@Override
				public void onFinish(final int copyedFile) {
					// The cache is cleared only when at least one file was copied, so a copy with
					// no files copied leaves cached listings as they are.
					if (copyedFile > 0)
						clearCache();
					mListener.onCopyFinish(copyedFile);
				}
			});
			tInfocDesc = "copy";
		}else if (stringEqual(title, R.string.bt_delete)) {
			mFileOperator.delete(selectedFiles, new IFileOperator.OnDeleteListener() {
				@Override
				public void onProgress(TFile file, boolean success) {
					mListener.onDeleteFile(file, success);
				}

				@Override
				public void onFinish(final int deletedFiles) {
					if (deletedFiles > 0)
						clearCache();
					mListener.onDeleteFinish(deletedFiles);
				}
			});
			tInfocDesc = "delete";
		} else if (stringEqual(title, R.string.bt_detail)) {
			mFileOperator.detail(selectedFiles.get(0), getPageType());
			tInfocDesc = "detail";
		} else if (stringEqual(title, R.string.bt_share)) {
			mFileOperator.share(selectedFiles, null);
			tInfocDesc = "share";
		} else if (stringEqual(title, R.string.bt_move_to)) {
			mFileOperator.moveFiles(selectedFiles, mFileType, new IFileOperator.OnCopyListener() {
				@Override
				public void onFinish(final int copyedFile) {
					if (copyedFile > 0)
						clearCache();
					mListener.onMoveFinish(copyedFile);
				}
			});
			tInfocDesc = "move";
		} else if (stringEqual(title, R.string.bt_rename)) {
			// Rename clears the cache on every finish, unlike copy, delete and move, which first
			// check the count.
			mFileOperator.rename(selectedFiles.get(0), new IFileOperator.OnRenameListener() {
				
				@Override
				public void onFinish(String newPath) {
					clearCache();
					mListener.onRenameFinish(newPath);
				}
			});
			tInfocDesc = "rename";
		} else if (stringEqual(title, R.string.bt_compress)) {
			mFileOperator.compress(selectedFiles, getDefaultZipName(), new IFileOperator.OnCompressListener() {
				
				@Override
				public void onFinish(final String zipFilePath) {
					// Compression only reports the archive path and does not clear the cache.
					mListener.onCompressFinish(zipFilePath);
				}
			});
			tInfocDesc = "compress";
		}else {
			return false;
		}
		// Reached only after a matched action, so tInfocDesc is set here; for example, PIC plus
		// delete sends pic_delete.
		uploadEvent(tInfocDesc);
		return true;
		
	}
	
	protected void uploadEvent(String action) {
		String strFileType = getFileType(mFileType);
		if (null != strFileType)
			TInfoc.onEvent(strFileType + "_" + action);
	}
	
	/**
	 * Forwards each click title to onButtonClick; the boolean result is discarded.
	 */
	class BottomBarListener implements BottomBarTool.OnClickListener {

		@Override
		public void onClick(String title) {
			onButtonClick(title);
		}

	}

}
