/*
 * Shows the documents of one document group as a list, loaded off the main thread from
 * DocumentFolders using the group id in the launching intent, and lets the user select, sort, open
 * and act on them. Selection state lives in the adapter's items, and selection changes are pushed
 * through updateBarState, which keeps the contextual action mode, the DocumentBottomBar and the
 * title count in step. The bottom bar runs file operations through FileOperator and reports back
 * through mOnBottomBarListener, which reloads or removes rows and sets mIsRefresh. When the user
 * leaves by back or home, mIsRefresh is returned to the caller as the file_changed result extra.
 */
package com.galrevik.filemanager.ui.docs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.doc.DocumentFolders;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.entities.listviewitem.DocsDetailListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.FileSortDialogFragment;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.DocumentBottomBar;
import com.galrevik.filemanager.ui.customview.OnAnimatorEndListener;
import com.galrevik.filemanager.ui.customview.TListView;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortMethod;
import com.galrevik.filemanager.utils.SortType;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one document group; the group id, its display name and the filter and operable
 * switches all come from the launching intent.
 */
public class DocsDetailActivity extends BaseActivity {
    protected static final String TAG = DocsDetailActivity.class.getSimpleName();
    public Handler mHandler = new Handler();
    private TListView mListView;
    private ListViewCustomAdapter mAdapter;
    private Context mContext;
    private DocumentBottomBar mBarLayout;
    private long mFoldersId;
    private String mTitle;
    private ActionMode mMode;
    private TSelectActionModeCallback mModeCallback;
    /**
     * Set whenever files may have changed here or in a child screen, and reported to the caller by
     * setRefreshFlag so it can reload.
     */
    private boolean mIsRefresh = false;
    /**
     * When true, files matched by HideFileManager are skipped while loading.
     */
    private boolean mIsFilterHideFile = true;
    /**
     * When false, the screen is read-only: no long-click selection, no hide-list menu item, and
     * the flag is passed into each list item.
     */
    private boolean mOperable = true;

    /**
     * Callbacks from the bottom bar; the completion handlers check canHandleEvent() before
     * touching the list or adapter.
     */
    DocumentBottomBar.OnOperatorListener mOnBottomBarListener = new DocumentBottomBar.OnOperatorListener() {

        @Override
        public List<BaseFile> getSelectedFile() {
            return getSelectedFiles();
        }

        @Override
        public void onSelectAll() {
            // Toggles between all and none: with 3 of 5 selected it selects all 5, and with 5 of 5
            // selected it clears the selection.
            int selectedNum = mAdapter.getSelectedItems().size();
            int total = mAdapter.getCount();
            DocsDetailActivity.this.onSelectAll(selectedNum != total);
        }

        @Override
        public void onCopyFinish(int copyedNum) {
            if (!canHandleEvent())
                return;
            // Copy and move change the folder contents, so the list is reloaded from
            // DocumentFolders instead of being patched.
            if (copyedNum > 0) {
                mIsRefresh = true;
                asyncLoadData(false);
            }
        }

        @Override
        public void onDeleteFile(TFile deletedFile, boolean success) {
            if (!canHandleEvent())
                return;
            // Only successful deletions remove a row; each file is reported separately, so rows
            // disappear one by one.
            if (success)
                deleteListViewItem(deletedFile);
        }

        @Override
        public void onDeleteFinish(int deletedNum) {
            if (!canHandleEvent())
                return;
            // Rows were already removed per file in onDeleteFile, so this step clears the leftover
            // selection and marks the caller for refresh without reloading.
            if (deletedNum > 0) {
                DocsDetailActivity.this.onSelectAll(false);
                mIsRefresh = true;
            }
        }

        @Override
        public void onMoveFinish(int movedNum) {
            if (!canHandleEvent())
                return;
            if (movedNum > 0) {
                mIsRefresh = true;
                asyncLoadData(false);
            }
        }

        @Override
        public void onRenameFinish(String newPath) {
            mIsRefresh = true;
            asyncLoadData(false);
            // Besides reloading, broadcasts the change tagged with this activity's hash code.
            TBroadcastSender.docFileChanged(mContext, DocsDetailActivity.this.hashCode());
        }

        @Override
        public void onCompressFinish(String zipFilePath) {
            // Compressing creates a new archive but leaves the listed files unchanged, so the only
            // step is to end the selection.
            DocsDetailActivity.this.onSelectAll(false);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_doc_detail);
        // Runs before initView, while mAdapter is still null, so the first title is the group name
        // with no count.
        updateActionBar(0);
        initParam();
        initView();
    }

    private void initParam() {
        if (getIntent() != null) {
            // Both extras default to true when absent, so a plain launch filters hidden files and
            // allows editing.
            mIsFilterHideFile = getIntent().getBooleanExtra("filter_hiden", true);
            mOperable = getIntent().getBooleanExtra("doc_operable", true); // 默认都可以操作
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are matched by title text in onOptionsItemSelected, so leaving out the
        // hide-list item here is enough to disable that action.
        if (mOperable) {
            ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_sort_text,
                    R.string.menu_hide_list);
        } else {
            ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_sort_text);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Hides the progress bar so it is not left showing if a load is still running when the
        // screen stops.
        showDaisyBar(false);
        super.onStop();
    }

    private void initView() {
        mAdapter = new ListViewCustomAdapter();
        mListView = (TListView)findViewById(R.id.listview_doc);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row decides what a tap does; MyDocsDetailListViewItem either toggles
                // selection or opens the file.
                DocsDetailListViewItem docItem = (DocsDetailListViewItem)parent
                        .getItemAtPosition(position);
                docItem.onClick(view);
            }

        });

        if (mOperable) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Toggles this row's check mark and then reports the new state so the bars
                    // update; returning true consumes the event so a normal item click does not
                    // also fire.
                    MyDocsDetailListViewItem docItem = (MyDocsDetailListViewItem)parent
                            .getItemAtPosition(position);
                    boolean isChecked = !docItem.isSelected();
                    docItem.setChecked((ImageView)view.findViewById(R.id.cb_music), isChecked);
                    docItem.onCheckBoxClick(isChecked, docItem.getData());
                    return true;
                }
            });

        }

        mBarLayout = (DocumentBottomBar)findViewById(R.id.bottom_tool_bar);
        // Wires the bottom bar to the listener above and a FileOperator bound to this activity,
        // with the doc file type for path handling.
        mBarLayout.setParams(mOnBottomBarListener, new FileOperator(this),
                CopyPathHelper.FileType.DOC);
    }

    @Override
    public void onBackPressed() {
        // Must run before finish() so the caller receives the file_changed result.
        setRefreshFlag();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void setRefreshFlag() {
        Log.v(TAG, "onBackPressed mIsRefresh:" + mIsRefresh);

        Intent intent = new Intent();
        // Always RESULT_OK; the caller tells whether anything changed only from this boolean.
        intent.putExtra("file_changed", mIsRefresh);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 1 but no data falls through to the final else and goes to the
        // superclass.
        if (requestCode == 1 && data != null) {
            boolean isFileChanged = data.getBooleanExtra("file_changed", false);
            if (isFileChanged) {
                setDataChanged(true);
                mIsRefresh = true;
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setDataChanged(true);
                mIsRefresh = true;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Collects the files behind the adapter's selected rows, in the order the adapter returns
     * them.
     */
    private ArrayList<BaseFile> getSelectedFiles() {
        List<ListViewCustomItem> items = mAdapter.getSelectedItems();
        ArrayList<BaseFile> selectedUrls = new ArrayList<BaseFile>();
        for (ListViewCustomItem item : items) {
            DocsDetailListViewItem docItem = (DocsDetailListViewItem)item;
            BaseFile doc = docItem.getDoc();
            selectedUrls.add(doc);
        }
        return selectedUrls;
    }

    /**
     * Finds the first row whose path equals the deleted file's path and animates it out; the
     * adapter entry is only removed when the animation ends.
     */
    private void deleteListViewItem(TFile file) {
        List<ListViewCustomItem> items = mAdapter.getData();
        for (final ListViewCustomItem item : items) {
            DocsDetailListViewItem docItem = (DocsDetailListViewItem)item;
            BaseFile doc = docItem.getDoc();
            if (doc.getPath().equals(file.getPath())) {
                mListView.removeItemPos(mAdapter.getPos(item), new OnAnimatorEndListener() {

                    @Override
                    public void onAnimatorEnd() {
                        mAdapter.remove(item);
                        mAdapter.notifyDataSetChanged();
                        int selectedSize = mAdapter.getSelectedItems().size();
                        updateBarState(selectedSize, mAdapter.getCount());
                    }
                });
                // Paths are assumed unique in the list, so the search stops at the first match.
                break;
            }
        }
        // Runs right away, while the animated row is still in the adapter, so the counts are
        // refreshed again inside onAnimatorEnd once it is gone.
        int selectedSize = mAdapter.getSelectedItems().size();
        updateBarState(selectedSize, mAdapter.getCount());
    }

    /**
     * Sets every row to the same state, then recounts from the adapter so the bars reflect what is
     * actually selected.
     */
    private void onSelectAll(boolean isAllChecked) {
        int total = mAdapter.getCount();
        for (int i = 0; i < total; i++) {
            DocsDetailListViewItem item = (DocsDetailListViewItem)mAdapter.getItem(i);
            item.setSelected(isAllChecked);
        }
        mAdapter.notifyDataSetChanged();
        int selectedSize = mAdapter.getSelectedItems().size();
        updateBarState(selectedSize, total);
    }

    /**
     * Central refresh for selection UI: the action mode title, the select-all toggle (on only when
     * selected equals total), the bottom bar counts and the title count.
     */
    private void updateBarState(int selectedNum, int totalNum) {
        setTopBarSelectedNum(selectedNum);
        updateSelectAllState(selectedNum == totalNum);
        mBarLayout.setSelectNum(selectedNum, totalNum);
        updateActionBar(totalNum);
    }

    /**
     * The group name is read from the intent on every call; with a name of Work and 12 rows the
     * title becomes Work (12).
     */
    private void updateActionBar(int total) {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setIcon(R.drawable.home_button_doc);
        mTitle = getIntent().getStringExtra("group_name");
        if (mAdapter != null) {
            bar.setTitle(mTitle + " (" + total + ")");
        } else {
            bar.setTitle(mTitle);
        }
    }

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    /**
     * The isUseCache argument is ignored; every call queries DocumentFolders again.
     */
    @Override
    protected void asyncLoadData(boolean isUseCache) {
        // A missing group_id extra gives 0, which is passed straight to the query.
        mFoldersId = getIntent().getLongExtra("group_id", 0);
        // Clears the selection before the rows are replaced, which also ends any open action mode.
        onSelectAll(false);

        new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {

            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params) {
                List<ListViewCustomItem> docListData = null;
                if (!isCancelled()) {
                    DocumentFolders folders = new DocumentFolders(mContext);
                    List<FileInfo> docList = folders.queryDocumentFileData(mFoldersId);

                    // A null query result leaves docListData null, and onPostExecute then clears
                    // the adapter instead of showing old rows.
                    if (docList != null) {
                        HideFileManager hideMgr = new HideFileManager();
                        docListData = new ArrayList<ListViewCustomItem>();
                        for (FileInfo fileInfo : docList) {
                            if (mIsFilterHideFile
                                    && hideMgr.isHideFuzzyMatching(mContext, fileInfo.getPath(), 3))
                                continue;
                            MyDocsDetailListViewItem item = new MyDocsDetailListViewItem(
                                    DocsDetailActivity.this, fileInfo);
                            docListData.add(item);
                        }
                    }
                }
                return docListData;
            }

            @Override
            protected void onPreExecute() {
                showDaisyBar(true);
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                // The result is applied only if the activity can still handle events; otherwise it
                // is dropped.
                if (canHandleEvent()) {
                    if (result == null)
                        mAdapter.clear();
                    else
                        mAdapter.setData(result);
                    mAdapter.notifyDataSetChanged();
                    showDaisyBar(false);
                    // Updates only the title count; selection was already reset at the start of
                    // the load.
                    updateActionBar(mAdapter.getCount());
                }
            }

        }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            setRefreshFlag();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.refresh))) {
            asyncLoadData(false);
            TInfoc.onEvent("doc_manul_refresh");
        } else if (item.getTitle().equals(StringUtils.getStr(this, R.string.menu_sort_text))) {
            FileSortDialogFragment dialog = new FileSortDialogFragment();
            // The stored sort method is used as an index into SortType.values(), so it must stay
            // within that enum's range.
            SortType st = SortType.values()[SpConfig.getDocSortMethod(mContext)];
            boolean sortOrder = SpConfig.getDocSortOrder(mContext);
            SortMethod sortMethod = new SortMethod(st, sortOrder);
            dialog.setSortMethod(sortMethod);
            dialog.setListener(new FileSortDialogFragment.Listener() {
                @Override
                public void onDescClick(SortMethod m) {
                    sortFile(m);
                    // Descending is saved as true and ascending as false, matching what
                    // getDocSortOrder returns when the dialog is next opened.
                    SpConfig.setDocSortOrder(mContext, true);
                    SpConfig.setDocSortMethod(mContext, m.getSortType());
                }

                @Override
                public void onAscClick(SortMethod m) {
                    sortFile(m);
                    SpConfig.setDocSortOrder(mContext, false);
                    SpConfig.setDocSortMethod(mContext, m.getSortType());
                }
            });
            showDialogFragment(dialog);
        } else if (item.getTitle()
                .equals(StringUtils.getStr(getBaseContext(), R.string.menu_hide_list))) {
            Intent it = new Intent(this, TCommonHidenActivity.class);
            // 3为文档
            it.putExtra("type", 3);
            startActivityForResult(it, 5);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sorts the rows already loaded instead of querying again: it takes each row's FileInfo, sorts
     * that list with FileUtils, and builds new rows from the result.
     */
    private void sortFile(final SortMethod m) {
        new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {

            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params) {
                List<ListViewCustomItem> docItems = null;
                // Returns null when events cannot be handled or the adapter has no data, and
                // onPostExecute then leaves the list unchanged.
                if (canHandleEvent()) {
                    List<ListViewCustomItem> data = mAdapter.getData();
                    if (data != null) {
                        List<FileInfo> files = new ArrayList<FileInfo>();
                        for (ListViewCustomItem d : data) {
                            MyDocsDetailListViewItem doc = (MyDocsDetailListViewItem)d;
                            files.add(doc.getData());
                        }
                        FileUtils.sortFiles(mContext, files, m);
                        docItems = new ArrayList<>();
                        for (FileInfo f : files) {
                            docItems.add(new MyDocsDetailListViewItem(mContext, f));
                        }
                        return docItems;
                    }
                }
                return docItems;
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                if (canHandleEvent() && result != null) {
                    mAdapter.setData(result);
                    mAdapter.notifyDataSetChanged();
                    // The new items start unselected, so the bars drop the old selection too.
                    updateBarState(mAdapter.getSelectedItems().size(), mAdapter.getCount());
                }
            }

        }.execute();
    }

    /**
     * Zero selected ends the action mode; a positive count starts it if needed and sets its title
     * to the count.
     */
    private void setTopBarSelectedNum(int num) {
        if (num == 0) {
            if (mMode != null) {
                mMode.finish();
            }
        } else {
            if (mMode == null) {
                mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()) {

                    @Override
                    protected void onSelectAll(boolean selected) {
                        // Applies the choice to the rows first, then lets the base callback update
                        // its own state.
                        DocsDetailActivity.this.onSelectAll(selected);
                        super.onSelectAll(selected);
                    }

                    @Override
                    protected void onDone() {
                        // 先清空数据再关闭
                        if (mAdapter.getSelectedNum() > 0)
                            DocsDetailActivity.this.onSelectAll(false);
                        // Cleared here so the next selection starts a new action mode instead of
                        // reusing one that has finished.
                        mMode = null;
                        super.onDone();
                    }

                };
                mMode = startSupportActionMode(mModeCallback);
            }
            String title = String.format(getString(R.string.actionbar_selected_num), num);
            mMode.setTitle(title);
        }

    }

    private void updateSelectAllState(boolean isAll) {
        // The callback exists only after the first selection, so there is nothing to update before
        // then.
        if (mModeCallback != null) {
            mModeCallback.setSelectAll(isAll);
        }

    }

    /**
     * Row type that links selection changes back to this activity's bars and picks between
     * selecting and opening on tap.
     */
    class MyDocsDetailListViewItem extends DocsDetailListViewItem {

        public MyDocsDetailListViewItem(Context mContext, FileInfo docInfo) {
            super(mContext, docInfo, DocsDetailActivity.this.mOperable);
        }

        @Override
        public void onCheckBoxClick(boolean isChecked, FileInfo docInfo) {
            // Recounts the selection from the adapter instead of using isChecked, so the bars
            // always match the rows' actual state.
            int selectedSize = mAdapter.getSelectedItems().size();
            updateBarState(selectedSize, mAdapter.getCount());
        }

        @Override
        public void onClick(View view) {
            int selectedSize = mAdapter.getSelectedItems().size();
            // A row tap counts as a selection toggle whenever at least one row is already
            // selected; otherwise it opens the file.
            boolean isCheckedState = selectedSize != 0;
            if (isCheckedState) {
                mChecked = !mChecked;
                setChecked((ImageView)view.findViewById(R.id.cb_music), mChecked);
                onCheckBoxClick(mChecked, mData);
            } else {
                BaseFile file = mData;
                IntentBuilder.openFile(DocsDetailActivity.this, file); // 查看文件
            }
            // Runs for both branches, after the toggle or the open.
            super.onClick(view);
        }
    }
}
