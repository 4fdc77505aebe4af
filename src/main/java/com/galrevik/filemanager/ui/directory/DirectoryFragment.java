/*
 * A fragment that browses one directory at a time through FileExploreListAdapter, shown in either
 * a list or a grid. It also handles selection, search, copy and move with paste, compress,
 * extract, delete, rename, and opening files. The curMode integer decides how clicks, back presses
 * and the bottom bars behave, and resumeDefaultState and switchMode move between modes. Before
 * each navigation, the current path and the first visible row are pushed onto dirHistoryStack so
 * onBackPressed can restore them. Operations that change files broadcast fileChanged, set the
 * activity result through markFileChanged, and make the adapter reload the path. The copy,
 * page-switch and fragment-change listeners must be set before copy, move, paste or any selection
 * change, because those paths throw or dereference them.
 */
package com.galrevik.filemanager.ui.directory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileBaseAdapter;
import com.galrevik.filemanager.adapter.FileExploreListAdapter;
import com.galrevik.filemanager.adapter.IFileExploreListAdapter;
import com.galrevik.filemanager.animation.AnimationTools;
import com.galrevik.filemanager.archiver.ProgressUnarchiver;
import com.galrevik.filemanager.archiver.ProgressZiper;
import com.galrevik.filemanager.archiver.SimpleArchiver;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.FileSearcher;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.SingleAsync;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.DirectoryHistoryManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.netstorage.dropbox.DropboxFile;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.FileSortDialogFragment;
import com.galrevik.filemanager.ui.IFileOperator;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.TPastedOrMove;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.BottomBarBtn;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host must be a DirectFragmentActivity, since onCreateView casts getActivity() to that type;
 * the interfaces let the host drive mode changes, selection and refreshes.
 */
public class DirectoryFragment extends TBaseFragment implements ISelectedListener, View.OnClickListener, IPageSwitcher,
		IFragmentDataRefresh, ActionBarListener {

	public static final String TAG = DirectoryFragment.class.getSimpleName();

	/**
	 * Name of the subdirectory under the disk cache dir that receives copies of non-local files
	 * before they are opened.
	 */
	private static final String NETSTORE_TEMP_PATH = "netstore_tmp";

	/**
	 * Selection count seen by the previous updateSelectedState call; comparing it with the current
	 * count decides whether selection mode opens, closes or stays.
	 */
	private int mLastSelectedNum = 0;

	// 0 normal, 1 select, 2 copy, 3 search, 4 move
	private int curMode = 0;

	private View mContentView;

	private TListView mListView;

	private GridView mGridView;

	private FileExploreListAdapter mAdapter;

	private Context mContext;

	private PathBar mPathBar;

	private IFileCopyListener mFileCopyListener;

	private OnFragmentChangeListener mFragmentChangeListener;

	private View mSelectedModeBottomBar;

	private View mNormalBottomBar;

	private OnSwitchPageListener mSwitchPageListener;

	private DirectFragmentActivity mActivity;

	private DirHistoryStack dirHistoryStack;

	private FileOperator fileOperator;

	/**
	 * Row to scroll to when the next load finishes; onBackPressed sets it from history and
	 * onLoadFinish resets it to 0, so later loads start at the top.
	 */
	private int mLastPos = 0;

	/**
	 * Built lazily by initMoreMenu the first time it is shown or updated.
	 */
	private PopupMenu moreMenu;

	private ImageResizer mImageResizer;

	/**
	 * Receives the adapter's callbacks for item clicks, checkbox changes and the start and end of
	 * directory loads.
	 */
	class AdapterListener extends IFileExploreListAdapter.Listener {

		@Override
		public void onItemClick(final BaseFile file) {

			// The running search is stopped before the directory check, so no more results arrive
			// while the click is handled.
			if (isSearchMode()) {
				mAdapter.stopSearch();
			}

			// The filesystem check runs in onRun and the UI reacts to its result in onFinish.
			new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

				@Override
				public Boolean onRun() {
					return file.getFile(mContext).isDirectory();
				}

				@Override
				public void onFinish(Boolean result) {
					// A directory found by search opens in a new DirectFragmentActivity, whose
					// getDefaultPath reads the "path" extra; every other click leaves selection
					// mode and goes through openFile, which checks again for a directory.
					if (result && isSearchMode()) {
						// 查找模式下点击目录直接跳到该目录下面
						Intent intent = new Intent(getActivity(), DirectFragmentActivity.class);
						intent.putExtra("path", file.getPath());
						startActivity(intent);
					} else {
						finishSelectMode();
						openFile(file);
					}

				}
			});

		}

		@Override
		public void onCheckBox(BaseFile file, boolean isChecked) {
			// 取消高亮选中时的阴影
			mAdapter.clearHighLightItem();
			// Recounts the selection so the bottom bars and top bar follow the checkbox change.
			updateSelectedState();
		}

		@Override
		public void onLoadFinish(String path, List<BaseFile> subFiles, boolean isSearchResult) {
			Log.d(TAG, "finish load");
			showDaisyBar(false);

			// A null list and an empty list both count as an empty folder.
			boolean isEmpty = (subFiles == null || subFiles.size() == 0);
			// 当目录为空时，显示Empty Tip。
			if (isEmpty) {
				showEmptyTip(R.string.txt_empty_folder);
			} else {
				hideEmptyTip();
			}

			// Restores the scroll position saved in history, then clears it so it applies to one
			// load only.
			mListView.setSelection(mLastPos);
			mLastPos = 0;

			mAdapter.jumpToFirstHightLightItem(mListView); // 当定位的文件在当前加载的目录中时，跳转到该文件。
		}

		@Override
		public void onLoadStart(boolean showProgress) {
			Log.d(TAG, "start load");
			// The progress bar is optional, but a stale empty tip is always hidden while loading.
			if (showProgress) {
				showDaisyBar(true);
			}
			hideEmptyTip();
		}

		@Override
		public boolean canHandleEvent() {
			return DirectoryFragment.this.canHandleEvent();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.directory_fragment_pager, container, false);
		mContext = getActivity();

		mPathBar = (PathBar) mContentView.findViewById(R.id.path_bar);
		mPathBar.setOnClickListener(new PathBar.OnClickListener() {

			@Override
			public void onClick(String path) {
				finishSelectMode();

				// The path bar click pushes the current directory and scroll row, so back returns
				// to where the user was.
				dirHistoryStack.save(mAdapter.getCurrentPath().getPath(), mListView.getFirstVisiblePosition()); // 保存访问record
				TFile file = TFileFactory.newFile(mContext, path);
				loadData(file, false);
			}

		});
		mSelectedModeBottomBar = mContentView.findViewById(R.id.ly_checkButton);
		mNormalBottomBar = mContentView.findViewById(R.id.ly_notchkButton);

		// Fails with a ClassCastException if the fragment is attached to any other activity type.
		mActivity = (DirectFragmentActivity) getActivity();
		dirHistoryStack = new DirHistoryStack();
		fileOperator = new FileOperator(getActivity());
		// Must run before onActivityCreated, because initListViewOrGridView hands mImageResizer to
		// the adapter.
		initCache();

		setHasOptionsMenu(true);

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Creates mAdapter first; the history button, the search bar and the cache check all run
		// after it, and the listeners they install use the adapter.
		initListViewOrGridView();
		initHistoryBt();
		checkAndClearCache();
		initSearchBar();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sets RESULT_OK with file_changed=true on the host activity, replacing any earlier result, so
	 * the caller can tell that contents changed.
	 */
	private void markFileChanged() {
		Intent intent = new Intent();
		intent.putExtra("file_changed", true);
		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Lets pending thumbnail work stop quickly while the fragment is paused; onResume turns
		// this off again and flushes the cache.
		mImageResizer.setExitTasksEarly(true); // allow image resizer exit quickly
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageResizer.setExitTasksEarly(false);
		mImageResizer.flushCache();

		// 刷新dropbox的链接情况
		TFile currentPath = mAdapter.getCurrentPath();
		// The Dropbox session is refreshed only when the current directory is a Dropbox path.
		if (currentPath instanceof DropboxFile) {
			DropboxManager.getInstance().updateSessionState(mContext);
		}
	}

	@Override
	public void onDestroy() {
		mImageResizer.closeCache();
		super.onDestroy();
	}
	
    private void initCache() {
    	if (mImageResizer == null) {
    		mImageResizer = ImageLoaderFactory.getInstance()
                    .getPictureThumbsLoader(getActivity(), ImageLoaderFactory.PICTURE_THUMBS, 0);
    	}
    }

	@Override
	public void onStart() {
		super.onStart();

		// Read by the search timer's thread so a delayed search does not start after onStop.
		isStop = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(HIDE_FILE_ACTION);
		// Registered here and unregistered in onStop, so the receiver is active only between those
		// two calls.
		getActivity().registerReceiver(mHideFileReceiver, filter);
	}

	@Override
	public void onStop() {
		isStop = true;

		getActivity().unregisterReceiver(mHideFileReceiver);
		showDaisyBar(false);
		if (isSearchMode()) {
			mAdapter.stopSearch();
		}

		super.onStop();
	}

	private boolean isStop;

	/**
	 * Broadcast action that makes the fragment clear its selection and reload.
	 */
	private static final String HIDE_FILE_ACTION = "com.galrevik.filemanager.hide_file";

	private HideFileReceiver mHideFileReceiver = new HideFileReceiver();

	class HideFileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// asyncLoadData(false) becomes forceLoadData(file, true), so the directory is reread
			// without the cache.
			if (action.equals(HIDE_FILE_ACTION)) {
				setSelectedAll(false);
				asyncLoadData(false);
			}
		}

	}

	/**
	 * Shows the search count; the spinner is shown only while results are still arriving, because
	 * onNotifySearchResult passes true while start and finish pass false.
	 */
	private void showSearchResultTip(int num, boolean showPrgress) {
		View view = mContentView.findViewById(R.id.search_result_tip);
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}

		TextView countView = (TextView) view.findViewById(R.id.search_count);
		countView.setText(String.valueOf(num));

		ProgressBar progress = (ProgressBar) view.findViewById(R.id.search_progress);
		progress.setVisibility(showPrgress ? View.VISIBLE : View.INVISIBLE);

		if (num == 1) {
			// 找到第一条数据时，就不需要在显示正在查找的progressbar
			showDaisyBar(false);
		}
	}

	/**
	 * Created with the fragment, it lets the Timer thread post the search start back to this
	 * handler's looper.
	 */
	private final Handler mHandler = new Handler();

	private void initListViewOrGridView() {
		mListView = (TListView) mContentView.findViewById(R.id.lv_files);
		mGridView = (GridView) mContentView.findViewById(R.id.gridview_files);

		mAdapter = new FileExploreListAdapter(mContext, new AdapterListener(), null);
		// Long click is on in normal mode; switchMode turns it off while a copy or move waits to
		// be pasted.
		mAdapter.setLongClick(true);
		mAdapter.setFileSearcherListener(new FileSearcher.Listener() {

			@Override
			public void onNotifySearchResult(final BaseFile file, final int searchNum) {
				// Results that arrive after the fragment stops handling events are dropped.
				if (!canHandleEvent()) {
					return;
				}
				
				Log.d("search", "search: " + file.getFileName());
				showSearchResultTip(searchNum, true);
			}

			@Override
			public void onStartSearch() {
				Log.d("search", "start search");
				hideEmptyTip();
				showDaisyBar(true);
				// The tip starts at 0 with no spinner; the first result turns the spinner on.
				showSearchResultTip(0, false);
			}

			@Override
			public void onFinishSearch(final int searchResultCount) {
				if (!canHandleEvent()) {
					return;
				}
				
				Log.d("search", "stop search, result count=" + searchResultCount);
				// 搜索结束后，可能数据为空
				if (curMode == 3) {
					showDaisyBar(false);
					if (searchResultCount == 0) {
						showEmptyTip(R.string.search_result_not_found);
					} else {
						hideEmptyTip();
					}

					showSearchResultTip(searchResultCount, false);
				}
			}
		});
		mAdapter.setImageResizer(mImageResizer);
		// The start directory comes from the "path" argument, the highlighted file from
		// "selected", and the layout from the saved preference.
		mAdapter.setPath(getDefaultPath());
		mAdapter.addHighLightItem(getDefaultSelectFile());
		changeFileDisplayLayout(SpConfig.getDirContentType(getActivity()));

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Scrolling hides the keyboard; returning false leaves the touch to the list so it
				// still scrolls.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Utils.hideSoftkeyword(getActivity());
				}
				return false;
			}

		});
	}

	/**
	 * Called from both onMoreMenuClick and onUpdateMenuContent, so the menu exists before its item
	 * visibility is changed.
	 */
	private void initMoreMenu() {
		if (moreMenu != null) {
			return;
		}

		View view = mContentView.findViewById(R.id.btn_more_file);
		moreMenu = new PopupMenu(mActivity, view);
		moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String event = null;
				boolean consume = true;
				switch (item.getItemId()) {
				case R.id.menu_share:
					shareFiles();
					event = "share";
					break;
				case R.id.menu_rename:
					doRenameFile();
					// Rename also stores the current directory in DirectoryHistoryManager, as
					// onClick does for file-changing buttons.
					saveCurrentDir();
					event = "rename";
					break;
				case R.id.menu_compress:
					compressFiles();
					event = "compress";
					break;
				case R.id.menu_extract:
					extractFile();
					event = "extract";
					break;
				default:
					consume = false;
				}

				if (event != null) {
					TInfoc.onEvent("directory_" + event);
				}

				// Unknown items return false so they are not consumed here.
				return consume;
			}

		});

		MenuInflater inflater = moreMenu.getMenuInflater();
		Menu menu = moreMenu.getMenu();
		inflater.inflate(R.menu.directory_more_menu, menu);
	}

	/**
	 * Hands the selection to the same copy listener that copyFile uses; the page index 4 matches
	 * the mode value that onPaste reads to move instead of copy.
	 */
	private void moveFiles() {
		if (mFileCopyListener == null) {
			// Precondition: setFileCopyListener must have been called.
			throw new RuntimeException("IFileCopyListener is null");
		}
		List<BaseFile> selectedFiles = mAdapter.getSelectedFiles();
		mFileCopyListener.copy(selectedFiles);

		// resume default state
		resumeDefaultState();
		mSwitchPageListener.onSwitch(4);
	}

	/**
	 * Example: two files selected in /sdcard/Music become /sdcard/Music/Music.zip; at "/" the
	 * default_archive string is the name; a single /sdcard/a.txt becomes /sdcard/a.txt.zip.
	 */
	private void compressFiles() {
		List<BaseFile> selectFiles = mAdapter.getSelectedFiles();
		if (selectFiles == null || selectFiles.isEmpty()) {
			return;
		}

		final ProgressZiper zipper = new ProgressZiper((BaseActivity) getActivity());

		String[] srcPaths = ToArray(selectFiles);
		TFile curPathFile = mAdapter.getCurrentPath();
		String curPath = curPathFile.getPath();
		String strDstPath;
		if (srcPaths.length > 1) {
			String archiverName;
			if (curPath.equals("/")) {
				archiverName = getString(R.string.default_archive);
			} else {
				archiverName = curPathFile.getName();
			}
			strDstPath = curPath + File.separator + archiverName + ".zip";
		} else {
			strDstPath = srcPaths[0] + ".zip";
		}

		// The zip is written to the path that FileUtils.changeFileNameToUnique returns, not to
		// strDstPath itself.
		final String strNewDstPath = FileUtils.changeFileNameToUnique(mContext,
				TFileFactory.newFile(mContext, strDstPath)).getPath();
		zipper.setOnResultListener(new ProgressZiper.CompressResultListener() {

			@Override
			public void onFinished(int nResult) {
				// 压缩完毕的回调
				if (!canHandleEvent()) {
					return;
				}
				
				// Selection is cleared for every outcome before the result toast.
				setSelectedAll(false);

				switch (nResult) {
				case ProgressZiper.RESULT_SUCCEED:
					// Only on success is the new archive marked as a new item, so the reload below
					// can point it out.
					mAdapter.clearHighLightItem();
					mAdapter.addNewFileItem(strNewDstPath);
					String tip = String.format(getString(R.string.toast_compress_suc), strNewDstPath);
					showToast(tip);
					break;
				case ProgressZiper.RESULT_USER_CANCELED:
					showToast(R.string.toast_compress_cancel);
					break;
				default:
					showToast(R.string.toast_compress_fail);
					break;
				}

				// 压缩完毕之后一定要刷新当前页面，并通知其他相关页面刷新
				TBroadcastSender.fileChanged(mContext);
				markFileChanged();
				mAdapter.notifyPathChange(true);
			}
		});
		zipper.compress(curPath, srcPaths, strNewDstPath);
	}

	/**
	 * Acts only when exactly one file is selected; the progress bar shows from onPreExecute until
	 * onPostExecute, and unarchive runs in doInBackground.
	 */
	private void extractFile() {
		List<BaseFile> files = mAdapter.getSelectedFiles();

		if (files == null || files.size() != 1) {
			return;
		}

		final String strSelectedFilePath = files.get(0).getPath();

		new TAsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
				// If the fragment can no longer handle events, the bar is left alone and the base
				// onPostExecute is not called.
				if (canHandleEvent()) {
					showDaisyBar(false);
					super.onPostExecute(result);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (!canHandleEvent()) {
					return null;
				}
				SimpleArchiver.unarchive(mActivity, strSelectedFilePath, null,
						new SimpleArchiver.SimpleOnUnarchiveCompletedListener() {

					@Override
					public void onUnarchiveCompleted(int nResult, final String strDstPath) {
						// 解压缩完成的回调
						if (!canHandleEvent()) {
							return;
						}
						setSelectedAll(false);

						// Each result code maps to its own toast; any code not listed counts as a
						// failure.
						switch (nResult) {
						case ProgressUnarchiver.RESULT_SUCCEED:
							mAdapter.addNewFileItem(strDstPath);
							showToast(R.string.toast_extract_suc);
							break;
						case ProgressUnarchiver.RESULT_USER_CANCELED:
							showToast(R.string.toast_extract_cancel);
							break;
						case ProgressUnarchiver.RESULT_BAD_FILES:
							showToast(R.string.archiver_bad_archived_file);
							break;
						default:
							showToast(R.string.toast_extract_fail);
							break;
						}

						// 解压缩完毕之后一定要刷新当前页面，并通知其他相关页面刷新
						TBroadcastSender.fileChanged(mContext);
						markFileChanged();
						mAdapter.notifyPathChange(true);
					}
				});

				return null;
			}

			@Override
			protected void onPreExecute() {
				showDaisyBar(true);
				super.onPreExecute();
			}

		}.execute();
	}

	/**
	 * Returns the paths in the same order as the list; an empty list gives an empty array.
	 */
	private String[] ToArray(List<BaseFile> files) {
		String[] result = new String[files.size()];
		int index = 0;
		for (BaseFile f : files) {
			result[index++] = f.getPath();
		}
		return result;
	}

	/**
	 * The adapter reports whether any item changed, and only then is the view redrawn;
	 * updateSelectedState always runs so the bars stay in sync.
	 */
	protected void setSelectedAll(boolean check) {
		boolean update;
		if (check) {
			update = mAdapter.setAllSelected();
		} else {
			update = mAdapter.disableAllSelected();
		}
		if (update)
			mAdapter.notifyDataSetChanged();
		updateSelectedState();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		String event = null;
		// Set by the actions that change or paste files; after the switch, the current directory
		// is saved to DirectoryHistoryManager.
		boolean needSaveToHistory = false;

		switch (id) {
		case R.id.btn_detail:
			fileDetails();
			event = "detail";
			break;
		case R.id.btn_createFolder:
			doCreateDirectory();
			needSaveToHistory = true;
			event = "createFolder";
			break;
		case R.id.btn_sortFile:
			sortFile();
			event = "sort";
			break;
		case R.id.btn_viewlayout:
			int curType = mAdapter.getContentType();

			int newType = FileBaseAdapter.DISPLAY_LIST;
			// change layout type
			if (curType == FileBaseAdapter.DISPLAY_LIST) {
				newType = FileBaseAdapter.DISPLAY_GRID;
			}

			// save content type
			SpConfig.setDirContentType(getActivity(), newType);

			// update view
			changeFileDisplayLayout(newType);

			event = "display";
			break;
		case R.id.btn_search:
			startSearchMode();
			event = "search";
			break;
		case R.id.btn_copyFile:
			copyFile();
			needSaveToHistory = true;
			event = "copy";
			break;
		case R.id.btn_moveto:
			moveFiles();
			needSaveToHistory = true;
			event = "moveTo";
			break;
		case R.id.btn_deleteFile:
			doDeleteFile();
			needSaveToHistory = true;
			event = "delete";
			break;
		case R.id.btn_more_file:
			onMoreMenuClick();
			event = "more";
			break;
		case R.id.btn_plasterFile:
			onPaste();
			needSaveToHistory = true;
			event = "paste";
			break;
		case R.id.id_create_folder_button:
			doCreateDirectory();
			needSaveToHistory = true;
			event = "createFolderForPaste";
			break;
		case R.id.btn_plasterCancel:
			canclePaster();
			event = "canelPaste";
			break;
		case R.id.layout_close_search_bar:
			closeSearchMode();
			event = "closeSearch";
			break;
		default:
			break;
		}

		// Saved after the action runs, so paste and delete record the directory the user is in.
		if (needSaveToHistory) {
			saveCurrentDir();
		}

		if (event != null) {
			TInfoc.onEvent("directory_" + event);
		}
	}

	private void onMoreMenuClick() {
		initMoreMenu();
		moreMenu.show();
	}

	/**
	 * Zero selected leaves the menu as it was. Otherwise the first selected path decides whether
	 * files are local. The detail button and rename need exactly one file, extract needs one local
	 * archive, and compress needs the first file to be local.
	 */
	private void onUpdateMenuContent(int selectNum) {
		if (selectNum == 0) {
			return;
		}

		initMoreMenu();

		List<BaseFile> selectedFiles = mAdapter.getSelectedFiles();
		// selectNum is not zero here, so the selected list is expected to have a first element.
		String firstFilePath = selectedFiles.get(0).getPath();
		boolean isLocalPath = FileUtils.isLocalPath(firstFilePath);

		BottomBarBtn renameBtn = (BottomBarBtn) mContentView.findViewById(R.id.btn_detail);
		// rename
		if (selectNum == 1) {
			renameBtn.enable();
			moreMenu.getMenu().findItem(R.id.menu_rename).setVisible(true);
			// extract
			if (isLocalPath && FileUtils.isArchiver(firstFilePath)) {
				moreMenu.getMenu().findItem(R.id.menu_extract).setVisible(true);
			} else {
				moreMenu.getMenu().findItem(R.id.menu_extract).setVisible(false);
			}
		} else {
			renameBtn.disable();
			moreMenu.getMenu().findItem(R.id.menu_rename).setVisible(false);
			moreMenu.getMenu().findItem(R.id.menu_extract).setVisible(false);
		}

		moreMenu.getMenu().findItem(R.id.menu_compress).setVisible(isLocalPath);
	}

	/**
	 * Details are shown only for a single selection, with 0 passed to FileOperator.detail.
	 */
	private void fileDetails() {
		List<BaseFile> files = mAdapter.getSelectedFiles();
		if (files == null || files.size() != 1) {
			return;
		}

		fileOperator.detail(files.get(0), 0);
	}

	private void shareFiles() {

		List<BaseFile> files = mAdapter.getSelectedFiles();
		String curPath = mAdapter.getCurrentPath().getPath();
		fileOperator.share(files, curPath);
	}

	/**
	 * notifyPathChange(false) reloads the directory from before the search and allows the cache.
	 */
	private void closeSearchMode() {
		mAdapter.stopSearch(); // 停止查找
		mAdapter.notifyPathChange(false); // 刷新查找前的目录

		// hide keyword
		Utils.hideSoftkeyword(getActivity());

		// hide search bar
		View view = mContentView.findViewById(R.id.search_bar);
		AnimationTools.slideOutTop(mContext, view, 300, null);
		view.setVisibility(View.GONE);

		// hide search result tip
		View search_result_tip = mContentView.findViewById(R.id.search_result_tip);
		search_result_tip.setVisibility(View.GONE);

		hideEmptyTip();

		curMode = 0;
	}

	/**
	 * The search button toggles the mode: pressed in search mode it closes the bar, otherwise it
	 * opens an empty bar with focus and the keyboard.
	 */
	private void startSearchMode() {
		if (isSearchMode()) {
			closeSearchMode();
		} else {
			View view = mContentView.findViewById(R.id.search_bar);

			// show search bar
			view.setVisibility(View.VISIBLE);
			AnimationTools.slideInTop(mContext, view, 300, null);

			// search txt view, request focus, then show keyword
			EditText editText = (EditText) view.findViewById(R.id.txt_search);
			editText.setText("");
			editText.requestFocus();
			Utils.showSoftkeyword(getActivity());

			curMode = 3;
		}
	}

	private boolean isSearchMode() {
		return curMode == 3;
	}

	/**
	 * Debounces typing. Each edit stops the current search and cancels the pending timer, and a
	 * non-empty key schedules a search 300 ms later. Typing "a" then "b" quickly searches only
	 * "ab".
	 */
	private void initSearchBar() {
		View searchBarView = mContentView.findViewById(R.id.search_bar);
		EditText searchTxt = (EditText) searchBarView.findViewById(R.id.txt_search);
		searchTxt.addTextChangedListener(new TextWatcher() {
			private Timer timer = new Timer();

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (!canHandleEvent()) {
					return;
				}

				final String key = s.toString();
				// stop search first
				mAdapter.stopSearch();

				// cancel the pending search task
				if (timer != null) {
					// A cancelled java.util.Timer cannot schedule again, so a new Timer is made
					// for each non-empty key.
					timer.cancel();
					timer = null;
				}

				// An empty key only stops the search; no new search is scheduled.
				if (key == null || key.equals("")) {
					return;
				} else {
					// key not empty
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// Runs on the Timer thread, so the search itself is posted to the
							// handler, and the state is checked again there because it may change
							// before the post runs.
							if (!isStop && canHandleEvent()) {
								// start the search on the main thread
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (!isStop && canHandleEvent() && key != null && !key.equals("")) {
											mAdapter.startSearch(key);
										}
									}

								});
							}

						}
					}, 300L);
				}
			}// end afterTextChanged

		});
	}

	/**
	 * Folder creation is refused in search mode. Otherwise the current directory is checked for
	 * write access before the dialog opens.
	 */
	private void doCreateDirectory() {
		if (curMode == 3) {
			Toast.makeText(mContext, R.string.create_folder_not_allow, Toast.LENGTH_SHORT).show();
			return;
		} else {
			final TFile curPath = mAdapter.getCurrentPath();
			new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

				@Override
				public Boolean onRun() {
					return curPath.canWrite();
				}

				@Override
				public void onFinish(Boolean result) {
					if (result) {
						ViewHub.showCreateFolderDialog(mContext, curPath.getPath(), new OnFileCreateListener() {

							@Override
							public void onCreated(String path) {
								TBroadcastSender.fileChanged(mContext);
								markFileChanged();
								// The directory cache is cleared so the reload reads the new
								// folder instead of a cached listing.
								CacheManager.getInstance().getDirectorCache().clear();
								mAdapter.clearHighLightItem();
								mAdapter.addNewFileItem(path);
								mAdapter.notifyPathChange(true);
							}

							@Override
							public void onExist(String path) {
								// An existing name is not recreated; the existing item is
								// highlighted and scrolled into view.
								mAdapter.clearHighLightItem();
								mAdapter.addHighLightItem(path);
								mAdapter.notifyDataSetChanged();
								mAdapter.jumpToItem(path, mListView);
							}
						});
					} else {
						Toast.makeText(mContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
					}
				}

			});
		}
	}

	private void doDeleteFile() {
		fileOperator.delete(mAdapter.getSelectedFiles(), new IFileOperator.OnDeleteListener() {

			@Override
			public void onProgress(TFile file, boolean deleteSuc) {
				// Each deleted path is removed from the back history, so back does not lead to a
				// deleted directory.
				dirHistoryStack.delete(file.getPath());
			}

			@Override
			public void onFinish(int deleteNum) {
				if (!canHandleEvent()) {
					return;
				}
				// with animation
				if (deleteNum > 0) {
					int contentType = mAdapter.getContentType();

					if (contentType == FileBaseAdapter.DISPLAY_LIST) {
						deleteListItem();
					} else if (contentType == FileBaseAdapter.DISPLAY_GRID) {
						deleteGridItem();
					}
				} else if (mAdapter.disableAllSelected()) {
					mAdapter.notifyDataSetChanged();
					updateSelectedState();
				}
			}
		});
	}

	/**
	 * Uses the first selected file; the rename menu item is visible only when exactly one file is
	 * selected.
	 */
	private void doRenameFile() {
		BaseFile bf = mAdapter.getSelectedFiles().get(0);
		fileOperator.rename(bf, new IFileOperator.OnRenameListener() {

			@Override
			public void onFinish(String newPath) {
				// try clear select state
				if (canHandleEvent()) {
					// refresh base info from MediaStore
					TBroadcastSender.fileChanged(mContext);
					markFileChanged();
					if (mAdapter.disableAllSelected()) {
						mAdapter.notifyDataSetChanged();
					}
					updateSelectedState();

					// The directory cache is cleared and the new name highlighted before the
					// reload, so the renamed file is found and marked.
					CacheManager.getInstance().getDirectorCache().clear();

					mAdapter.addHighLightItem(newPath);
					mAdapter.notifyPathChange(true);
				}
			}
		});
	}

	private void sortFile() {
		FileSortDialogFragment dialog = new FileSortDialogFragment();

		// The stored sort method is used as an index into SortType.values(), so it must be a valid
		// ordinal.
		SortType sortType = SortType.values()[SpConfig.getSortMethod(mContext)];
		boolean isDesc = SpConfig.getSortOrder(mContext);
		SortMethod sortMethod = new SortMethod(sortType, isDesc);
		dialog.setSortMethod(sortMethod);
		dialog.setListener(new FileSortDialogFragment.Listener() {

			@Override
			public void onDescClick(SortMethod sortMethod) {
				mAdapter.sort(sortMethod);
				SpConfig.setSortOrder(mContext, true); // desc
				SpConfig.setSortMethod(mContext, sortMethod.getSortType());
			}

			@Override
			public void onAscClick(SortMethod sortMethod) {
				mAdapter.sort(sortMethod);
				SpConfig.setSortOrder(mContext, false); // asc
				SpConfig.setSortMethod(mContext, sortMethod.getSortType());
			}
		});

		((BaseActivity) getActivity()).showDialogFragment(dialog);
	}

	/**
	 * The adapter is detached from the hidden view before it is attached to the other one, so only
	 * one view is bound at a time; an unknown type changes nothing.
	 */
	private void changeFileDisplayLayout(int type) {

		switch (type) {
		case FileBaseAdapter.DISPLAY_LIST:
			mAdapter.setContentType(FileBaseAdapter.DISPLAY_LIST);

			mGridView.setAdapter(null);
			mListView.setAdapter(mAdapter.getAdapter());

			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			// must call this method after setVisible
			mAdapter.jumpToFirstHightLightItem(mListView);
			break;
		case FileBaseAdapter.DISPLAY_GRID:
			mAdapter.setContentType(FileBaseAdapter.DISPLAY_GRID);

			mListView.setAdapter(null);
			mGridView.setAdapter(mAdapter.getAdapter());

			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			// must call this method after setVisible
			mAdapter.jumpToFirstHightLightItem(mGridView);
			break;

		default:
			break;
		}
	}

	/**
	 * Like moveFiles, but page index 2 is the copy value that switchMode uses to label the paste
	 * button.
	 */
	private void copyFile() {
		if (mFileCopyListener == null) {
			throw new RuntimeException("IFileCopyListener is null");
		}
		List<BaseFile> selectedFiles = mAdapter.getSelectedFiles();
		mFileCopyListener.copy(selectedFiles);

		resumeDefaultState();
		mSwitchPageListener.onSwitch(2);
	}

	/**
	 * The paste target is the directory shown when paste is pressed, and its write access is
	 * checked before anything is copied.
	 */
	private void onPaste() {
		final String targetPath = mAdapter.getCurrentPath().getPath();

		final TFile targetFile = TFileFactory.newFile(mContext, targetPath);

		new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

			@Override
			public Boolean onRun() {
				return targetFile.canWrite();
			}

			@Override
			public void onFinish(Boolean result) {
				if (result) {
					if (mFileCopyListener == null) {
						throw new RuntimeException("IFileCopyListener is null");
					}

					// Only mode 4 moves the files; every other mode copies them.
					boolean moveFile = (curMode == 4);

					final TPastedOrMove paste = new TPastedOrMove(getActivity());
					paste.setOnPasteListener(new TPastedOrMove.OnPasterListener() {

						@Override
						public void onSingleCopyFinish(BaseFile srcBaseFile, TFile destFile, boolean isSuc) {
						}

						@Override
						public void onFinish(int pastedNum) {
							// When nothing was pasted, the paste bar and mode stay as they are.
							if (canHandleEvent() && pastedNum > 0) {
								resumeDefaultState();
								markFileChanged();
								animCopyedItem(paste.getCopyedFilePaths());
							}
						}
					});
					paste.start(mFileCopyListener.getSrcFiles(), targetPath, moveFile);
				} else {
					Toast.makeText(mContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
				}
			}

		});

	}

	/**
	 * One new file gets the new-item mark; several are only highlighted. All are then found again
	 * on the reload without the cache.
	 */
	private void animCopyedItem(List<String> newFiles) {
		if (newFiles != null) {
			mAdapter.clearHighLightItem();
			int size = newFiles.size();
			for (String path : newFiles) {
				if (1 == size) {
					mAdapter.addNewFileItem(path);
				} else {
					mAdapter.addHighLightItem(path);
				}
			}

			mAdapter.notifyPathChange(true);
		}
	}

	private void canclePaster() {
		resumeDefaultState();
	}

	/**
	 * ".." goes up without a directory check. Other directories are pushed onto the history and
	 * loaded. Files open through IntentBuilder when local, or are first copied to the cache when
	 * remote.
	 */
	private void openFile(final BaseFile file) {

		final String filePath = file.getPath();

		// up the path
		if ("..".equals(filePath)) {

			dirHistoryStack.save(mAdapter.getCurrentPath().getPath(), mListView.getFirstVisiblePosition()); // 保存访问record
			loadData(file.getFile(mContext), false);
		} else { // select one file or file in current path

			new SingleAsync<Boolean>().run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {

				@Override
				public Boolean onRun() {
					return file.getFile(mContext).isDirectory();
				}

				@Override
				public void onFinish(Boolean result) {
					if (result) {
						// click into the directory
						mAdapter.clearHighLightItem(); // 清除阴影
						dirHistoryStack.save(mAdapter.getCurrentPath().getPath(), mListView.getFirstVisiblePosition()); // 保存首次进入该目录的第一条record
						loadData(file.getFile(mContext), false);
					} else {
						// not directory
						// 本地文件
						if (FileUtils.isLocalPath(filePath)) {
							IntentBuilder.openFile(mContext, file);
						} else {
							// 非本地文件
							openNetstoreFile(file);
						}
					}
				}

			});
		}
	}

	/**
	 * A regular file that has the cache directory's name is deleted. A missing directory is
	 * created together with a .nomedia file.
	 */
	private void openNetstoreFile(final BaseFile baseFile) {
		// for other types of file, copy it to corresponding place in cache dir then try to open it
		final File targetDir = Utils.getDiskCacheDir(mContext, NETSTORE_TEMP_PATH);

		// 确定Netstore_temp文件夹存在，并且创建.nomedia文件
		if (targetDir.exists() && targetDir.isFile()) {
			targetDir.delete();
		} else if (!targetDir.exists()) {
			targetDir.mkdirs();

			File fNoMedia = new File(targetDir.getPath() + File.separator + ".nomedia");
			try {
				fNoMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		TFile srcFile = baseFile.getFile(mContext);

		TPastedOrMove paste = new TPastedOrMove(getActivity());
		List<BaseFile> srcFiles = new ArrayList<BaseFile>();
		srcFiles.add(baseFile);

		// 获取准备拷贝到的目标文件
		final String dstFilePath = targetDir.getPath() + File.separator + srcFile.getName();

		TFile dstTFile = TFileFactory.newFile(mContext, dstFilePath);
		// An earlier copy would make the paste pick another name, and the old content would open.
		dstTFile.delete();
		// Built from the target path before the copy, so the listener opens the copied file.
		final BaseFile fDstFile = new BaseFile(dstTFile);
		paste.setOnPasteListener(new TPastedOrMove.OnPasterListener() {
			@Override
			public void onSingleCopyFinish(BaseFile srcBaseFile, TFile destFile, boolean isSuc) {
			}

			@Override
			public void onFinish(int pastedNum) {
				if (pastedNum > 0) {
					IntentBuilder.openFile(mContext, fDstFile);
				}

			}
		});

		// A copy, not a move, into the cache directory; the file opens only if at least one file
		// was pasted.
		paste.start(srcFiles, targetDir.getPath(), false);
	}

	/**
	 * Opens the common-directory popup. A chosen file opens its parent directory with the file
	 * unhighlighted.
	 */
	private void initHistoryBt() {
		View btCommon = mContentView.findViewById(R.id.bt_common);
		btCommon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelectMode();

				TCommonDirPopupFragment pop = new TCommonDirPopupFragment();
				pop.setPopOnClickListener(new TCommonDirPopupFragment.OnPopClickListener() {

					@Override
					public void onClick(String path) {
						if ((path.startsWith("dropbox://") && DropboxManager.getInstance().checkSession(
								getActivity(), true) == null)
								|| path.startsWith("gdrive://") && !GDriveManager.getInstance().accountReady()) {
							return;
						}

						dirHistoryStack.save(mAdapter.getCurrentPath().getPath(), mListView.getFirstVisiblePosition()); // 保存常用目录的上一个访问record

						final TFile file = TFileFactory.newFile(mContext, path);
						new SingleAsync<TFile>().run(mContext, new SingleAsync.OnRunTask<TFile>() {

							@Override
							public TFile onRun() {
								TFile dirFile;
								if (file.isFile()) {
									String parent = file.getParent();
									dirFile = TFileFactory.newFile(mContext, parent);
								} else {
									dirFile = file;
								}
								return dirFile;
							}

							@Override
							public void onFinish(TFile result) {
								mAdapter.clearHighLightItem();
								loadData(result, false);
							}

						});
					}
				});
				pop.show(mContext);

				TInfoc.onEvent("directory_" + "open_common");
			}

		});
	}

	/**
	 * Always reloads; noUseCache=true makes the adapter skip the directory cache.
	 */
	private void forceLoadData(TFile path, boolean noUseCache) {
		mPathBar.setPath(path.getPath());
		mAdapter.setPath(path);
		mAdapter.notifyPathChange(noUseCache);
	}

	/**
	 * Returns false without reloading when the path matches the current one. onBackPressed relies
	 * on this to skip history entries that equal the directory on screen.
	 */
	private boolean loadData(TFile path, boolean noUseCache) {
		String newPath = path.getPath();
		TFile curRootFile = mAdapter.getCurrentPath();
		boolean loaded;
		if (curRootFile != null && newPath.equals(curRootFile.getPath())) {
			Log.i(TAG, "当前目录与上次目录相同，不再加载");
			loaded = false;
		} else {
			forceLoadData(path, noUseCache);
			loaded = true;
		}

		return loaded;
	}

	/**
	 * Search closes first. Otherwise history entries are popped until one differs from the current
	 * path. For example, with history [A, B] while at B, B is skipped and A loads. False lets the
	 * host handle back.
	 */
	@Override
	public boolean onBackPressed() {
		mAdapter.stop();

		// in search mode
		if (isSearchMode()) { // close search mode directly
			closeSearchMode();
			return true;
		} else {
			while (dirHistoryStack.hasLast()) {
				// pop up history
				DirHistoryStack.UrlPathData data = dirHistoryStack.lastDir();
				String path = data.urlPath;

				TFile file = TFileFactory.newFile(mContext, path);
				boolean loaded = loadData(file, false);
				if (loaded) {
					// Applied in onLoadFinish once the restored directory has loaded.
					mLastPos = data.urlPos;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Compares the selection count with the adapter's whole item count.
	 */
	private boolean isAllSelected() {
		return mAdapter.getSelectedNum() == mAdapter.getAdapter().getCount();
	}

	/**
	 * Transitions: 0 to 0 does nothing and skips the listener calls; 0 to n opens selection mode;
	 * n to 0 closes it; n to m keeps it. Requires mFragmentChangeListener to be set.
	 */
	private void updateSelectedState() {
		int curSelectedNum = mAdapter.getSelectedNum();
		Log.d(TAG, "select count: " + curSelectedNum);

		// don't call updateSelectedNum. this is a special case
		if (curSelectedNum == 0 && mLastSelectedNum == 0) {
			return;
		} else if (mLastSelectedNum == 0) { // if open select mode
			openSelectedMode(curSelectedNum);
		} else if (curSelectedNum == 0) { // if close select mode
			closeSelectedMode();
		} else {
			updateSelectedNum(curSelectedNum);
		}

		mFragmentChangeListener.setTopBarSelectedNum(curSelectedNum);
		mFragmentChangeListener.onSelectAll(isAllSelected());
		// Overwrites the 0 that open/closeSelectedMode write, so the next call compares against
		// this count.
		mLastSelectedNum = curSelectedNum;
		updateBottomButtonState(curSelectedNum);
	}

	private void updateBottomButtonState(int selectNum) {
		onUpdateMenuContent(selectNum);
	}

	/**
	 * Undoes the UI of the current mode: the paste bar for copy or move, the selection for select,
	 * the search bar for search. The mode is then set to 0.
	 */
	private void resumeDefaultState() {
		if (curMode == 2 || curMode == 4) {
			mContentView.findViewById(R.id.ly_plastersButton).setVisibility(View.GONE);
			mAdapter.setLongClick(true);
			mAdapter.notifyDataSetChanged();
		} else if (curMode == 1) {
			if (mAdapter.disableAllSelected()) {
				mAdapter.notifyDataSetChanged();
			}
			updateSelectedState();
		} else if (curMode == 3) {
			closeSearchMode();
		}

		curMode = 0;
	}

	/**
	 * Acts only in select mode and returns whether it did anything.
	 */
	private boolean finishSelectMode() {
		boolean finished = false;
		if (curMode == 1) {
			if (mAdapter.disableAllSelected()) {
				mAdapter.notifyDataSetChanged();
			}
			updateSelectedState();
			finished = true;
		}

		return finished;
	}

	/**
	 * The bottom bars swap with a 300 ms animation; num is not used here.
	 */
	@Override
	public void openSelectedMode(int num) {
		// open selected bottom bar
		Log.d(TAG, "open selected mode");
		AnimationTools.yTranslateAnimation(mSelectedModeBottomBar, View.VISIBLE, false, 300);
		AnimationTools.yTranslateAnimation(mNormalBottomBar, View.INVISIBLE, false, 300);

		mLastSelectedNum = 0;
		curMode = 1;
	}

	@Override
	public void updateSelectedNum(int num) {
	}

	/**
	 * Also hides the search result tip and the paste bar, and returns the mode to normal.
	 */
	@Override
	public void closeSelectedMode() {
		// close selected bottom bar
		Log.d(TAG, "close selected mode");

		View view = mContentView.findViewById(R.id.search_result_tip);
		view.setVisibility(View.GONE);

		AnimationTools.yTranslateAnimation(mSelectedModeBottomBar, View.INVISIBLE, false, 300);
		AnimationTools.yTranslateAnimation(mNormalBottomBar, View.VISIBLE, false, 300);
		mContentView.findViewById(R.id.ly_plastersButton).setVisibility(View.GONE);

		mLastSelectedNum = 0;
		curMode = 0;
	}

	/**
	 * Decided by the adapter's selection count, not by curMode.
	 */
	@Override
	public boolean isSelectedMode() {
		return mAdapter.getSelectedNum() != 0;
	}

	/**
	 * The previous mode is reset first. For copy (2) and move (4), the paste bar is shown, long
	 * click is turned off and the button text names the action; any other value only sets curMode.
	 */
	@Override
	public void switchMode(int mode) {
		// resume default state
		resumeDefaultState();

		curMode = mode;
		BottomBarBtn copyBt = (BottomBarBtn) mContentView.findViewById(R.id.btn_plasterFile);
		switch (mode) {
		case 2:
			mContentView.findViewById(R.id.ly_plastersButton).setVisibility(View.VISIBLE);
			mAdapter.setLongClick(false);
			mAdapter.notifyDataSetChanged();

			copyBt.setText(R.string.bt_paste);
			break;
		case 4:
			mContentView.findViewById(R.id.ly_plastersButton).setVisibility(View.VISIBLE);
			mAdapter.setLongClick(false);
			mAdapter.notifyDataSetChanged();

			copyBt.setText(R.string.bt_move);
			break;
		default:
			break;
		}

	}

	@Override
	public int getMode() {
		return curMode;
	}

	private void showEmptyTip(int strResId) {
		TextView tv = (TextView) mContentView.findViewById(R.id.empty_tip);
		tv.setVisibility(View.VISIBLE);
		tv.setText(strResId);
	}

	private void hideEmptyTip() {
		mContentView.findViewById(R.id.empty_tip).setVisibility(View.GONE);
	}

	public static interface OnSwitchPageListener {
		public void onSwitch(int index);
	}

	public void setFileCopyListener(IFileCopyListener fileCopyListener) {
		mFileCopyListener = fileCopyListener;
	}

	public void setFragmengChangeListener(OnFragmentChangeListener listener) {
		mFragmentChangeListener = listener;
	}

	public void setOnSwitchListener(OnSwitchPageListener listener) {
		mSwitchPageListener = listener;
	}

	/**
	 * The cache is cleared only when the "clear_cache" argument is true; a missing bundle or key
	 * leaves it as it is.
	 */
	private void checkAndClearCache() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			boolean clearCache = bundle.getBoolean("clear_cache");
			if (clearCache) {
				CacheManager.getInstance().getDirectorCache().clear();
			}
		}
	}

	/**
	 * Falls back from the "path" argument to the SD card directory, and then to "/" when that is
	 * empty.
	 */
	private TFile getDefaultPath() {
		String path = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			path = bundle.getString("path");
		}

		if (path == null || path.equals("")) {
			path = FileUtils.getSdCardDir();
			if (Utils.strEmpty(path)) {
				path = "/";
			}

		}
		return TFileFactory.newFile(mContext, path);
	}

	/**
	 * Returns null when there are no arguments or no "selected" key.
	 */
	private String getDefaultSelectFile() {
		String path = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			path = bundle.getString("selected");
		}
		return path;
	}

	/**
	 * Search mode never counts as empty. A local directory whose listing is not empty still counts
	 * as empty when the directory cache is empty.
	 */
	@Override
	protected boolean isDataEmpty() {
		if (isSearchMode()) {
			return false;
		}

		boolean isEmpty = mAdapter.isEmpty();
		if (isEmpty) {
			return true;
		} else {
			TFile curFile = mAdapter.getCurrentPath();
			if (curFile == null) {
				return false;
			}

			return FileUtils.isLocalPath(curFile.getPath()) && CacheManager.getInstance().getDirectorCache().isEmpty();
		}
	}

	/**
	 * Reloads the current path through a new TFile; isUseCache is inverted into forceLoadData's
	 * noUseCache.
	 */
	@Override
	protected void asyncLoadData(boolean isUseCache) {
		super.asyncLoadData(isUseCache);
		String path = mAdapter.getCurrentPath().getPath();
		TFile file = TFileFactory.newFile(mContext, path);
		forceLoadData(file, !isUseCache);
	}

	/**
	 * Reloads at once, or only marks the data as changed so the base fragment can reload it later.
	 */
	@Override
	public void notifyDataRefresh(boolean useCache, boolean immediate) {
		if (immediate) {
			mAdapter.clearHighLightItem();
			asyncLoadData(useCache);
		} else {
			setDataChanged(true);
		}
	}

	@Override
	public void onDoneClick() {
		if (mAdapter.getSelectedNum() > 0) {
			setSelectedAll(false);
		}

	}

	@Override
	public void onSelectAllClick(boolean selected) {
		setSelectedAll(selected);

	}

	private void saveCurrentDir() {
		DirectoryHistoryManager.getIntance().savePath(mContext, mAdapter.getCurrentPath().getPath());
	}

	/**
	 * Scans the grid's visible children and shrinks each one whose checkbox tag is true to its
	 * center over 200 ms. The end listener runs once for each animated child.
	 */
	private void deleteGridItem() {
		if (mGridView != null) {
			int childCount = mGridView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = mGridView.getChildAt(i);
				if (view != null) {
					View checkBox = view.findViewById(R.id.checkbox);
					if (checkBox != null && (Boolean) checkBox.getTag()) {
						// is at check state, needed to delete
						ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setInterpolator(new AccelerateInterpolator());
						animation.setDuration(200);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// delete file from fileEntries in adapter
								// and delete file from history list and database
								mAdapter.deleteSelectedFiles();
								mAdapter.notifyDataSetChanged();
								TBroadcastSender.fileChanged(mContext);
								markFileChanged();
								updateSelectedState();
							}
						});
						view.startAnimation(animation);
					}
				}
			}

		}
	}

	/**
	 * TListView animates the removal of checked rows; after that animation the adapter drops the
	 * selected files and the selection state is recounted.
	 */
	private void deleteListItem() {
		mListView.removeItemReId(R.id.checkbox, new OnAnimatorEndListener() {

			@Override
			public void onAnimatorEnd() {
				mAdapter.deleteSelectedFiles();
				TBroadcastSender.fileChanged(mContext);
				markFileChanged();
				updateSelectedState();
			}
		});
	}
}
