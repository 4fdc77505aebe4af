/*
 * Shows a list of document files, loaded off the UI thread from a shared document cache or a fresh
 * query, sorted by the saved sort preference, and filtered against hidden-file records. Selection
 * lives on the adapter's items, and every change in selection ends in updateBarState, which keeps
 * the activity's top bar, action bar count and bottom tool bar in step. The bottom bar reports the
 * results of copy, delete, move, rename and compress through mOnBottomBarListener; these trigger a
 * reload, a row removal or a selection reset, and most of them broadcast a doc-changed intent
 * tagged with this fragment's hash code. The receiver, registered between onStart and onStop,
 * reloads on such broadcasts when they come from other senders, and the activity can also ask for
 * an immediate reload or mark the data as stale.
 */
package com.galrevik.filemanager.ui.docs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.cache.DocCache;
import com.galrevik.filemanager.common.CopyPathHelper;
import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.TimeCostAnalyzer;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.datacenter.doc.AllDocuments;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.entities.FileInfo;
import com.galrevik.filemanager.entities.listviewitem.DocsListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.FileOperator;
import com.galrevik.filemanager.ui.FileSortDialogFragment;
import com.galrevik.filemanager.ui.TBaseFragment;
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
 * Done and select-all clicks from the action bar arrive through ActionBarListener and both route
 * into onSelectAll.
 */
public class DocsFragment extends TBaseFragment implements ActionBarListener {
    protected final static String TAG = DocsFragment.class.getSimpleName();
    private Context mContext;// 上下文
    private ListViewCustomAdapter mAdapter;// ListView的适配器
    private TListView mListView;// ListView
    private View mView;
    private DocumentBottomBar mBarLayout;
    /**
     * Set in onCreateView by casting getActivity(), so the fragment only works when it is hosted
     * by a DocsActivity.
     */
    private DocsActivity aty;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept for preference reads, item creation and broadcasts, including from background
        // tasks.
        mContext = getActivity().getBaseContext();
        mAdapter = new ListViewCustomAdapter();
        aty = (DocsActivity)getActivity();
        mView = initView(inflater, container);
        // An immediate change reloads at once without the cache, while a deferred one only flags
        // the data as changed for the base class to handle.
        aty.setOnDataChangeListener(new DocsActivity.OnDataChanageListener() {
            
            @Override
            public void onDataChange(boolean immediate) {
                if(immediate) {
                    asyncLoadData(false);
                } else {
                    setDataChanged(true);
                }
            }
        });
        // Without this, onCreateOptionsMenu would not be called and the refresh, sort and
        // hide-list overflow items would not appear.
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Items are matched by title, because ViewHub adds them from string resources, so these
        // comparisons must use the same strings.
        String itemTitle = item.getTitle().toString();
        if (itemTitle.equals(StringUtils.getStr(aty, R.string.menu_sort_text))) {//排序
            FileSortDialogFragment dailog = new FileSortDialogFragment();
            // The stored sort method is used as an index into SortType.values(), so reordering the
            // enum changes what a saved preference means.
            SortType type = SortType.values()[SpConfig.getDocSortMethod(mContext)];
            boolean isOrderByDesc = SpConfig.getDocSortOrder(mContext);
            
            SortMethod method = new SortMethod(type, isOrderByDesc);
            dailog.setSortMethod(method);
            dailog.setListener(new FileSortDialogFragment.Listener() {
                @Override
                public void onDescClick(SortMethod sortMethod) {
                    // The visible list is re-sorted first, then the order and type are saved so
                    // that the next load sorts the same way.
                    sortFile(sortMethod);
                    SpConfig.setDocSortOrder(mContext, true);
                    SpConfig.setDocSortMethod(mContext, sortMethod.getSortType());
                }
                
                @Override
                public void onAscClick(SortMethod sortMethod) {
                    sortFile(sortMethod);
                    SpConfig.setDocSortOrder(mContext, false);
                    SpConfig.setDocSortMethod(mContext, sortMethod.getSortType());
                }
            });
            ((BaseActivity)getActivity()).showDialogFragment(dailog);
        } else if (item.getTitle().equals(StringUtils.getStr(aty, R.string.menu_hide_list))){
            Intent it = new Intent(getActivity(), TCommonHidenActivity.class);
            // Type 3 matches the hide type passed to isHideFuzzyMatching in getDocsListViewItem,
            // and the activity receives the result under request code 5.
            it.putExtra("type", 3);
            getActivity().startActivityForResult(it, 5);
        } else {
            // Anything else, including refresh, is left to the base class.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Re-sorts only the rows already in the adapter, without querying again, and builds fresh item
     * objects from the sorted files.
     */
    private void sortFile(final SortMethod sortMethod) {
        new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params) {
                List<ListViewCustomItem> resultList = null;
                // The check is repeated in onPostExecute, because the fragment may become unable
                // to handle events while the task runs.
                if (canHandleEvent()) {
                    List<ListViewCustomItem> items = mAdapter.getData();
                    if (items == null) {
                        return resultList;
                    }
                    
                    List<FileInfo> fileList = new ArrayList<FileInfo>();
                    for (ListViewCustomItem item : items) {
                        // The cast holds because both sortFile and getDocsListViewItem fill the
                        // adapter only with MyDocsListViewItem.
                        MyDocsListViewItem doc = (MyDocsListViewItem) item;
                        fileList.add(doc.getData());
                    }
                    FileUtils.sortFiles(mContext, fileList, sortMethod);
                    resultList = new ArrayList<ListViewCustomItem>();
                    for (FileInfo f : fileList) {
                        resultList.add(new MyDocsListViewItem(mContext, f));
                    }
                }
                return resultList;
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                if (canHandleEvent()) {
                    if (result != null) {
                        mAdapter.setData(result);
                        mAdapter.notifyDataSetChanged();
                        // The new items start unselected, so the bars drop the old selection too.
                        updateBarState(mAdapter.getSelectedItems().size(), mAdapter.getCount());
                    } 
                }
            }

        }.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_sort_text, R.string.menu_hide_list);
    }
    
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.frag_doc, container, false);
        mListView = (TListView) view.findViewById(R.id.listview_doc);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The item's own onClick, overridden in MyDocsListViewItem, decides whether to
                // toggle selection or open the file.
                ListViewCustomItem item = (ListViewCustomItem) parent
                        .getItemAtPosition(position);
                item.onClick(view);
            }
        });
        mListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        MyDocsListViewItem item = (MyDocsListViewItem)parent.getItemAtPosition(position);
                        // A long press always toggles selection: it flips the checkbox image, then
                        // onCheckBoxClick recounts the selection for the bars.
                        boolean newChecked = !item.isSelected(); 
                        item.setChecked((ImageView) view.findViewById(R.id.cb_music), newChecked);
                        item.onCheckBoxClick(newChecked, item.getData());
                        return true;
                    }
                });
        mBarLayout = (DocumentBottomBar) view.findViewById(R.id.bottom_tool_bar);
        FileOperator fileOperator = new FileOperator(getActivity());
        // The bottom bar gets this fragment's listener for selection and results, an operator
        // bound to the activity, and the DOC file type.
        mBarLayout.setParams(mOnBottomBarListener, fileOperator, CopyPathHelper.FileType.DOC);
        return view;
    }

    /***
     * 获得被选中的文件
     * 
     * @return ArrayList<BaseFile>
     */
    private ArrayList<BaseFile> getSelectedFiles() {
        // Collects the selected documents in adapter order; the list is empty when nothing is
        // selected.
        List<ListViewCustomItem> items = mAdapter.getSelectedItems();
        ArrayList<BaseFile> docs = new ArrayList<BaseFile>();
        for (ListViewCustomItem item : items) {
            DocsListViewItem docItem = (DocsListViewItem) item;
            BaseFile doc = docItem.getDoc();
            docs.add(doc);
        }
        return docs;
    }

    /***
     * 删除指定的ListViewItem
     * 
     * @param file
     */
    private void deleteListViewItem(TFile file) {
        // Finds the first row whose path matches the deleted file, animates its removal, and takes
        // it out of the adapter only when the animation ends.
        List<ListViewCustomItem> items = mAdapter.getData();
        for (final ListViewCustomItem item : items) {
            DocsListViewItem docItem = (DocsListViewItem) item;
            BaseFile doc = docItem.getDoc();
            if (doc.getPath().equals(file.getPath())) {
                mListView.removeItemPos(mAdapter.getPos(item), new OnAnimatorEndListener() {
                    @Override
                    public void onAnimatorEnd() {
                        // The item is removed here, after the animation, because the list view
                        // still needs the row while it animates.
                        mAdapter.remove(item);
                        mAdapter.notifyDataSetChanged();
                        int selectedSize = mAdapter.getSelectedItems().size();
                        updateBarState(selectedSize, mAdapter.getCount());
                    }
                });
                // Only the first match is removed, so a duplicate path would leave another row
                // behind.
                break;
            }
        }
        // This runs before the animation finishes, so the count still includes the row being
        // removed; the callback above corrects it afterwards.
        int selectedSize = mAdapter.getSelectedItems().size();
        updateBarState(selectedSize, mAdapter.getCount());
    }

    /**
     * Links each row's click and checkbox events to this fragment's adapter, bars and file
     * opening.
     */
    class MyDocsListViewItem extends DocsListViewItem {

        public MyDocsListViewItem(Context mContext, FileInfo doc) {
            super(mContext, doc);
        }

        @Override
        public void onCheckBoxClick(boolean isChecked, FileInfo doc) {
            // Any checkbox change recounts the selection from the adapter instead of adjusting a
            // stored counter.
            int size = mAdapter.getSelectedItems().size();
            updateBarState(size, mAdapter.getCount());
        }

        @Override
        public void onClick(View view) {
            // while any item is selected, a click toggles selection instead of opening the file
            if (mAdapter.getSelectedItems().size() != 0) {
                // mChecked is flipped here and then passed on, so the image and the bar counts
                // follow the new state.
                mChecked = !mChecked;
                setChecked((ImageView) view.findViewById(R.id.cb_music), mChecked);
                onCheckBoxClick(mChecked, mData);
            } else 
                {
                // With nothing selected, a plain click opens the document through an intent.
                IntentBuilder.openFile(getActivity(), mData);
                Log.v(TAG, "path:" + mData.getPath());
            }
            // The base class click handler runs in both branches.
            super.onClick(view);
        }

    }

    DocumentBottomBar.OnOperatorListener mOnBottomBarListener = 
            new DocumentBottomBar.OnOperatorListener() {
        @Override
        public List<BaseFile> getSelectedFile() {
            return getSelectedFiles();
        }

        @Override
        public void onSelectAll() {
            int size = mAdapter.getSelectedItems().size();
            int count = mAdapter.getCount();
            // Acts as a toggle: with 3 of 5 selected it selects all, and with 5 of 5 it clears
            // all; on an empty list 0 equals 0, so it clears, which onSelectAll ignores.
            DocsFragment.this.onSelectAll(!(size == count));
            
        }

        @Override
        public void onCopyFinish(int copyResult) {
            if (canHandleEvent()) {
                // Reloads only if at least one file was copied; the broadcast carries this
                // fragment's hash code so its own receiver skips it.
                if (copyResult > 0) {
                    asyncLoadData(false);
                    TBroadcastSender.docFileChanged(mContext, DocsFragment.this.hashCode());
                }
            }
        }

        @Override
        public void onDeleteFile(TFile file, boolean isSuc) {
            if (canHandleEvent()) {
                if (isSuc) {
                    // A successful delete removes one row at a time, and no full reload follows.
                    deleteListViewItem(file);
                }
            }
        }

        @Override
        public void onDeleteFinish(int deleteRet) {
            if (canHandleEvent()) {
                if (deleteRet > 0) {
                    // The list is already updated row by row, so other listeners are only notified
                    // here.
                    TBroadcastSender.docFileChanged(mContext, DocsFragment.this.hashCode());
                }
            }
        }

        @Override
        public void onMoveFinish(int moveRet) {
            if (canHandleEvent()) {
                if (moveRet > 0) {
                    asyncLoadData(false);
                    TBroadcastSender.docFileChanged(mContext, DocsFragment.this.hashCode());
                }
            }
        }

        @Override
        public void onRenameFinish(String newPath) {
            // Unlike the other results, a rename reloads and broadcasts without checking
            // canHandleEvent or any result value.
            asyncLoadData(false);
            TBroadcastSender.docFileChanged(mContext, DocsFragment.this.hashCode());
        }

        @Override
        public void onCompressFinish(String newPath) {
            // After compressing, the selection is only cleared and the list is not reloaded.
            DocsFragment.this.onSelectAll(false);
        }

    };

    /**
     * Sets the selected flag on every item and refreshes the bars; on an empty adapter it does
     * nothing, so the bars are not updated.
     */
    private void onSelectAll(boolean isAllChecked) {
        if (!mAdapter.isEmpty()) {
            int count = mAdapter.getCount();
            for ( int i = 0; i < count; i++) {
                DocsListViewItem item = (DocsListViewItem) mAdapter.getItem(i);
                item.setSelected(isAllChecked);
                
            }
            mAdapter.notifyDataSetChanged();
            int size = mAdapter.getSelectedItems().size();
            updateBarState(size, count);
        }
    }

    @Override
    protected boolean isDataEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    protected void asyncLoadData(final boolean isUseCache) {
        // The selection is cleared before loading, because the reload replaces every item object.
        onSelectAll(false);

        new TAsyncTask<Object, Void, List<ListViewCustomItem>>() {
            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params) {
                // The task is skipped if cancelled; isUseCache false forces a fresh query.
                return isCancelled() ? null : getDocsListViewItem(mContext, !isUseCache);
            }
            
            @Override
            protected void onPreExecute() {
                showDaisyBar(true);
            }

            @Override
            protected void onPostExecute(List<ListViewCustomItem> result) {
                super.onPostExecute(result);
                if (canHandleEvent()) {
                    // A null result from the background step clears the list instead of keeping
                    // old rows.
                    if (result == null) {
                        mAdapter.clear();
                    } else {
                        mAdapter.setData(result);
                    }
                    mAdapter.notifyDataSetChanged();
                    showDaisyBar(false);
                    // Zero is passed as the selected count because the load started by clearing
                    // the selection.
                    aty.updateActionBarCount(0, mAdapter.getCount());
                    ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_doc);
                }
            }
        }.execute();
    }

    /**
     * Takes documents from the cache unless it is empty or a fresh read is forced; a fresh query
     * is filtered for hidden files and the filtered list replaces the cache, so later cached reads
     * skip the filter. For example, 10 queried documents with 2 hidden give 8 rows, and the cache
     * then holds those 8.
     */
    private List<ListViewCustomItem> getDocsListViewItem(Context ctx, boolean isForceReadData) {
        TimeCostAnalyzer analyzer = new TimeCostAnalyzer(TAG);
        analyzer.start();
        boolean isUsedCache = true;
        DocCache docCache = CacheManager.getInstance().getDocCache();
        List<FileInfo> docsFileList = docCache.getDocs(); 
        if (docsFileList == null || isForceReadData) {
            AllDocuments allDocuments = new AllDocuments(ctx);
            docsFileList = allDocuments.queryDocuments();
            // The raw query result is cached at once and overwritten with the filtered list
            // further down once filtering is done.
            docCache.putDocs(docsFileList);
            isUsedCache = false;
        }
        analyzer.complete("query data");
        // 按设置排序
        SortType sortType = SortType.values()[SpConfig.getDocSortMethod(mContext)];
        boolean isOrderByDesc = SpConfig.getDocSortOrder(mContext);
        // Sorting happens before the items are built, so rows from both the cached and the fresh
        // path come out in the saved order.
        FileUtils.sortFiles(mContext, docsFileList, new SortMethod(sortType, isOrderByDesc));
        
        List<ListViewCustomItem> itemList = new ArrayList<ListViewCustomItem>();
        if (docsFileList != null) {
            HideFileManager hideMgr = null;
            List<FileInfo> resultList = null;
            if (!isUsedCache) {
                hideMgr = new HideFileManager();
                resultList = new ArrayList<FileInfo>();
            }
            for (FileInfo f : docsFileList) {
                if (isUsedCache) {
                    MyDocsListViewItem item = new MyDocsListViewItem(mContext, f);
                    itemList.add(item);
                } else {
                    // 过滤隐藏文件
                    if (!hideMgr.isHideFuzzyMatching(mContext,f.getPath(), 3)) {
                        MyDocsListViewItem item = new MyDocsListViewItem(mContext, f);
                        itemList.add(item);
                        resultList.add(f);
                    }
                }
            }
            
            if (!isUsedCache) {
                Log.d(TAG, "DOC没使用缓存，保存过滤结果");
                docCache.putDocs(resultList);
            }
            return itemList;
        } else {
            return itemList;
        }
    }

    /**
     * Updates the top bar count, the action bar total, the select-all state (true when every row
     * is selected, including 0 of 0) and the bottom bar from one pair of numbers.
     */
    private void updateBarState(int size, int count) {
        aty.setTopBarSelectedNum(size);
        aty.updateActionBarCount(0, count);
        aty.setSelectAllState(size == count);
        mBarLayout.setSelectNum(size, count);
    }

    private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With the extra missing this is -1, which differs from this fragment's hash in most
            // cases, so the broadcast is treated as coming from elsewhere.
            int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
            if (TBroadcastSender.ACTION_DOC_FILE_CHANGED.equals(action)) {
                // Broadcasts this fragment sent itself are ignored, because it has already updated
                // its own list.
                if (senderHashCode != DocsFragment.this.hashCode()) {
                    asyncLoadData(false);
                }
            } 
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(TBroadcastSender.ACTION_DOC_FILE_CHANGED);
        // Registered here and unregistered in onStop, so the pair stays balanced and reloads only
        // happen between start and stop.
        aty.registerReceiver(mFileChangedReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        aty.unregisterReceiver(mFileChangedReceiver);
        // Hides the progress bar in case a load was still running when the fragment stopped.
        showDaisyBar(false);
    }

    @Override
    public void onDoneClick() {
        // Clears the selection only when something is selected, so the bars are not updated
        // needlessly.
        if (mAdapter.getSelectedNum() >0) {
            onSelectAll(false);
        } 
    }

    @Override
    public void onSelectAllClick(boolean isChecked) {
        onSelectAll(isChecked);
    }
}
