/*
 * Hosts three pages (user apps, system apps and a package list) in a ViewPager, with a row of tab
 * buttons and a sliding pointer view. init builds the pages and registers the activity as their
 * change listener. It lists the pages in the same order as the tab ids and the adapter views, then
 * wires the tabs and the pager. Tapping a tab moves the pager, and a page selection updates the
 * current tab, the pointer and the current page. Lifecycle calls and activity results are passed
 * on to the pages. Pages report selection counts back, which start, retitle or finish an action
 * mode whose select-all and done actions go to the current page.
 */
package com.galrevik.filemanager.app2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.RollView;

import java.util.ArrayList;
import java.util.List;

public class AppManagerMainActivity extends BaseActivity implements OnFragmentChangeListener{

    private ViewPager mViewPager = null;
    private Pager mCurPager;

    private AppManager mUserAppManagerPage = null;
    private AppManager mSystemAppManagerPage = null;
    private PackageManager mPackageManager = null;
    /**
     * Index in this list is used as pager position and tab index, so its order must match mBtnId
     * and the views added in getPagerAdapter.
     */
    private List<Pager> mPageList = new ArrayList<Pager>();

    private RollView mRollView;
    /**
     * Each button's index here becomes its tag and the pager position it selects.
     */
    private int[] mBtnId = new int[] { R.id.tab_user_app, R.id.tab_sys_app, R.id.tab_package };
    private View mCurrentBtn;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passing true makes switchTabBtn set the pager item; the pager's page-selected
            // callback then updates the tab, pointer and current page as well.
            switchTabBtn(mCurrentBtn, v, true);
            mCurrentBtn = v;
        }
    };
    /**
     * Non-null only while a selection action mode is shown; onDone clears it along with
     * mModeCallback.
     */
    private ActionMode mMode;
    private TSelectActionModeCallback mModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initActionBar();
        init();
    }

    @Override
    protected void onStop() {
        // Pages are stopped before the activity's own onStop, and onStart below starts them after
        // super, mirroring the order.
        for (Pager page : mPageList) {
            page.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Pager page : mPageList) {
            page.onStart();
        }
    }

    @Override
    protected void onDestroy() {
        for (Pager page : mPageList) {
            page.onDestroy();
        }
        super.onDestroy();
    }

    private void initActionBar(){
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.home_item_app);
        bar.setIcon(R.drawable.home_button_app);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        // Results are handed only to the page at the pager's current index.
        mPageList.get(mViewPager.getCurrentItem()).onActivityResult(nRequestCode, nResultCode, data);
    }

    /**
     * The pages must exist before initViewPager, because the adapter reads their views. Only the
     * user page is refreshed here; the others are refreshed when selected, if isFirstShow reports
     * true.
     */
    private void init() {
        mUserAppManagerPage = new AppManager(this, AppManager.TYPE_USER_APP);
        mUserAppManagerPage.setOnFragmentChangeListener(this);
        mSystemAppManagerPage = new AppManager(this, AppManager.TYPE_SYSTEM_APP);
        mSystemAppManagerPage.setOnFragmentChangeListener(this);
        mPackageManager = new PackageManager(this);
        mPackageManager.setOnFragmentChangeListener(this);
        mPageList.add(mUserAppManagerPage);
        mPageList.add(mSystemAppManagerPage);
        mPageList.add(mPackageManager);
        initTabBar();
        initViewPager();
        mUserAppManagerPage.refreshList();
        mCurPager = mPageList.get(0);
    }

    private void initTabBar() {
        mRollView = (RollView) findViewById(R.id.nav_pointer_view);
        // Sizes the pointer for the number of tabs, three here.
        mRollView.setLayoutParam(mBtnId.length);

        for (int i = 0; i < mBtnId.length; i++) {
            View view = findViewById(mBtnId[i]);
            view.setOnClickListener(mOnClickListener);
            // The tag is read back as an Integer in switchTabBtn to pick the pager position.
            view.setTag(i);
        }
        mCurrentBtn = findViewById(mBtnId[0]);
    }

    protected void switchTabBtn(View from, View to, boolean isPagerChange) {
        // Called with false from onPageSelected, where the pager has already moved, so the item is
        // not set again.
        if (isPagerChange) {
            int pos = (Integer) to.getTag();
            mViewPager.setCurrentItem(pos);
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.idAppManageMainViewPager);
        mViewPager.setAdapter(getPagerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // The pointer follows a drag using the page index plus the pixel offset within it.
                mRollView.move(position, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Changing page ends any open selection mode, so a selection does not carry over
                // to another page.
                if(mMode != null){
                    mMode.finish();
                }
                switchTabBtn(mCurrentBtn, findViewById(mBtnId[position]), false);
                mCurrentBtn = findViewById(mBtnId[position]);
                mRollView.smoothScrollTo(position);
                mCurPager = mPageList.get(position);

                // A page is refreshed on selection only while isFirstShow reports true, so later
                // visits reuse the loaded list.
                if (mCurPager.isFirstShow()) {
                    mCurPager.refreshList();
                }

            }
        });

    }

    /**
     * The adapter serves fixed lists captured here: view i and title i belong to page i.
     */
    private PagerAdapter getPagerAdapter() {
        final ArrayList<View> alView = new ArrayList<View>();
        final ArrayList<String> alTitle = new ArrayList<String>();

        alView.add(mUserAppManagerPage.getView());
        alView.add(mSystemAppManagerPage.getView());
        alView.add(mPackageManager.getView());
        alTitle.add(getString(R.string.app_mgr_user_app));
        alTitle.add(getString(R.string.app_mgr_system_app));
        alTitle.add(getString(R.string.app_mgr_package_mgr));

        return new PagerAdapter() {

            @Override
            public int getCount() {
                return alView.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity comparison
                // matches it.
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(alView.get(position));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return alTitle.get(position);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(alView.get(position));
                return alView.get(position);
            }
        };
    }

    @Override
    public void setTopBarSelectedNum(int selectNum) {
        // A count of zero ends the selection mode if one is open.
        if(selectNum == 0){
            if(mMode != null){
                mMode.finish();
            }
        }else{
            // The mode and its callback are created once; later positive counts only retitle it.
            // For example, selectNum 3 formats the selected-count string with 3.
            if(mMode == null){
                mModeCallback = new TSelectActionModeCallback(getBaseContext(), getMenuInflater()) {
                    @Override
                    protected void onSelectAll(boolean selected) {
                        ((ActionBarListener)mCurPager).onSelectAllClick(selected);
                        super.onSelectAll(selected);
                    };

                    @Override
                    protected void onDone() {
                        // Fields are cleared before the page is told, so the next positive count
                        // starts a fresh mode.
                        mMode = null;
                        mModeCallback = null;
                        ((ActionBarListener)mCurPager).onDoneClick();
                        super.onDone();
                    }
                };

                mMode = startSupportActionMode(mModeCallback);
            }
            String title = String.format(getString(R.string.actionbar_selected_num),selectNum);
            mMode.setTitle(title);
        }
    }
    

    @Override
    public void updateActionBarNum(int fileNum) {
    }

    @Override
    public void onSelectAll(boolean isAll) {
        // Ignored when no selection mode is open.
        if(mModeCallback != null){
            mModeCallback.setSelectAll(isAll);
        }
    }
}
