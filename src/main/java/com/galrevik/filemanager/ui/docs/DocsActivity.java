/*
 * Hosts two pages, all documents and document folders, switched through a list spinner in the
 * action bar. The current page index is saved in state and restored after recreation. Fragments
 * report their row counts through updateActionBarCount, and the spinner shows the count for the
 * current page. Refresh requests from the menu or from returning screens go to every registered
 * OnDataChanageListener: immediately for a manual refresh, otherwise deferred. A shared select-all
 * action mode passes select-all and done on to the current fragment when it implements
 * ActionBarListener.
 */
package com.galrevik.filemanager.ui.docs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.FragmentTab;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文档功能 父级界面
 *
 */
public class DocsActivity extends BaseActivity implements ActionBar.OnNavigationListener
{
    private static final String TAG = DocsActivity.class.getSimpleName();
    /**
     * Each entry lines up with mClz by index and becomes the analytics event name "open_" plus the
     * entry.
     */
    private static final String[] pageDesc = new String[] { "doc_all", "doc_folder",};

    // 界面
    private Class<?>[] mClz = new Class<?>[] { DocsFragment.class, DocFoldersFragment.class};
    // ActionBar导航
    private List<String> mSpinnerList;
    /**
     * Holds one count per page, indexed like mClz.
     */
    public int[] mSpinnerCount = new int[mClz.length];
    // Fragment控件
    private FragmentTab mFragmentTab;
    // 编辑状态
    private ActionMode mMode;
    // 选择模式
    private TSelectActionModeCallback mModeCallback;
    // 监听
    private List<OnDataChanageListener> mOnDataChangeListener = new ArrayList<OnDataChanageListener>();
    // 当前页面位置
    private int mCurrentPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);
        if (savedInstanceState != null)
        {
            mCurrentPos = savedInstanceState.getInt("position");
        }

        // After a recreation the default fragment is not set here. The restored fragments are
        // reattached in onRestoreInstanceState instead.
        initView(mCurrentPos, savedInstanceState != null);
        initActionBar(mCurrentPos);
    }

    // 恢复保存的数据
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Each restored fragment is put back into the tab slot whose class it matches. Null
            // entries are logged and skipped.
            List<Fragment> list = getSupportFragmentManager().getFragments();
            for (Fragment frag : list)
            {
                if (frag == null)
                {
                    Log.e(TAG, "frag is null");
                    continue;
                }
                for (int i = 0; i < mClz.length; i++)
                {
                    if (mClz[i].isInstance(frag))
                    {
                        mFragmentTab.setFragment(i, frag);
                    }
                }
            }

            // Hides every restored fragment, so none stays visible before a page switch shows one.
            mFragmentTab.hideAllFragment();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("position", mCurrentPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // On any page but the first, Back selects page 0 through the navigation spinner instead of
        // leaving the screen.
        if (mCurrentPos != 0)
        {
            getSupportActionBar().setSelectedNavigationItem(0);
        }
        else
        {
            super.onBackPressed();
        }
    }

    // 初始化视图
    private void initView(int defaultPosition, boolean isSavedInstanceState)
    {
        if (mFragmentTab == null)
        {
            mFragmentTab = new FragmentTab(this, findViewById(R.id.layout_base_parent), R.id.content_frame, mClz);
        }

        if (!isSavedInstanceState)
        {
            mFragmentTab.setDefaultFragment(defaultPosition);
        }
    }

    // 初始化ActionBar
    private void initActionBar(int defaultPosition)
    {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setIcon(R.drawable.home_button_doc);

        String[] arr = getResources().getStringArray(R.array.doc);
        mSpinnerList = Arrays.asList(arr);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_item,
                android.R.id.text1, mSpinnerList);
        listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(listAdapter, this);
        // Selects the starting page in the spinner. Switching pages goes through
        // onNavigationItemSelected.
        bar.setSelectedNavigationItem(defaultPosition);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        switchFragment(itemPosition);
        return false;
    }

    private void switchFragment(int pos)
    {
        mCurrentPos = pos;
        mFragmentTab.onSwitch(pos);
        // Shows the stored count for the page just switched to.
        setActionBarCount(mSpinnerCount[pos]);
        TInfoc.onEvent("open_" + pageDesc[pos]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home)
        {
            // The home/up button closes this activity.
            finish();
        }
        else if (item.getTitle().equals(StringUtils.getStr(this, R.string.refresh)))
        {
            // A manual refresh asks every listener to reload immediately.
            notifyDataRefresh(true);
            TInfoc.onEvent("doc_manul_refresh");
        }

        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 打开子级界面
     */
    public void startDocsDetailActivity(long groupId, String groupName)
    {
        Intent intent = new Intent(this, DocsDetailActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);

        // The result comes back to onActivityResult with request code 2.
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * 变化感应
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A returning detail screen that reports file_changed triggers a deferred refresh.
        if (requestCode == 2) // 从子级界面回来
        {
            if (data != null)
            {
                boolean isRefresh = data.getBooleanExtra("file_changed", false);
                if (isRefresh)
                {
                    notifyDataRefresh(false);
                }
            }
        }
        else if (requestCode == 1 && data != null)
        {
            boolean isFileChanged = data.getBooleanExtra("file_changed", false);
            if (isFileChanged)
            {
                notifyDataRefresh(false);
            }
        }
        else if (requestCode == 5) // 从隐藏列表回来
        {
            if (resultCode == Activity.RESULT_OK)
            {
                notifyDataRefresh(false);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 设置Spinner的文字
    private void setActionBarCount(int count)
    {
        // text2 is looked up in the spinner's layout. If it is not found, the count is simply not
        // shown.
        TextView text = (TextView) findViewById(android.R.id.text2);
        if (text != null)
        {
            text.setText("(" + count + ")");
        }
    }

    // 设置Spinner的文字
    public void updateActionBarCount(int pos, int count)
    {
        // The count is always stored but only shown for the current page. For example, the folders
        // page reporting 7 while page 0 is visible puts 7 in slot 1, and it is shown after
        // switching to that page.
        mSpinnerCount[pos] = count;
        if (mCurrentPos == pos)
        {
            setActionBarCount(count);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Action Bar 多选模式
    //---------------------------------------------------------------------------------------------
    public void setTopBarSelectedNum(int num)
    {
        // 如果为0，应该关闭
        if (num == 0)
        {
            // A count of zero ends the selection mode if one is running.
            if (mMode != null)
            {
                mMode.finish();
            }
            return;
        }

        // 如果为初始状态
        if (mMode == null)
        {
            // The callback is created once per mode. It forwards select-all and done to the
            // current fragment.
            mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()){

                @Override
                protected void onSelectAll(boolean isSelect)
                {
                    DocsActivity.this.onSelectAll(isSelect);
                    super.onSelectAll(isSelect);
                }

                @Override
                protected void onDone()
                {
                    // mMode is cleared first, so the next setTopBarSelectedNum call starts a new
                    // mode.
                    DocsActivity.this.mMode = null;
                    DocsActivity.this.onDone();
                    super.onDone();
                }
            };

            mMode = startSupportActionMode(mModeCallback);
        }

        // The title carries the selected count, the same way the fragment's own action mode does.
        String title = String.format(getString(R.string.actionbar_selected_num), num);
        mMode.setTitle(title);
    }

    public void setSelectAllState(boolean isSelect)
    {
        // Does nothing until a selection mode has been started at least once.
        if(mModeCallback != null)
        {
            mModeCallback.setSelectAll(isSelect);
        }
    }

    private void onSelectAll(boolean isSelect)
    {
        // Only a current fragment that implements ActionBarListener receives select-all.
        Fragment curFragment = mFragmentTab.getCurrentFragment();
        if(curFragment instanceof ActionBarListener)
        {
            ((ActionBarListener)curFragment).onSelectAllClick(isSelect);
        }
    }

    private void onDone()
    {
        // Only a current fragment that implements ActionBarListener receives done.
        Fragment curFragment = mFragmentTab.getCurrentFragment();
        if(curFragment instanceof ActionBarListener)
        {
            ((ActionBarListener)curFragment).onDoneClick();
        }
    }

    //---------------------------------------------------------------------------------------------
    // 数据变化监听
    //---------------------------------------------------------------------------------------------
    public interface OnDataChanageListener
    {
        public void onDataChange(boolean immediate);
    }

    public void setOnDataChangeListener(OnDataChanageListener onDataChanageListener)
    {
        // Listeners are kept in the order they were added.
        mOnDataChangeListener.add(onDataChanageListener);
    }

    // 通知数据刷新
    private void notifyDataRefresh(boolean immediate)
    {
        // Every registered listener is called, in the order it was added, with the same immediate
        // flag.
        for (OnDataChanageListener listener : mOnDataChangeListener)
        {
            listener.onDataChange(immediate);
        }
    }

}
