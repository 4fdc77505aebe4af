/*
 * Lets the user browse folders and save the current one as a named download path, either as a new
 * entry or as a replacement for the entry given through setPath. Browsing runs through a
 * FileExploreListAdapter. List taps, path-bar taps and the common-directory popup all end in
 * asyncLoadList, which moves the adapter and the path bar to the same folder. Saving dismisses the
 * browser, asks for a name, writes through DownloadPathManager and reports to the OnSaveListener.
 * setPath has to be called before the view is created, because initView reads mPathData to choose
 * the starting folder.
 */
package com.galrevik.filemanager.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.FileExploreListAdapter;
import com.galrevik.filemanager.adapter.IFileExploreListAdapter;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.SingleAsync;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.DownloadPathManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.OnFileCreateListener;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.ui.customview.BottomBarBtn;
import com.galrevik.filemanager.ui.directory.PathBar;
import com.galrevik.filemanager.ui.directory.TCommonDirPopupFragment;
import com.galrevik.filemanager.utils.FileUtils;

import java.util.Stack;

public class AddDownloadPathFragment extends DialogFragment {
	/**
	 * With TYPE_ADD, onSave creates an entry through savePath; with TYPE_MODIFY it replaces
	 * mPathData with the new name and path.
	 */
	public static final int TYPE_ADD = 0;
	public static final int TYPE_MODIFY = 1;

	private Context mContext;
	/**
	 * Each time a list item opens a directory, the folder being left is pushed here.
	 */
	private Stack<String> urlHistory;
	private FileExploreListAdapter adapter;
	private View mContentView;
	/**
	 * Set in onResume and onPause and read by the adapter listener's canHandleEvent, so list taps
	 * are ignored while the fragment is paused.
	 */
	private volatile boolean isPause;
	private PathBar mPathBar;
	private OnSaveListener mSaveListener;
	/**
	 * Null means a new entry that starts at external storage; otherwise it is the entry being
	 * edited, which supplies both the starting folder and the default name.
	 */
	private DownloadPathManager.PathData mPathData;

	private int mType = TYPE_ADD;

	public AddDownloadPathFragment() {
		urlHistory = new Stack<>();
	}

	public static AddDownloadPathFragment newInstance() {
		return new AddDownloadPathFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);

		// Stored once here; the name callback in onSave runs after dismiss() and still uses it for
		// toasts and DownloadPathManager calls.
		mContext = getActivity().getBaseContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.select_copy_file_dialog, null);
		initView();
		return mContentView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		isPause = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		isPause = true;
		super.onPause();
	}

	public void setOnSaveListener(OnSaveListener saveListener) {
		mSaveListener = saveListener;
	}

	private void onSave() {
		// The folder is captured before dismiss() into a final local, which the later name
		// callback uses.
		final String targetPath = adapter.getCurrentPath().getPath();
		dismiss();
		// The default name is the edited entry's current name, or else whatever getFullFileName
		// returns for the chosen folder.
		String defaultName = mPathData != null ? mPathData.name : FileUtils.getFullFileName(targetPath);
		ViewHub.showCreateNameDialog(getActivity(), defaultName, new ViewHub.OnNewNameListener() {
			@Override
			public void onCreated(String name) {
				// An empty name only shows a toast; the browser is already dismissed, so nothing
				// is saved.
				if (Utils.strEmpty(name)) {
					Toast.makeText(mContext, R.string.download_path_name_empty, Toast.LENGTH_SHORT).show();
				} else {
					// The modify branch notifies the listener whatever modify does, while the add
					// branch notifies only when savePath returns true.
					if (mType == TYPE_MODIFY) {
						DownloadPathManager.PathData pathData = new DownloadPathManager.PathData();
						pathData.name = name;
						pathData.path = targetPath;
						DownloadPathManager.modify(mContext, mPathData, pathData);
						mSaveListener.onSave(name, targetPath);
					} else {
						boolean hasSave = DownloadPathManager.savePath(mContext, name, targetPath);
						if (hasSave) {
							mSaveListener.onSave(name, targetPath);
						}
					}
				}
			}
		});
	}

	private void initView() {
		mPathBar = (PathBar) mContentView.findViewById(R.id.path_bar);
		mPathBar.setTextStyle(R.style.myTextApprearence_small);
		mPathBar.setOnClickListener(new PathBar.OnClickListener() {
			@Override
			public void onClick(String path) {
				asyncLoadList(TFileFactory.newFile(mContext, path), false);
			}
		});
		initAdapter();
		// The starting folder is the edited entry's path, otherwise external storage, otherwise
		// "/" when that lookup returns an empty string.
		if (mPathData != null) {
			adapter.setPath(TFileFactory.newFile(mContext, mPathData.path));
		} else {
			String extPath = FileUtils.getExternalStorageDirectory();
			if (Utils.strEmpty(extPath)) {
				extPath = "/";
			}
			adapter.setPath(TFileFactory.newFile(mContext, extPath));
		}
		final ListView listView = (ListView) mContentView.findViewById(R.id.listview_files);
		listView.setAdapter(adapter.getAdapter());
		// asyncLoadList sets the same path again, then loads the listing and updates the path bar
		// to match.
		asyncLoadList(adapter.getCurrentPath(), false);

		BottomBarBtn saveBtn = (BottomBarBtn) mContentView.findViewById(R.id.id_paste_button);
		saveBtn.setText(R.string.save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSave();
			}
		});

		View cancleBtn = mContentView.findViewById(R.id.id_cancle_button);
		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View createDirBtn = mContentView.findViewById(R.id.id_create_folder_button);
		createDirBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before the asynchronous check, so the folder dialog targets the folder
				// shown when the button was pressed.
				final TFile curRootFile = adapter.getCurrentPath();
				SingleAsync<Boolean> async = new SingleAsync<Boolean>();
				async.run(getActivity(), new SingleAsync.OnRunTask<Boolean>() {
					@Override
					public Boolean onRun() {
						// The write check runs as the task's onRun step, and its result arrives in
						// onFinish, which then either opens the dialog or shows the permission
						// toast.
						return curRootFile.canWrite();
					}

					@Override
					public void onFinish(Boolean result) {
						if (result) {
							ViewHub.showCreateFolderDialog(getActivity(), curRootFile.getPath(), new OnFileCreateListener() {
								@Override
								public void onExist(String path) {
									// If the name already exists, the existing entry is
									// highlighted and scrolled into view instead of being created.
									adapter.clearHighLightItem();
									adapter.addHighLightItem(path);
									adapter.notifyDataSetChanged();
									adapter.jumpToItem(path, listView);
								}

								@Override
								public void onCreated(String path) {
									// The directory cache is cleared and notifyPathChange(true)
									// bypasses the cache, so the new folder appears in the
									// reloaded list.
									CacheManager.getInstance().getDirectorCache().clear();
									adapter.clearHighLightItem();
									adapter.addNewFileItem(path);
									adapter.notifyPathChange(true);
								}
							});
						} else {
							Toast.makeText(mContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		View btCommon = mContentView.findViewById(R.id.bt_common);
		btCommon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCommonDirPopupFragment pop = new TCommonDirPopupFragment();
				pop.setPopOnClickListener(new TCommonDirPopupFragment.OnPopClickListener() {
					@Override
					public void onClick(String path) {
						// Dropbox paths need a live session; when checkSession returns null, the
						// navigation is abandoned.
						if (path.startsWith("dropbox://")) {
							//判断是否需要重新登陆
							if (DropboxManager.getInstance().checkSession(getActivity(), true) == null) {
								return;
							}
						}
						asyncLoadList(TFileFactory.newFile(mContext, path), false);
					}
				});
				pop.show(getActivity(), true);
				TInfoc.onEvent("directory_open_common");
			}
		});
	}

	private void initAdapter() {
		adapter = new FileExploreListAdapter(mContext, new IFileExploreListAdapter.Listener() {
			@Override
			public void onItemClick(BaseFile path) {
				// Only directories are opened; tapping a file does nothing here.
				if (path.getFile(mContext).isDirectory()) {
					urlHistory.push(adapter.getCurrentPath().getPath());
					adapter.setPath(path.getFile(mContext));
					asyncLoadList(adapter.getCurrentPath(), false);
				}
			}

			@Override
			public boolean canHandleEvent() {
				return !isPause;
			}
		}, null);
		// Checkboxes are hidden because the picker saves the current folder, not selected items.
		adapter.setShowCheckBox(false);
	}

	private void asyncLoadList(TFile path, boolean noUseCache) {
		// Highlights are cleared, the adapter is moved to the folder and reloaded (noUseCache true
		// skips the cache), and the path bar is updated to the same path.
		adapter.clearHighLightItem();
		adapter.setPath(path);
		adapter.notifyPathChange(noUseCache);
		mPathBar.setPath(path.getPath());
	}

	public void setPath(DownloadPathManager.PathData pathData) {
		mPathData = pathData;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public interface OnSaveListener {
		void onSave(String name, String targetPath);
	}
}
