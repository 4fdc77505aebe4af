/*
 * A selection action bar for file lists. It inflates a BottomBarTool, slides itself in or out and
 * shows the single-item buttons as the selection count changes, then turns each button tap into a
 * call on an IFileOperator. setParams has to run before the first tap, because a tap reads the
 * selection from the OnDocumentMgrBottomBarListener and runs the operation through the operator.
 * When an operation finishes, the callback clears the doc cache for the current FileType if
 * anything changed, then tells the listener. Most actions then send a usage event to TInfoc, named
 * from the file type and the action.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.animation.AnimationTools;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.CopyPathHelper.FileType;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.ui.IFileOperator.OnCompressListener;
import com.galrevik.filemanager.ui.IFileOperator.OnCopyListener;
import com.galrevik.filemanager.ui.IFileOperator.OnDeleteListener;
import com.galrevik.filemanager.ui.IFileOperator.OnHideListener;
import com.galrevik.filemanager.ui.IFileOperator.OnRenameListener;

import java.util.List;

public class DocumentMgrBottomBar extends RelativeLayout {
	protected static final String TAG = DocumentMgrBottomBar.class
			.getSimpleName();
	/**
	 * These are button indices, not view ids: onClick receives them, and setMenuItemVisiable and
	 * setSelectNum pass them to the BottomBarTool to find items.
	 */
	public static final int BT_COPY = 0;
	public static final int BT_DELETE = 1;
	public static final int BT_SELECTALL = 2;
	public static final int BT_SHARE = 3;
	public static final int BT_DETAIL = 4;
	public static final int BT_JUMP = 5;
	public static final int BT_MOVE = 6;
	public static final int BT_RENAME = 7;
	public static final int BT_COMPRESS = 8;
	private BottomBarTool mTool;
	private OnDocumentMgrBottomBarListener mListener;
	/**
	 * Selects the usage-event prefix, which doc cache gets cleared, the default zip name and
	 * whether detail offers a hide callback.
	 */
	private FileType mFileType;
	private IFileOperator mFileOperator;

	public DocumentMgrBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout is inflated without a parent, so it gets explicit MATCH_PARENT params when
		// added below. The cast needs the root of bottom_bar_layout to be a BottomBarTool.
		LayoutInflater inflater = LayoutInflater.from(context);
		mTool = (BottomBarTool) inflater.inflate(R.layout.bottom_bar_layout,
				null, true);
		mTool.setOnClickListener(new BottomBarListener());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.addView(mTool, params);
	}

	/**
	 * Call this before any tap: onClick uses mListener and mFileOperator without null checks.
	 */
	public void setParams(OnDocumentMgrBottomBarListener listener,
			IFileOperator fileOperator, FileType filetype) {
		mListener = listener;
		mFileType = filetype;
		mFileOperator = fileOperator;
	}

	/**
	 * With no selection the bar hides. Jump, detail and rename show only when exactly one item is
	 * selected. For example, 1 of 5 selected shows all three and keeps the select-all label, while
	 * 3 of 3 selected hides them and relabels select-all with bt_cancle.
	 */
	public void setSelectNum(int num, int allCount) {
		if (num == 0) {
			hide();
		} else {
			show();
		}

		if (num != 1) {
			setMenuItemVisiable(BT_JUMP, false);
			setMenuItemVisiable(BT_DETAIL, false);
			setMenuItemVisiable(BT_RENAME, false);
		} else {
			setMenuItemVisiable(BT_JUMP, true);
			setMenuItemVisiable(BT_DETAIL, true);
			setMenuItemVisiable(BT_RENAME, true);
		}

		BottomBarBtn selectAllBt = (BottomBarBtn) mTool
				.getButtonView(BT_SELECTALL);
		if (num == allCount) {
			selectAllBt.setText(R.string.bt_cancle);
		} else {
			selectAllBt.setText(R.string.bt_select_all);
		}
	}

	/**
	 * An index with no menu item in the bar is ignored.
	 */
	public void setMenuItemVisiable(int index, boolean visiable) {
		MenuItem item = mTool.getMenuItem(index);
		if (item != null) {
			item.setVisible(visiable);
		}
	}

	/**
	 * Replaces only the listener; the operator and file type from setParams stay as they were.
	 */
	public void setOnListener(OnDocumentMgrBottomBarListener listener) {
		mListener = listener;
	}

	/**
	 * Runs the action for the tapped index. A null or empty selection returns at once, so no
	 * action runs and no event is sent.
	 */
	class BottomBarListener implements BottomBarTool.OnClickListener {

		@Override
		public void onClick(int index) {
			String operaDesc = null;
			List<BaseFile> list = mListener.getSelectedFile();
			if (list == null || list.size() == 0)
				return;
			switch (index) {
			case BT_COPY:
				mFileOperator.copy(list, mFileType, new OnCopyListener() {

					@Override
					public void onFinish(int num) {
						// A count of zero means nothing changed, so the cached list is kept.
						if (num > 0) {
							clearCache();
						}
						mListener.onCopyFinish(num);
					}
				});
				operaDesc = "copy";
				break;
			case BT_MOVE:
				mFileOperator.moveFiles(list, mFileType,
						new OnCopyListener() {

							@Override
							public void onFinish(int num) {
								if (num > 0) {
									clearCache();
								}
								mListener.onMoveFinish(num);
							}
						});
				operaDesc = "move";
				break;
			case BT_DELETE:
				mFileOperator.delete(list, new OnDeleteListener() {

					@Override
					public void onProgress(TFile file, boolean success) {
						mListener.onDeleteFile(file, success);
					}

					@Override
					public void onFinish(int num) {
						if (num > 0) {
							clearCache();
						}
						mListener.onDeleteFinish(num);
					}
				});
				operaDesc = "delete";
				break;
			case BT_SELECTALL:
				mListener.onSelectAll();
				operaDesc = "select_all";
				break;
			case BT_SHARE:
				mFileOperator.share(list, null);
				operaDesc = "share";
				break;
			case BT_DETAIL:
				// Only VIDEO, DOC, PIC and MUSIC get a hide callback; any other type passes null
				// to detail.
				OnHideListener onHideListener = null;
				if (isShowHideBt()) {
					onHideListener = new OnHideListener() {

						@Override
						public void onHide(String filePath) {
							mListener.onHide(filePath);
						}
					};
				}
				// Single-item actions use the first selected file. setSelectNum shows their
				// buttons only when exactly one file is selected.
				mFileOperator.detail(list.get(0), onHideListener);
				operaDesc = "detail";
				break;
			case BT_JUMP:
				mFileOperator.jumpto(list.get(0));
				operaDesc = "jump";
				break;
			case BT_RENAME:
				mFileOperator.rename(list.get(0), new OnRenameListener() {

					@Override
					public void onFinish(String newPath) {
						// Rename reports a path, not a count, so the cache is cleared every time
						// it finishes.
						clearCache();
						mListener.onRenameFinish(newPath);
					}
				});
				operaDesc = "rename";
				break;
			case BT_COMPRESS:
				// operaDesc stays null in this case, so compress sends no usage event.
				mFileOperator.compress(list, getDefaultZipName(),
						new OnCompressListener() {

							@Override
							public void onFinish(String desZipFile) {
								mListener.onCompressFinish(desZipFile);
							}
						});
				break;
			default:
				break;
			}

			// Events are named type_action; for example, PIC with delete gives pic_delete. A type
			// with no description sends nothing.
			if (operaDesc != null) {
				String fileTypeDesc = getFileType(mFileType);
				if (fileTypeDesc != null) {
					StringBuilder sb = new StringBuilder(fileTypeDesc);
					sb.append("_").append(operaDesc);
					TInfoc.onEvent(sb.toString());
				}
			}
		}

	}

	/**
	 * The host implements this to supply the selection and to receive each operation's results.
	 * onHide has an empty default, so overriding it is optional.
	 */
	public static abstract class OnDocumentMgrBottomBarListener {
		public abstract List<BaseFile> getSelectedFile();

		public abstract void onDeleteFinish(int deleteNum);

		public abstract void onCopyFinish(int copyedNum);

		public abstract void onMoveFinish(int moveNum);

		public abstract void onRenameFinish(String newPath);

		public abstract void onDeleteFile(TFile file, boolean success);

		public abstract void onSelectAll();

		public abstract void onCompressFinish(String zipPath);

		public void onHide(String src_path) {
		}
	}

	/**
	 * show and hide both animate the bar through AnimationTools, ending VISIBLE or GONE.
	 */
	public void show() {
		AnimationTools.setBarTranslateAnimation(1, 300, this, VISIBLE, false,
				true);
	}

	public void hide() {
		AnimationTools.setBarTranslateAnimation(0, 300, this, GONE, false, true);
	}

	/**
	 * Returns null for any FileType not listed here, which suppresses the usage event.
	 */
	private String getFileType(FileType fileType) {
		String fileTypeDesc = null;
		switch (fileType) {
		case MUSIC:
			fileTypeDesc = "music";
			break;
		case PIC:
			fileTypeDesc = "pic";
			break;
		case VIDEO:
			fileTypeDesc = "video";
			break;
		case DOC:
			fileTypeDesc = "doc";
			break;
		case DIRECTORY:
			fileTypeDesc = "directory";
			break;
		case DOWNLOAD:
			fileTypeDesc = "download";
			break;
		}
		return fileTypeDesc;
	}

	/**
	 * PIC, VIDEO, DOC and MUSIC map to doc cache ids 1 to 4. Any other type, such as DIRECTORY or
	 * DOWNLOAD, leaves -1 and nothing is cleared.
	 */
	private void clearCache() {
		// document cache type ids
		int cacheType = -1;
		switch (mFileType) {
		case PIC:
			cacheType = 1;
			break;
		case VIDEO:
			cacheType = 2;
			break;
		case DOC:
			cacheType = 3;
			break;
		case MUSIC:
			cacheType = 4;
			break;
		}
		if (-1 != cacheType) {
			CacheManager.getInstance().getDocCache().clear(cacheType);
		}
	}

	/**
	 * Types without their own name, such as DIRECTORY, fall back to archive.zip.
	 */
	private String getDefaultZipName() {
		String zipname = "archive.zip";
		switch (mFileType) {
		case PIC:
			zipname = "picture.zip";
			break;
		case VIDEO:
			zipname = "video.zip";
			break;
		case DOC:
			zipname = "document.zip";
			break;
		case MUSIC:
			zipname = "music.zip";
			break;
		case DOWNLOAD:
			zipname = "download.zip";
			break;
		}
		return zipname;
	}

	/**
	 * True only for the four media types; only they pass an OnHideListener to detail.
	 */
	private boolean isShowHideBt() {
		boolean showHide = false;
		switch (mFileType) {
		case VIDEO:
		case DOC:
		case PIC:
		case MUSIC:
			showHide = true;
			break;
		default:
			break;
		}
		return showHide;
	}
}
