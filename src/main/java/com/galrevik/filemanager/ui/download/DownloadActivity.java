/*
 * Shows the downloaded files as a selectable list, loads them off the main thread, and drives a
 * bottom toolbar and a selection action mode from the current selection. asyncLoadData builds one
 * MyDownloadListViewItem per file returned by DownloadRender and hands that list to the adapter. A
 * tap either opens a file or, once anything is selected, toggles that row's selection. Every
 * selection change funnels into updateBarState, which keeps the action-mode title, its select-all
 * state, the bottom-bar counts and the action-bar title in step. File operations run from the
 * bottom bar report back through mOnBottomBarListener, which clears the selection and then reloads
 * the list or removes rows.
 */
package com.galrevik.filemanager.ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.download.DownloadRender;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.listviewitem.DownloadListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity {
    protected static final String TAG = DownloadActivity.class.getSimpleName();

    /**
     * Thumbnail loader shared by every list item: created once in onCreate, told to exit tasks
     * early and flushed in onPause, resumed in onResume, and its cache closed in onDestroy.
     */
    private ImageResizer mImageResizer;
    private Context mContext;
    private TListView mListView;
    /**
     * Read from the launching intent's "folders_id" extra on each load (0 when absent) and passed
     * to each item as an int.
     */
    private long mFoldersId;
    private List<BaseFile> mFileList;
    private ListViewCustomAdapter mAdapter;
    private List<ListViewCustomItem> mListData;
    /**
     * Set after copy, move, rename and delete, and overwritten by onActivityResult with the
     * settings screen's "is_refresh" extra for request code 3.
     */
    private boolean mIsRefresh = false;
    private String mTitle;
    private DocumentBottomBar mBarLayout;
    /**
     * Non-null only while the selection action mode is shown; cleared in the callback's onDone so
     * the next selection starts a new mode.
     */
    private ActionMode mMode;
    private TSelectActionModeCallback mModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_download);
        // Runs before initView, so mAdapter is still null here and the title is shown without a
        // count.
        updateActionBar(0);
        initView();

		// mContext is this activity, so the cast to FragmentActivity succeeds only because
		// BaseActivity derives from it.
		if (mImageResizer == null) {
            mImageResizer = ImageLoaderFactory.getInstance().getPictureThumbsLoader((FragmentActivity) mContext, ImageLoaderFactory.PICTURE_THUMBS, 0);
            Log.v(TAG, "mImageResizer init");
        }
    }

    private void initView() {
		mAdapter = new ListViewCustomAdapter();
		mListView = (TListView) findViewById(R.id.listview_audio_detail);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DownloadListViewItem item = (DownloadListViewItem) parent.getItemAtPosition(position);
				item.onClick(view);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadListViewItem item = (DownloadListViewItem) parent.getItemAtPosition(position);
				boolean checked = !item.isSelected();
				item.setChecked((ImageView) view.findViewById(R.id.cb_music), checked);
				item.onCheckBoxClick(checked, item.getData());
				return true;
			}
    });
        mBarLayout = (DocumentBottomBar) findViewById(R.id.bottom_tool_bar);
        // The bar reads the selection through mOnBottomBarListener and runs its operations with
        // the FileOperator.
        mBarLayout.setParams(mOnBottomBarListener, new FileOperator(this) , CopyPathHelper.FileType.DOWNLOAD);
    }

    @Override
    public void onDestroy() {
        mImageResizer.closeCache();
        super.onDestroy();
    }

    /**
     * Unwraps the adapter's selected rows into their BaseFile objects, in the order
     * getSelectedItems returns them; the list is empty when nothing is selected.
     */
    private ArrayList<BaseFile> getSelectedFiles() {
        List<ListViewCustomItem> items = mAdapter.getSelectedItems();
        ArrayList<BaseFile> files = new ArrayList<BaseFile>();
        for (ListViewCustomItem item : items) {
            DownloadListViewItem tempItem = (DownloadListViewItem) item;
            BaseFile temp = tempItem.getDoc();
            files.add(temp);
        }
        return files;
    }

    /**
     * Animates out the first row whose path equals the deleted file's path. The adapter entry is
     * removed only when the animation ends, so the counts computed right after the loop still
     * include that row; they are recomputed inside the animation callback.
     */
    private void deleteListViewItem(final TFile file) {
        List<ListViewCustomItem> items = mAdapter.getData();
        for (final ListViewCustomItem item : items) {
            DownloadListViewItem tempItem = (DownloadListViewItem) item;
            BaseFile temp = tempItem.getDoc();
            if (temp.getPath().equals(file.getPath())) {
                mListView.removeItemPos(mAdapter.getPos(item), new OnAnimatorEndListener() {
                        @Override
                        public void onAnimatorEnd() {
                            mAdapter.remove(item);
                            mAdapter.notifyDataSetChanged();
                            int selectNum = mAdapter.getSelectedItems().size();
                            updateBarState(selectNum, mAdapter.getCount());
                        }
                    });
                break;
            }
        }

        int selectNum = mAdapter.getSelectedItems().size();
        updateBarState(selectNum, mAdapter.getCount());
    }

    DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

        @Override
        public List<BaseFile> getSelectedFile() {
            return getSelectedFiles();
        }

        @Override
        public void onSelectAll() { //UI只调这个接口，当是全选时传true，全不选传false
			// Acts as a toggle: if every row is already selected it clears the selection,
			// otherwise it selects all. For example, 3 of 5 selected selects all five, while 5 of
			// 5 clears them.
			int selectedNum = mAdapter.getSelectedItems().size();
			int totalNum = mAdapter.getCount();
            DownloadActivity.this.onSelectAll(selectedNum != totalNum);
        }

        @Override
        public void onCopyFinish(int number) {
            // Only a non-zero count clears the selection and reloads, so a copy that produced
            // nothing keeps the user's selection.
            if (number > 0) {
                DownloadActivity.this.onSelectAll(false);
                mIsRefresh = true;
                asyncLoadData(false);
            }
    }

        @Override
        public void onDeleteFile(TFile file, boolean isSuc) {
            // Called once per file; a failed delete leaves its row in place.
            if (isSuc) {
                deleteListViewItem(file);
            }
        }

        @Override
        public void onDeleteFinish(int number) {
            // Rows were already removed one by one through onDeleteFile, so unlike copy and move
            // no reload is started here.
            if (number > 0) {
                DownloadActivity.this.onSelectAll(false);
                mIsRefresh = true;
            }
        }

        @Override
        public void onMoveFinish(int number) {
            if (number > 0) {
                DownloadActivity.this.onSelectAll(false);
                mIsRefresh = true;
                asyncLoadData(false);
            }
        }

        @Override
        public void onRenameFinish(String path) {
            // Rename clears and reloads with no count check.
            DownloadActivity.this.onSelectAll(false);
            mIsRefresh = true;
            asyncLoadData(false);
        }

        @Override
        public void onCompressFinish(String pathString) {
            // Compression only clears the selection; the list is not reloaded here.
            DownloadActivity.this.onSelectAll(false);
        }
    };

    /**
     * Sets every row's selected flag to isAll and redraws, then recounts the selection from the
     * adapter before updating the bars.
     */
    private void onSelectAll(boolean isAll) {
            int len = mAdapter.getCount();
        for (int i = 0; i < len; i++) {
            DownloadListViewItem item = (DownloadListViewItem) mAdapter.getItem(i);
			item.setSelected(isAll);
        }
		mAdapter.notifyDataSetChanged();
		int selectedNum = mAdapter.getSelectedItems().size();
        updateBarState(selectedNum, len);
    }

    /**
     * A count of 0 ends the action mode, select-all shows as on only when every row is selected,
     * and the action-bar title shows the total. With 0 rows and 0 selected, selectNum equals
     * totalNum, so select-all is reported as on.
     */
    private void updateBarState(int selectNum, int totalNum) {
        setTopBarSelectedNum(selectNum);
        updateSelectAllState(selectNum == totalNum);
        mBarLayout.setSelectNum(selectNum, totalNum);
        updateActionBar(totalNum);
    }

    /**
     * Once the adapter exists, the title is the download label followed by the row count in
     * parentheses, for example "(12)" for twelve rows.
     */
    private void updateActionBar(int totalNum) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.home_button_download);
        mTitle = mContext.getResources().getString(R.string.home_item_download);
        if (mAdapter != null) {
            actionBar.setTitle(mTitle + " (" + totalNum + ")");
        } else {
            actionBar.setTitle(mTitle);
        }
    }
    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }
    @Override
    protected void asyncLoadData(boolean isUseCache) {
        // The folder id is re-read on every load, including reloads after copy, move or rename.
        mFoldersId = getIntent().getLongExtra("folders_id", 0);

		// Cancellation is checked before rendering and again before each item, so a cancelled load
		// stops early and returns null.
		new TAsyncTask<Object, Void, Object> () {
            @Override
            protected Object doInBackground(Object... params) {
                if (isCancelled()) {
                    return null;
                } else {
                    DownloadRender render = new DownloadRender(mContext);
                    mFileList = render.getDownloadFiles(-1, -1);

					mListData = new ArrayList<ListViewCustomItem>();
					if (mFileList != null && mFileList.size() > 0) {
						for (int i = 0; i < mFileList.size(); i++) {
							if (isCancelled()) {
								return null;
							}
							// Each item gets the shared thumbnail loader and the folder id
							// truncated to int; using the inner subclass routes clicks and
							// checkbox changes to this activity's bar state.
							MyDownloadListViewItem listViewItem = new MyDownloadListViewItem(DownloadActivity.this, mFileList.get(i), (int) mFoldersId);
							listViewItem.setImageResizer(mImageResizer);
                            mListData.add(listViewItem);
                        }
                        return mListData;
                    } else {
                        // With no files, an empty list is returned, so the adapter is set to an
                        // empty list.
                        return mListData;
                    }
                }
            }
            @Override
            protected void onPreExecute() {
                showDaisyBar(true);
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The results are read from mListData, not from result. The UI is only
                // touched when canHandleEvent() allows it.
                if (canHandleEvent()) {
                    if (mListData == null) {
                        mAdapter.clear();
                    } else {
                        mAdapter.setData(mListData);
                    }
                    showDaisyBar(false);
                    mAdapter.notifyDataSetChanged();
                    updateActionBar(mAdapter.getCount());
                    ViewHub.setEmptyView(getBaseContext(), mListView, R.string.empty_tip_download);
                }
            }
        }.execute();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with setExitTasksEarly(false) in onResume; the cache is also flushed on every
        // pause.
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Hides the progress bar so that a load still running when the activity stops does not
        // leave it shown.
        showDaisyBar(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 is the download-path settings screen started from the menu, whose "is_refresh"
        // extra marks the data changed. Request 1 reports "file_changed" and also clears the
        // selection. Any other request, or a null data intent, goes to the base class.
        if (requestCode == 3 && data != null) {
            mIsRefresh = data.getBooleanExtra("is_refresh", false);
            if (mIsRefresh) {
                Log.v(TAG, "onActivityResult");
                setDataChanged(true);
            }
        }else if (requestCode == 1 && data != null) {
            boolean isFileChanged = data.getBooleanExtra("file_changed", false);
            if (isFileChanged) {
                onSelectAll(false);
                setDataChanged(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageResizer.setExitTasksEarly(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ViewHub.addOverflowItems(menu, R.string.refresh, R.string.home_item_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Overflow items are matched by their title text, comparing against the same string
        // resources passed to addOverflowItems.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getTitle().equals(getResources().getString(R.string.home_item_setting))) {
            Intent intent = new Intent(this ,DownloadPathSetActivity.class);
            startActivityForResult(intent, 3);
        } else if (item.getTitle().equals(getResources().getString(R.string.refresh))) {
            // A manual refresh reloads without the cache and records a "download_manul_refresh"
            // event through TInfoc.
            asyncLoadData(false);
            TInfoc.onEvent("download_manul_refresh");
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Ends the action mode when nothing is selected. Otherwise it starts a mode on the first
     * selection and writes the count into its title using actionbar_selected_num.
     */
    private void setTopBarSelectedNum(int count) {
        if (count == 0) {
            if (mMode != null) {
                mMode.finish();
            }
        } else {
            if (mMode == null) {
                mModeCallback = new TSelectActionModeCallback(
                getBaseContext(), getMenuInflater()
                ) {

                // Select-all from the action mode updates the rows first, then lets the base
                // callback update its own state.
                @Override
                protected void onSelectAll(boolean isAll) {
						DownloadActivity.this.onSelectAll(isAll);
                    super.onSelectAll(isAll);
                }

                @Override
                protected void onDone() {
                    // Clearing mMode and the callback lets the next selection start a fresh action
                    // mode.
                    mMode = null;
                    mModeCallback = null;
						if (mAdapter.getSelectedNum() > 0) {
							DownloadActivity.this.onSelectAll(false);
                    }
                    super.onDone();
                }
            };
            mMode = startSupportActionMode(mModeCallback);
        }
         String title = String.format(getString(R.string.actionbar_selected_num), count);
            mMode.setTitle(title);
    }
    }
    /**
     * Has effect only while an action-mode callback exists.
     */
    private void updateSelectAllState(boolean isSelectAll) {
        if (mModeCallback != null) {
            mModeCallback.setSelectAll(isSelectAll);
        }
    }

    /**
     * Row type used by this activity: it routes checkbox changes into updateBarState and, on a
     * tap, chooses between toggling selection and opening the file.
     */
    class MyDownloadListViewItem extends DownloadListViewItem {

        public MyDownloadListViewItem(Context mContext, BaseFile doc, int playListId) {
            super(mContext, doc, playListId);
        }

        @Override
        public void onCheckBoxClick(boolean isChecked, BaseFile doc) {
			int selectedNum = mAdapter.getSelectedItems().size();
			updateBarState(selectedNum, mAdapter.getCount());
        }
        @Override
        public void onClick(View v) {
            // Any existing selection puts taps into check mode, where a tap flips this row's
            // mChecked instead of opening the file. For example, with two rows selected, tapping a
            // third makes three, and tapping one of the selected rows drops the count to one.
            boolean isCheckMode = mAdapter.getSelectedItems().size() != 0;
            if (isCheckMode) {
            	mChecked = !mChecked;
                setChecked((ImageView) v.findViewById(R.id.cb_music), mChecked);
				onCheckBoxClick(mChecked, mData);
			} else {
                IntentBuilder.openFile(DownloadActivity.this, mData);
            }
            // The base onClick runs in both modes, after the toggle or the open.
            super.onClick(v);
        }
    }
}
