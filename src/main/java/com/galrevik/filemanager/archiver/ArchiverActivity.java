/*
 * Shows the contents of an archive, taken from the path in the launching intent's data URI, as a
 * browsable list, and lets the user extract entries or open a single file. The archive is loaded
 * off the UI thread, and then showDirectory fills ArchiverDataRender with a ".." row followed by
 * the folders and files of one directory. A stack of previously shown directories drives back
 * navigation, and a checked row switches the screen into an action-mode selection. Extraction,
 * both to a chosen folder and to a temporary cache folder for opening, goes through
 * ProgressUnarchiver, whose completion callback reports the result and resets the state.
 */
package com.galrevik.filemanager.archiver;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.archiver.BaseArchiver.ArchiveFileTreeNode;
import com.galrevik.filemanager.archiver.BaseArchiver.ArchivedFile;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.ChoosePathDialog;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class ArchiverActivity extends BaseActivity {

	/**
	 * Name of the subfolder, under the external or internal cache directory, that single files are
	 * extracted into before they are opened.
	 */
	private static final String TEMP_UNARCHIVE_PATH = "unarchive_temp";
	
	private BaseArchiver mArchiver = null;
	private ArchiverDataRender mDataRender = null;
	private ArchivedFile mCurrentArchivedFile = null; // current archived file object
	private String mArchiveFilePath = null;
	private ActionMode mActionMode = null;
	/**
	 * Directories shown before the current one, pushed when a folder row is opened and popped by
	 * onBackPressed.
	 */
	private Stack<ArchivedFile> mViewStack = new Stack<ArchivedFile>();
	/**
	 * True while at least one row is checked and the action mode is showing, so a row click
	 * toggles its check instead of opening it.
	 */
	private boolean mSelectMode = false;
	/**
	 * Guards openArchivedFile so a second tap cannot start another extraction before the
	 * completion callback clears it.
	 */
	private boolean mOpening = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archiver);
		mDataRender = new ArchiverDataRender(getBaseContext(), new ListViewOnClickListener());
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ListView listView = (ListView) this.findViewById(R.id.archiver_listview);
		listView.setAdapter(mDataRender.getAdapter());
		initButtons();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		}
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// At the archive root the stack is empty and Back leaves the screen, otherwise the
		// previous directory is restored.
		if (mViewStack.empty()) {
			finish();
		} else {
			ArchivedFile prevFile = mViewStack.pop();
			mCurrentArchivedFile = prevFile;
			showDirectory(prevFile.mPath);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loads only when there is no archiver yet or nothing is listed, so returning to the
		// screen does not reread an archive that is already shown.
		if (mArchiver == null || mDataRender.getAdapter().isEmpty()) {
			loadArchiveFile();
		}
	}

	private void initButtons() {
		findViewById(R.id.archiver_unarchive_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChoosePathDialog cpd = new ChoosePathDialog(ArchiverActivity.this, true);
				// Offers the archive's file name without its suffix as the name of the folder to
				// create for the extracted files.
				cpd.setDefaultCreateName(CommonStaticMethods.getFileNameWithoutSuffix(mArchiveFilePath));
				cpd.setOnResultListener(new ChoosePathDialog.OnResultListener() {
					
					@Override
					public void result(String strPath) {
						// A null path means the dialog produced no destination, so nothing is
						// extracted.
						if (strPath == null) {
							return;
						}
						ArchiverActivity.this.unarchive(strPath);
					}
				});
				File file = new File(mArchiveFilePath);
				cpd.setStartPath(file.getParentFile().getPath());
				cpd.show();
			}
		});
	}
	
	/**
	 * Returns false without touching the list when the archiver cannot list strPath, which lets
	 * the click handler skip pushing onto the view stack. A null path lists the archive root.
	 */
	private boolean showDirectory(String strPath) {
		List<ArchivedFile> fileList = mArchiver.listFiles(strPath);
		if (fileList == null) {
			return false;
		}
		List<ArchivedFile> sortedFileList = new ArrayList<BaseArchiver.ArchivedFile>();
		// Single-pass loop used as a breakable block: each break skips the ".." row, for the root
		// (null path), for an unknown node or for a missing parent.
		do {
			if (strPath == null) {
				break;
			}
			ArchiveFileTreeNode node = mArchiver.findNode(strPath);
			if (node == null) {
				break;
			}
			ArchivedFile parent = mArchiver.getParent(strPath);
			if (parent == null) {
				break;
			}
			try {
				// The parent is cloned so that renaming it to ".." changes only the row and not
				// the archiver's own entry.
				parent = (ArchivedFile) parent.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				break;
			}
			parent.mName = "..";
			sortedFileList.add(parent);
		} while (false);
		
		List<ArchivedFile> files = new ArrayList<BaseArchiver.ArchivedFile>();
		List<ArchivedFile> dirs = new ArrayList<BaseArchiver.ArchivedFile>();
		for (ArchivedFile af : fileList) {
			if (af.mIsDirectory) {
				dirs.add(af);
			} else {
				files.add(af);
			}
		}
		// Directories come first, then files, and each group is sorted by a case-sensitive name
		// comparison, so "B" lands before "a".
		Collections.sort(dirs, new ArchivedFileComparator());
		Collections.sort(files, new ArchivedFileComparator());
		sortedFileList.addAll(dirs);
		sortedFileList.addAll(files);
		mDataRender.updateList(sortedFileList);
		return true;
	}
	
	private void loadArchiveFile() {
		// The unarchive button stays disabled until the archive has loaded, because its handler
		// needs mArchiveFilePath and mArchiver.
		this.findViewById(R.id.archiver_unarchive_button).setEnabled(false);
		Intent intent = this.getIntent();
		if (intent == null) {
			finish();
			return;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			finish();
			return;
		}
		
		final String strFilePath = uri.getPath();
		if (strFilePath == null) {
			finish();
			return;
		}
		
		this.findViewById(R.id.archiver_progress).setVisibility(View.VISIBLE);
		new AsyncTask<String, Void, Boolean>() { // Load achiver
			@Override
			protected Boolean doInBackground(String... filePaths) {
				boolean ret = true;
				String strFilePath = filePaths[0];
				mArchiveFilePath = strFilePath;
				if (mArchiver == null) {
					mArchiver = SimpleArchiver.loadArchiver(strFilePath);
					if (mArchiver == null) {
						ret = false;
					}
				}
				return ret;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// The result is dropped when canHandleEvent returns false.
				if (!canHandleEvent()) {
					return;
				}
				if (!result) {
					Utils.showToast(getBaseContext(), R.string.archiver_bad_archived_file);
					finish();
					return;
				}
				mCurrentArchivedFile = mArchiver.getRoot();
				findViewById(R.id.archiver_progress).setVisibility(View.GONE);
				// Starts from the archive root, which is also stored as the current directory for
				// a whole-directory unarchive.
				showDirectory(null);
				findViewById(R.id.archiver_unarchive_button).setEnabled(true);
				super.onPostExecute(result);
			}
		}.execute(strFilePath);
	}

	private void unarchive(String strDstPath) {
		List<ArchivedFile> checkedFileList = mDataRender.getCheckedArchivedFile();
		// With nothing checked, the whole directory being shown is extracted.
		if (checkedFileList.isEmpty()) {
			checkedFileList.add(mCurrentArchivedFile);
		}
		ProgressUnarchiver pu = new ProgressUnarchiver(this);
		pu.setOnUnarchiveCompletedListener(new ProgressUnarchiver.OnUnarchiveCompletedListener() {
			@Override
			public void onUnarchiveCompleted(int nResult) {
				int nToastId = 0;
				if (ProgressUnarchiver.RESULT_SUCCEED == nResult) {
					nToastId = R.string.unarchive_completed;
				} else if (ProgressUnarchiver.RESULT_UNARCHIVER_ERROR == nResult) {
					nToastId = R.string.unarchive_failed;
				} else if (ProgressUnarchiver.RESULT_USER_CANCELED == nResult) {
					nToastId = R.string.unarchvie_canceled;
				} else {
					nToastId = R.string.unarchive_failed;
				}
				// The broadcast is sent whatever the result, since a failed or canceled run may
				// still have written files.
				TBroadcastSender.fileChanged(getBaseContext());
				Utils.showToast(getBaseContext(), nToastId);
				exitSelectionMode();
			}
		});
		pu.unarchive(mArchiver, checkedFileList, strDstPath);
	}
	
	private synchronized void openArchivedFile(ArchivedFile archivedFile) {
		if (archivedFile == null) {
			return;
		}
		if (mOpening) {
			return;
		}
		mOpening = true;
		List<ArchivedFile> fileList = new ArrayList<ArchivedFile>();
		fileList.add(archivedFile);
		String strExtractPath;
		
		File fExternalCache = Utils.getExternalCacheDir(getBaseContext());
		// The external cache is preferred when it exists, and the internal cache directory is used
		// otherwise.
		if ((fExternalCache != null) && fExternalCache.exists()) {
			strExtractPath = fExternalCache.getPath() + File.separator + TEMP_UNARCHIVE_PATH;
		} else {
			strExtractPath = getCacheDir() + File.separator + TEMP_UNARCHIVE_PATH;
		}

		File fExtractPath = new File(strExtractPath);
		if (!fExtractPath.exists()) {
			fExtractPath.mkdir();
		}
		// The entry's stored path is appended to the temp folder, so the entry lands at the same
		// relative location it had inside the archive.
		final String strExtractedFilePath = strExtractPath + File.separator + archivedFile.mPath;
		// An entry whose path resolves outside the temp folder is refused, for example "../x",
		// which becomes "<cache>/x" and does not start with "<cache>/unarchive_temp/".
		if (!isInsideDirectory(fExtractPath, new File(strExtractedFilePath))) {
			Utils.showToast(getBaseContext(), R.string.unarchive_failed);
			mOpening = false;
			return;
		}
		ProgressUnarchiver unarchiver = new ProgressUnarchiver(this);
		unarchiver.setOnUnarchiveCompletedListener(new ProgressUnarchiver.OnUnarchiveCompletedListener() {
						
			@Override
			public void onUnarchiveCompleted(int nResult) {
				TFile targetFile = TFileFactory.newFile(getBaseContext(), strExtractedFilePath);
				switch (nResult) {
				case ProgressUnarchiver.RESULT_SUCCEED:
					BaseFile baseFile = new BaseFile(targetFile);
					IntentBuilder.openFile(ArchiverActivity.this, baseFile);
					// The extracted copy is kept while the viewer app opens it and is marked for
					// deletion later. Canceled or failed runs delete it at once.
					targetFile.deleteOnExit();
					break;
				case ProgressUnarchiver.RESULT_USER_CANCELED:
					Utils.showToast(getBaseContext(), R.string.unarchvie_canceled);
					targetFile.delete();
					break;
				default:
					Utils.showToast(getBaseContext(), R.string.unarchive_failed);
					targetFile.delete();
					break;
				}
				mOpening = false;
			}
		});
		unarchiver.unarchive(mArchiver, fileList, strExtractPath);
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as "unarchive_temp2" from matching, and
			// canonical paths resolve ".." and symbolic links before the comparison.
			String strBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}

	private void setActionBarSelectedNum(int nSelected) {
		if (nSelected > 0) {
			// The action mode is started only on the first checked row, and later changes just
			// update its title with the count.
			if (!mSelectMode) {
				ActionModeCallback callback = new ActionModeCallback();
				mActionMode = startSupportActionMode(callback);
			} 
			mSelectMode = true;
			String strTitle = String.format(getString(R.string.actionbar_selected_num), nSelected);
			mActionMode.setTitle(strTitle);
		} else {
			exitSelectionMode();
		}
	}
	
	private void exitSelectionMode() {
		// Finishing the action mode leads to onDestroyActionMode, which clears the checks. Without
		// an action mode, the checks are cleared here directly.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		} else {
			mDataRender.setAllSelected(false);
			mSelectMode = false;
		}
	}
	
	private class ListViewOnClickListener implements ArchiverDataRender.IItemOnClickListener {

		@Override
		public void onItemClicked(int nPosition) {
			ArchivedFile file = mDataRender.getArchivedFile(nPosition);
			if (file != null) {
				// Outside selection mode, the view stack is pushed only after showDirectory
				// succeeds, so a folder that cannot be listed leaves the navigation unchanged.
				if (file.mIsDirectory && !mSelectMode) {
					String strPath = file.mPath;
					if (strPath != null && showDirectory(strPath)){
						mViewStack.push(mCurrentArchivedFile);
						mCurrentArchivedFile = file;
					}
				} else if (mSelectMode) {
					onCheckBoxClicked(nPosition);
				} else if (!file.mIsDirectory) {
					openArchivedFile(file);
				}
			}
		}

		@Override
		public boolean onItemLongClicked(int nPosition) {
			boolean ret = false;
			// A long press starts a selection by checking the row, and once selection mode is on
			// it is not consumed.
			if (!mSelectMode) {
				ret = true;
				onCheckBoxClicked(nPosition);
			}
			return ret;
		}

		@Override
		public void onCheckBoxClicked(int nPosition) {
			mDataRender.checkChanged(nPosition);
			int nSelected = mDataRender.getCheckedCount();
			setActionBarSelectedNum(nSelected);
		}
	}

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is never changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Any action item simply ends the selection.
			exitSelectionMode();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mDataRender.setAllSelected(false);
			mSelectMode = false;
		}
		
	}
	
	private static class ArchivedFileComparator implements Comparator<ArchivedFile> {
		@Override
		public int compare(ArchivedFile left, ArchivedFile right) {
			return left.mName.compareTo(right.mName);
		}
	}
}
