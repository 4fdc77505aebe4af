/*
 * A selection action bar for music lists, built from bottom_bar_music_layout. It runs the same
 * flow as the document bar and adds a set-as action that opens a ringtone dialog. setParams has to
 * come first, because taps read the selection from the OnDocumentMgrBottomBarListener and run
 * copy, move, delete, share, detail, jump, rename and compress through the IFileOperator.
 * Completion callbacks clear the current type's doc cache when something changed, then notify the
 * listener. The hosting Context must be a BaseActivity, because set-as shows its dialog through
 * it.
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
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.util.List;

public class MusicBottomBarManager extends RelativeLayout {
	protected static final String TAG = DocumentMgrBottomBar.class.getSimpleName();

	/**
	 * These are indices into this bar's own layout. Set-as takes 6, so move, rename and compress
	 * have different values from DocumentMgrBottomBar's constants, and the two sets cannot be
	 * swapped.
	 */
	public static final int BT_COPY = 0;
	public static final int BT_DELETE = 1;
	public static final int BT_SELECTALL = 2;
	public static final int BT_SHARE = 3;
	public static final int BT_DETAIL = 4;

	public static final int BT_JUMP = 5;
	public static final int BT_SET_AS = 6;
	public static final int BT_MOVE_TO = 7;
	public static final int BT_RENAME = 8;
	public static final int BT_COMPRESS = 9;

	private BottomBarTool mMusicBottomBar;
	/**
	 * Kept so the set-as action can cast it to BaseActivity and show the ringtone dialog.
	 */
	private Context mContext;
	private OnDocumentMgrBottomBarListener mListener;
	private FileType mFileType;
	private IFileOperator mFileOperator;

	public MusicBottomBarManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The layout is inflated without a parent, so it gets explicit MATCH_PARENT params when
		// added. The cast needs the root of bottom_bar_music_layout to be a BottomBarTool.
		LayoutInflater inflater = LayoutInflater.from(context);
		mMusicBottomBar = (BottomBarTool) inflater.inflate(R.layout.bottom_bar_music_layout, null, true);
		mMusicBottomBar.setOnClickListener(new BottomBarListener());

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(mMusicBottomBar, params);
	}

	/**
	 * Call this before any tap, because onClick uses mListener and mFileOperator without null
	 * checks.
	 */
	public void setParams(OnDocumentMgrBottomBarListener listener, IFileOperator fileOperator, FileType filetype) {
		mListener = listener;
		mFileType = filetype;
		mFileOperator = fileOperator;
	}

	/**
	 * With no selection the bar hides. Set-as, jump, detail and rename show only when exactly one
	 * item is selected. For example, 1 of 8 selected shows all four, while 8 of 8 selected hides
	 * them and relabels select-all with bt_cancle.
	 */
	public void setSelectNum(int num, int allCount) {
		if (num == 0) {
			hide();
		} else {
			show();
		}

		if (num != 1) {
			setMenuItemVisiable(BT_SET_AS, false);
			setMenuItemVisiable(BT_JUMP, false);
			setMenuItemVisiable(BT_DETAIL, false);
			setMenuItemVisiable(BT_RENAME, false);
		} else {
			setMenuItemVisiable(BT_SET_AS, true);
			setMenuItemVisiable(BT_JUMP, true);
			setMenuItemVisiable(BT_DETAIL, true);
			setMenuItemVisiable(BT_RENAME, true);
		}

		BottomBarBtn selectAllBt = (BottomBarBtn) mMusicBottomBar.getButtonView(BT_SELECTALL);
		if (num == allCount) {
			selectAllBt.setText(R.string.bt_cancle);
		} else {
			selectAllBt.setText(R.string.bt_select_all);
		}
	}

	/**
	 * An index with no menu item in this layout is ignored.
	 */
	public void setMenuItemVisiable(int index, boolean visiable) {
		MenuItem item = mMusicBottomBar.getMenuItem(index);
		if (item != null) {
			item.setVisible(visiable);
		}
	}

	/**
	 * Replaces only the listener; the operator and file type stay as setParams left them.
	 */
	public void setOnListener(OnDocumentMgrBottomBarListener listener) {
		mListener = listener;
	}

	/**
	 * Runs the action for the tapped index. A null or empty selection returns before any action
	 * runs or any event is sent.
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
						// The cache is cleared only when at least one file was copied.
						if (num > 0) {
							clearCache();
						}
						mListener.onCopyFinish(num);
					}
				});
				operaDesc = "copy";
				break;
			case BT_MOVE_TO:
				// This listener has no move callback, so the count of moved files is reported
				// through onCopyFinish.
				mFileOperator.moveFiles(list, mFileType, new OnCopyListener() {

					@Override
					public void onFinish(int num) {
						if (num > 0) {
							clearCache();
						}
						mListener.onCopyFinish(num);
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
				// Detail always gets a hide callback here, whatever the file type.
				mFileOperator.detail(list.get(0), new OnHideListener() {
					@Override
					public void onHide(String filePath) {
						mListener.onHide(filePath);
					}
				});
				operaDesc = "detail";
				break;
			case BT_JUMP:
				mFileOperator.jumpto(list.get(0));
				operaDesc = "jump";
				break;
			case BT_SET_AS:
				// Set-as works on the path of the first selected file. The dialog reports
				// completion through onSetRingtoneFinish.
				RingtoneDialogFragment dialog = new RingtoneDialogFragment();
				dialog.setFilePath(list.get(0).getPath());
				RingtoneDialogFragment.Listener l = new RingtoneDialogFragment.Listener() {
					@Override
					public void onSetRingtoneFinish() {
						mListener.onSetRingtoneFinish();
					}
				};
				dialog.setListener(l);
				// Throws ClassCastException unless the view was created with a BaseActivity
				// context.
				BaseActivity aty = (BaseActivity) mContext;
				aty.showDialogFragment(dialog);
				// The event name keeps the space, giving for example music_set as.
				operaDesc = "set as";
				break;
			case BT_RENAME:
				mFileOperator.rename(list.get(0), new OnRenameListener() {

					@Override
					public void onFinish(String newPath) {
						// Rename clears the cache every time, because it reports a new path rather
						// than a count.
						clearCache();
						mListener.onRenameFinish(newPath);
					}
				});
				operaDesc = "rename";
				break;
			case BT_COMPRESS:
				// No operaDesc is set in this case, so compress sends no usage event.
				mFileOperator.compress(list, getDefaultZipName(), new OnCompressListener() {

					@Override
					public void onFinish(String desZipFile) {
						mListener.onCompressFinish(desZipFile);
					}
				});
				break;
			default:
				break;
			}
			// The event name joins the type and action, so MUSIC with copy gives music_copy. A
			// type with no description sends nothing.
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
	 * The host implements this to supply the selection and to receive results. It has no move
	 * callback and needs onSetRingtoneFinish; onHide is optional with an empty default.
	 */
	public static abstract class OnDocumentMgrBottomBarListener {
		public abstract List<BaseFile> getSelectedFile();

		public abstract void onDeleteFinish(int deleteNum);

		public abstract void onCopyFinish(int copyedNum);

		public abstract void onRenameFinish(String newPath);

		public abstract void onDeleteFile(TFile file, boolean success);

		public abstract void onSelectAll();

		public abstract void onCompressFinish(String zipPath);

		public abstract void onSetRingtoneFinish();

		public void onHide(String src_path) {
		}
	}

	/**
	 * Both animate the bar through AnimationTools, ending VISIBLE or GONE.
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
	 * PIC, VIDEO, DOC and MUSIC map to doc cache ids 1 to 4. Any other type keeps -1 and nothing
	 * is cleared.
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
	 * MUSIC gives music.zip; a type not listed here, such as DIRECTORY, falls back to archive.zip.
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
}
