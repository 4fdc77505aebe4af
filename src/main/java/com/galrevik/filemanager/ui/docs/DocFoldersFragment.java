/*
 * Shows the document folders as a selectable list inside DocsActivity, leaving out any folder
 * whose path is on hide list type 3. asyncLoadData runs getData off the main thread, replaces the
 * adapter contents with the result and reports the row count to the activity's slot 1. A reload or
 * change flag can come from three places: the activity's data-change listener, a doc-file-changed
 * broadcast from another sender, or an OK result from the hidden-list screen. Selecting items
 * opens an action mode whose hide action adds the selected paths to the hide list, removes those
 * rows and broadcasts the change tagged with this fragment's hash code.
 */
package com.galrevik.filemanager.ui.docs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.ListViewCustomAdapter;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.datacenter.doc.DocumentFolders;
import com.galrevik.filemanager.entities.listviewitem.DocsFoldersListViewItem;
import com.galrevik.filemanager.entities.listviewitem.ListViewCustomItem;
import com.galrevik.filemanager.sql.HideFileManager;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.hiden.TCommonHidenActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档分类 子级界面
 */
public class DocFoldersFragment extends TBaseFragment
{
    // 标记
    protected static final String TAG = DocFoldersFragment.class.getSimpleName();

    // aty
    private DocsActivity aty;
    // 当前上下文
    private Context mContext;
    // 容器View
    private View contentView;
    // 界面控件
    private ListView mListView;
    // ListView适配器
    private ListViewCustomAdapter mAdapter;
    // 编辑状态
    private ActionMode mMode;

    // 创建视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base context is what this fragment uses for string lookups, hide-list queries and
        // building list items.
        mContext = getActivity().getBaseContext();

        // 初始化适配器
        mAdapter = new ListViewCustomAdapter();

        // 创建视图并获得View
        aty = (DocsActivity) getActivity();
        // initView binds mAdapter to the ListView, so the adapter has to be created before this
        // call.
        contentView = initView(inflater, container);

        // 设置监听(数据变动)
        aty.setOnDataChangeListener(new DocsActivity.OnDataChanageListener()
        {
            @Override
            public void onDataChange(boolean immediate)
            {
                // An immediate change reloads the list now. Any other change only sets the
                // data-changed flag through setDataChanged.
                if (immediate)
                {
                    asyncLoadData(false);
                }
                else
                {
                    setDataChanged(true);
                }
            }
        });

        // 启用ActionBar菜单
        setHasOptionsMenu(true);
        return contentView;
    }

    // ActionBar菜单项创建
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The refresh item is not handled here. DocsActivity.onOptionsItemSelected matches it by
        // title and notifies its listeners with immediate set to true.
        ViewHub.addOverflowItems(menu, R.string.refresh, R.string.menu_hide_list);
    }

    // 菜单被点击
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu items are matched by their localized title text, not by id.
        boolean handled;
        // 隐藏列表
        if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_hide_list)))
        {
            Intent it = new Intent(getActivity(), TCommonHidenActivity.class);
            // Type 3 is the same hide category that getData and hideSelectedFolders use for
            // folders.
            it.putExtra("type", 3);
            // Request code 5 is matched by onActivityResult, both here and in DocsActivity.
            getActivity().startActivityForResult(it, 5);
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 5:
                // Only RESULT_OK marks the data as changed. Any other result leaves the list as it
                // is.
                if (resultCode == Activity.RESULT_OK)
                {
                    setDataChanged(true);
                    Log.d(TAG, "hide is changed");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // 设置顶部文字
    private void setTopBarSelectedNum(int num)
    {
        // 如果为0，应该关闭
        if (num == 0)
        {
            // A count of zero closes the action mode. Finishing the mode runs onDestroyActionMode,
            // which clears the selection and sets mMode to null.
            if (mMode != null)
            {
                mMode.finish();
            }
            return;
        }

        // 如果为初始状态
        if (mMode == null)
        {
            // The first selection starts the action mode. Later calls reuse it and only update its
            // title.
            ActionModeCallBack mode = new ActionModeCallBack();
            mMode = aty.startSupportActionMode(mode);
        }

        // The format string takes the selected count. For example, after selecting 3 folders the
        // title receives 3.
        String title = String.format(getString(R.string.actionbar_selected_num), num);
        mMode.setTitle(title);
    }

    // 隐藏所选文件夹
    private void hideSelectedFolders()
    {
        // 构建数据
        List<ListViewCustomItem> folders = mAdapter.getSelectedItems();

        // The cast holds because getData fills the adapter only with MyDocsFoldersListViewItem, a
        // subclass of DocsFoldersListViewItem.
        List<String> paths = new ArrayList<String>();
        for (ListViewCustomItem f : folders)
        {
            DocsFoldersListViewItem data = (DocsFoldersListViewItem)f;
            DocumentFolders.FolderData folder = data.getData();
            paths.add(folder.mFolderPath);
        }

        // 加入隐藏列表
        HideFileManager.addHideFileListByPath(mContext, paths, 3);

        // 从当前列表中删除元素
        mAdapter.deleteSelectedItems();
        // After the selected rows are removed, the new row count is written to the activity's slot
        // 1. The broadcast that follows carries this fragment's hash code, so this fragment's own
        // receiver ignores it.
        mAdapter.notifyDataSetChanged();

        // 更新计数
        aty.updateActionBarCount(1, mAdapter.getCount());

        // 广播 文档 事件
        TBroadcastSender.docFileChanged(mContext, this.hashCode());
    }

    // 初始化视图
    private View initView(LayoutInflater inflater, ViewGroup container)
    {
        // 获得本界面的控件
        View view = inflater.inflate(R.layout.frag_doc, container, false);
        mListView = (ListView) view.findViewById(R.id.listview_doc);
        // initView returns the inflated root, and onCreateView hands that same view back as the
        // fragment's view.
        mListView.setAdapter(mAdapter);
        return view;
    }

    // 当前是否没有数据
    @Override
    protected boolean isDataEmpty()
    {
        // Empty means the adapter holds no rows.
        return mAdapter.isEmpty();
    }

    // 异步获取数据
    @Override
    protected void asyncLoadData(boolean isUseCache)
    {
        // Folders are queried in doInBackground. The adapter and count are updated only in
        // onPostExecute, on the main thread.
        new TAsyncTask<Object, Void, List<ListViewCustomItem>>()
        {

            @Override
            protected List<ListViewCustomItem> doInBackground(Object... params)
            {
                // A task cancelled before it runs returns null. onPostExecute treats null the same
                // as no data and clears the adapter.
                if (isCancelled())
                {
                    return null;
                }

                return getData(mContext);
            }

            @Override
            protected void onPreExecute()
            {
                showDaisyBar(true);
            }


            @Override
            protected void onPostExecute(List<ListViewCustomItem> result)
            {
                super.onPostExecute(result);
                // Results are applied only when canHandleEvent allows it. Otherwise the list and
                // the progress bar are left untouched.
                if (canHandleEvent())
                {
                    if (result == null)
                    {
                        mAdapter.clear();
                    } else
                    {
                        mAdapter.setData(result);
                    }
                    mAdapter.notifyDataSetChanged();
                    // Slot 1 matches the position of DocFoldersFragment in DocsActivity's mClz
                    // array.
                    aty.updateActionBarCount(1, mAdapter.getCount());
                    // The empty view only shows when no rows are left.
                    ViewHub.setEmptyView(mContext, mListView, R.string.empty_tip_doc_folder);
                    showDaisyBar(false);
                }
            }
        }.execute();
    }

    // 获得DATA
    private List<ListViewCustomItem> getData(Context ctx)
    {
        // 首先查获所有文件夹
        DocumentFolders docFolders = new DocumentFolders(ctx);
        // A null query result stays null, and the caller then clears the list.
        List<DocumentFolders.FolderData> folderData = docFolders.queryFolders(true);

        List<ListViewCustomItem> itemList;
        if (folderData == null)
        {
            itemList = null;
        }
        else
        {
            // 过滤掉隐藏文件夹
            itemList = new ArrayList<ListViewCustomItem>();
            HideFileManager hideMgr = new HideFileManager();
            for (DocumentFolders.FolderData folder : folderData)
            {
                // Hidden paths are skipped. For example, 5 folders with 2 of them hidden produce 3
                // rows.
                if (false == hideMgr.isHide(mContext, folder.mFolderPath, 3))
                {
                    // Using the subclass routes clicks and selection back into this fragment.
                    MyDocsFoldersListViewItem item = new MyDocsFoldersListViewItem(mContext, folder);
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    //=============================================================================================================
    //							Fragment 生命周期
    //=============================================================================================================
    @Override
    public void onStart()
    {

        super.onStart();
        IntentFilter filter = new IntentFilter(TBroadcastSender.ACTION_DOC_FILE_CHANGED);
        // The receiver is registered in onStart and unregistered in onStop, so the two calls
        // always come in pairs.
        aty.registerReceiver(mFileChangedReceiver, filter);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        aty.unregisterReceiver(mFileChangedReceiver);
        // Turns off the progress bar in case a load was still running when the fragment stopped.
        showDaisyBar(false);
    }

    //=============================================================================================================
    //							Action Bar 部分
    //=============================================================================================================
    //	 编辑
    private class ActionModeCallBack implements ActionMode.Callback
    {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Ending the mode deselects every row. Clearing mMode makes the next selection start a
            // new mode.
            mAdapter.setSelectAll(false);
            mAdapter.notifyDataSetChanged();
            mMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // This adds the mode's single item. onActionItemClicked finds it again by title.
            menu.add(R.string.bt_hide);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean handled = false;
            String title = item.getTitle().toString();
            // 隐藏
            if (title != null && title.equals(StringUtils.getStr(mContext, R.string.bt_hide)))
            {
                // The hide has to run before finish, because finish runs onDestroyActionMode,
                // which clears the selection. In the other order nothing would be hidden.
                hideSelectedFolders();
                mode.finish();
                handled = true;
            }
            return handled;
        }
    }

    //=============================================================================================================
    //							广播
    //=============================================================================================================
    /**
     * 文档文件变化
     */
    private BroadcastReceiver mFileChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The sender hash defaults to -1 when the extra is missing. A broadcast that carries
            // this fragment's own hash is skipped.
            int senderHashCode = intent.getIntExtra(TBroadcastSender.EXTRA_SENDER_HASHCODE, -1);
            if (TBroadcastSender.ACTION_DOC_FILE_CHANGED.equals(action) && senderHashCode != DocFoldersFragment.this.hashCode())
            {
                Log.d(TAG, "收到文档文件改变广播，重新刷新数据");
                asyncLoadData(false);
            }
        }
    };

    //=============================================================================================================
    //							ListView
    //=============================================================================================================
    class MyDocsFoldersListViewItem extends DocsFoldersListViewItem
    {
        public MyDocsFoldersListViewItem(Context mContext, DocumentFolders.FolderData folder)
        {
            super(mContext, folder);
        }

        @Override
        public void onClick(View view)
        {
            DocumentFolders.FolderData folder = super.getFolder();
            // Opens the detail screen for this folder's id and name. DocsActivity sends that
            // request with code 2.
            aty.startDocsDetailActivity(folder.mId, folder.mFolderName);

            super.onClick(view);
        }

        @Override
        public void onLongClick(View view)
        {
            handleSelected(view);
            super.onLongClick(view);
        }

        @Override
        public void onSelected(View view)
        {
            handleSelected(view);
            super.onSelected(view);
        }

        private void handleSelected(View view)
        {
            // The folder named "misc" cannot be selected. A toast is shown and the selection stays
            // as it was.
            if ("misc".equals(super.getData().mFolderName))
            {
                showToast(R.string.misc_hide_not_available);
                return;
            }

            // Flips this row's selection, then updates the action mode with the adapter's new
            // selected count.
            setSelected(view, !super.isSelected());
            setTopBarSelectedNum(mAdapter.getSelectedNum());
        }
    }

}
