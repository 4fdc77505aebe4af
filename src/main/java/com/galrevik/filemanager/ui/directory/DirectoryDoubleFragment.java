/*
 * Shows two directory pages in a ViewPager that share one copy selection, one selection action
 * mode and one options menu. The first page starts from the "path" argument, and the second gets
 * no arguments. Both pages call back into this fragment: copy stores the chosen files, paster
 * hands them to TPastedOrMove for a target path, onSwitch moves to the other page in a given mode,
 * and selection counts drive a support action mode. Selecting a page resets the page just left to
 * mode 0 and refreshes the new one, while two indicator dots show the current page and then fade
 * out.
 */
package com.galrevik.filemanager.ui.directory;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.listener.OnFragmentChangeListener;
import com.galrevik.filemanager.netstorage.dropbox.DropboxManager;
import com.galrevik.filemanager.netstorage.gdrive.GDriveManager;
import com.galrevik.filemanager.ui.IFragmentDataRefresh;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.TPastedOrMove;
import com.galrevik.filemanager.ui.TSelectActionModeCallback;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.hidelist.HideListActivity;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级目录界面
 * 
 */
public class DirectoryDoubleFragment extends TBaseFragment implements View.OnClickListener,IFileCopyListener,OnFragmentChangeListener,IFragmentDataRefresh,DirectoryFragment.OnSwitchPageListener {
	private static final String TAG = "DirectoryDoubleFragment";

	/**
	 * Callback of the running selection mode; it is null while no mode is open, so onSelectAll
	 * does nothing then.
	 */
	private TSelectActionModeCallback mModeCallback;
	/**
	 * Files held for paste, shared by both pages; set by copy, read by paster and getSrcFiles, and
	 * dropped by clear.
	 */
	private List<BaseFile> srcFiles;
	private View mContentView;
	private ViewPager mViewPager;
	private Context mContext;
	private FPagerAdapter mAdapter;
	/**
	 * Running selection action mode; onDone sets it back to null so the next selection opens a new
	 * one.
	 */
	private ActionMode mMode;
	// 是否有finish掉actionMode
	private boolean mIsModefinish = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView =	inflater.inflate(R.layout.directory_fragment, container, false);
		// Base context of the host activity, used for title lookups in the menu and for the
		// hide-list intent.
		mContext = getActivity().getBaseContext();
		getActionBar().setTitle(R.string.title_activity_directory);
		setHasOptionsMenu(true);
		initViewPage();
		return mContentView;
	}

	private ActionBar getActionBar(){
		return ((ActionBarActivity)getActivity()).getSupportActionBar();
	}
	
	private ActionBarActivity getActionBarActivity() {
		return (ActionBarActivity)getActivity();
	}

	
	@Override
    public boolean onBackPressed() {
		// A page in mode 1 is first put back to mode 0 and Back is consumed; otherwise the page
		// decides, and false lets the activity return to the root list.
		if(!resumeFragmentDefaultState(getCurrentFragmentID())){
			DirectoryFragment f = getCurrentFrgment();
			boolean bRet = f.onBackPressed();
			if(!bRet)
				return false;
		}
		return true;
	}

	private boolean isDropbox() {
		boolean bRet  = false;
		if(getArguments()!=null){
			String path = getArguments().getString("path");
			if(FileUtils.isDropboxPath(path)){
				bRet = true;
			}
		}
		return bRet;
	}

	private boolean isGDrive() {
		boolean bRet  = false;
		if(getArguments()!=null){
			String path = getArguments().getString("path");
			bRet = FileUtils.isGDrivePath(path);
		}
		return bRet;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh and hide list are added for every path; a Dropbox or Drive path calls again with
		// the matching logout item added.
		ViewHub.addOverflowItems(menu, R.string.refresh,R.string.setting_hide_list);
		if(isDropbox()){
			ViewHub.addOverflowItems(menu, R.string.refresh,R.string.setting_hide_list,R.string.menu_logout_dropbox);
		}else if(isGDrive()){
			ViewHub.addOverflowItems(menu, R.string.refresh,R.string.setting_hide_list,R.string.menu_logout_gdrive);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts false, so Up is not consumed here and is left to the host activity.
		boolean ret = false;
        switch (item.getItemId()) {
	        case android.R.id.home:{
	        	break;
	        }
	        default:{
	        	// Items are matched by their title text against the same string resources given to
	        	// ViewHub, not by id; a title matching none goes to the superclass.
	        	if (item.getTitle().equals(StringUtils.getStr(getActivity(), R.string.refresh))) {
	        		// Manual refresh reloads only the shown page and records the dir_manul_refresh
	        		// event.
	        		getCurrentFrgment().notifyDataRefresh(false, true);
					TInfoc.onEvent("dir_manul_refresh");
					ret = true;
	        	 }else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.setting_hide_list))) {// 隐藏列表
	        		 Intent intent = new Intent(mContext, HideListActivity.class);
	        		 intent.putExtra(HideListActivity.KEY_TYPE, 0);
	        		 // Request code 5 is the one matched in onActivityResult.
	        		 startActivityForResult(intent,5);
	        		 ret = true;
	        	 }else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_logout_dropbox))) {
                     DropboxManager.getInstance().asyncUnlick(mContext);
                     ret= true;
	        	 }else if (item.getTitle().equals(StringUtils.getStr(mContext, R.string.menu_logout_gdrive))) {
	        		 GDriveManager.getInstance().unlink(mContext);
	        		 ret= true;
	        	 }else{
	        		 ret = super.onOptionsItemSelected(item);
	        	 }
	        	break;
	        }
        }
		return ret;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The hidden list (request 5) reports a restore through "is_refresh": the shown page
		// reloads at once, without the cache.
		if (requestCode == 5 && data != null && data.getBooleanExtra("is_refresh", false)) {
			getCurrentFrgment().notifyDataRefresh(false, true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void initViewPage() {
		mViewPager = (ViewPager) mContentView.findViewById(R.id.dir_pager);
		// Pages live in the activity's fragment manager rather than a child manager, which is why
		// initFragment and onDetach remove them there.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		mAdapter = new FPagerAdapter(fm,initFragment());
		mViewPager.setAdapter(mAdapter);
		// Page 0 is shown first, with the left dot drawn big.
		mViewPager.setCurrentItem(0);
		switchBall(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int idx) {
				switchBall(idx);
				// After a selection, getNextFragmentID names the page just left, because there are
				// only two pages. That page goes back to mode 0, and the newly shown page
				// refreshes with true, true.
				resumeFragmentDefaultState(getNextFragmentID());
				getCurrentFrgment().notifyDataRefresh(true, true);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private List<Fragment> initFragment() {
		// Directory pages left in the activity's manager are removed first, because
		// FragmentPagerAdapter reattaches a fragment it finds under its tag instead of asking
		// getItem for the new one.
		FragmentManager fm = getActionBarActivity().getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : fragments) {
			if(f instanceof DirectoryFragment){
				ft.remove(f);
			}
		}
		ft.commitAllowingStateLoss();
		
		List<Fragment> frams = new ArrayList<Fragment>();
		
		DirectoryFragment sdf = new DirectoryFragment();
		// Only the first page receives the arguments that carry the start path.
		sdf.setArguments(getArguments());
		sdf.setFileCopyListener(this);
		sdf.setFragmengChangeListener(this);
		sdf.setOnSwitchListener(this);
		frams.add(sdf);
		
		// The second page gets no arguments.
		DirectoryFragment sdf1 = new DirectoryFragment();
		sdf1.setFileCopyListener(this);
		sdf1.setFragmengChangeListener(this);
		sdf1.setOnSwitchListener(this);
		frams.add(sdf1);
		
		return frams;
	}

	@Override
	public void onClick(View v) {
		getCurrentFrgment().onClick(v);
	}

	@Override
	public boolean copy(List<BaseFile> srcfiles) {
		srcFiles = srcfiles;
		return true;
	}

	@Override
	public boolean paster(String desPath, TPastedOrMove.OnPasterListener listener, boolean deleteSrc) {
		TPastedOrMove past = new TPastedOrMove(getActivity());
		past.setOnPasteListener(listener);
		past.start(srcFiles, desPath, deleteSrc);
		return true;
	}

	@Override
	public void clear() {
		srcFiles = null;
	}

	@Override
	public List<BaseFile> getSrcFiles() {
		return srcFiles;
	}

	private DirectoryFragment getCurrentFrgment() {
		// Looks the page up in the adapter's own list through getItem, using the pager's current
		// index.
		int idx = mViewPager.getCurrentItem();
		return getFrgment(idx);
	}
	
	private DirectoryFragment getFrgment(int idx){
		return (DirectoryFragment) mAdapter.getItem(idx);
	}
	
	/**
	 * Pager adapter over a list of pages; the two-argument constructor keeps the given list
	 * itself, which onDetach later clears.
	 */
	class FPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentsList = new ArrayList<Fragment>();

		public FPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public FPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
			super(fm);
			this.fragmentsList = fragments;
		}

		public void add(Fragment fragment) {
			fragmentsList.add(fragment);
		}
		
		public List<Fragment> getFragments() {
			return fragmentsList;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}

		@Override
        public int getItemPosition(Object object) {
			// Keeps the default, which reports every page as unchanged, so notifyDataSetChanged
			// does not recreate pages.
			return super.getItemPosition(object);
        }
		
	}

	/**
	 * 切换为默认状态
	 */
	private boolean resumeFragmentDefaultState(int pageID) {
		// Returns true only if the page was in mode 1 and has been switched to mode 0; any other
		// mode is left as it is.
		boolean ret = true;
		DirectoryFragment f = getFrgment(pageID);
		int curModes = f.getMode();
		if(curModes==1){
			f.switchMode(0);
		}else{
			ret = false;
		}
		return ret;
	}

	
	private int getNextFragmentID() {
		int current = mViewPager.getCurrentItem();
        // Holds only for two pages: 0 maps to 1 and any other index maps to 0.
        return (current==0?1:0);
	}
	
	private int getCurrentFragmentID() {
		return mViewPager.getCurrentItem();
	}
	
	/**
	 * 切换小图标状态
	 * @param idx 当前的位置标识
	 */
	private void switchBall(int idx) {
		// The dot row is made visible on every switch and then faded by switchBallAlphaAnim.
		View layBall =mContentView.findViewById(R.id.layout_switch_ball);
		layBall.setVisibility(View.VISIBLE);
		int[] imgResIds = {R.drawable.switch_ball_big,R.drawable.switch_ball_small};
		ImageView leftBall =(ImageView)mContentView.findViewById(R.id.switch_ball_left);
		ImageView rightBall =(ImageView)mContentView.findViewById(R.id.switch_ball_right);
		// For idx 0 the left dot is big and the right one small; for 1 it is the reverse; any
		// other value leaves both small.
		int leftRes = idx==0?imgResIds[0]:imgResIds[1];
		int rightRes = idx==1?imgResIds[0]:imgResIds[1];
		leftBall.setBackgroundResource(leftRes);
		rightBall.setBackgroundResource(rightRes);
		switchBallAlphaAnim(leftBall);
		switchBallAlphaAnim(rightBall);
	}

	/**
	 * 切换动画
	 */
	private void switchBallAlphaAnim(ImageView switchBall) {
	    AnimatorSet animSet = new AnimatorSet();
	    // The first animator holds alpha at 1.0 for 500 ms, then the second fades it to 0 over
	    // 1000 ms, so the dots vanish about 1.5 s after a page change.
	    ObjectAnimator startAlpha = ObjectAnimator.ofFloat(switchBall,"alpha", new float[]{1.0f, 1.0f});
	    ObjectAnimator endAlpha = ObjectAnimator.ofFloat(switchBall,"alpha", new float[]{1.0f, 0.0f});
	    startAlpha.setDuration(500);
	    endAlpha.setDuration(1000);
	    animSet.play(startAlpha).before(endAlpha);
	    animSet.start();
    }

	@Override
	public void setTopBarSelectedNum(int selectNum) {
		// A count of 0 closes any open mode; a positive count opens the mode only once and
		// afterwards just updates its title.
		if(mIsModefinish){
			if(selectNum==0){
				if(mMode!=null){
					mMode.finish();
				}
			}else{
				if(mMode==null){
					// The anonymous callback sends its select-all and done buttons to the shown
					// page through notifySelectAll and notifyDone.
					mModeCallback = new TSelectActionModeCallback(getActivity(), getActivity().getMenuInflater()){
						@Override
						protected void onSelectAll(boolean isSelectAll) {
							notifySelectAll(isSelectAll);
							super.onSelectAll(isSelectAll);
						}

						@Override
						protected void onDone() {
							// Clearing both fields lets the next positive count start a new mode.
							mMode = null;
							mModeCallback = null;
							notifyDone();
							super.onDone();
						}
					};
					mMode = getActionBarActivity().startSupportActionMode(mModeCallback);
				}
				// For a count of 3, the actionbar_selected_num format receives 3 as its argument.
				String str = String.format(getString(R.string.actionbar_selected_num),selectNum);
				mMode.setTitle(str);
			}
		}
	}

	@Override
	public void updateActionBarNum(int selectNum) {

	}

	@Override
	public void onSelectAll(boolean isSelectAll) {
		// Keeps the mode's select-all state in step with the page; ignored while no mode is open.
		if(mModeCallback!=null){
			mModeCallback.setSelectAll(isSelectAll);
		}
	}

	private void notifySelectAll(boolean isSelectAll) {
		Fragment fragment = getCurrentFrgment();
		if(fragment instanceof ActionBarListener){
			((ActionBarListener)fragment).onSelectAllClick(isSelectAll);
		}
	}

	private void notifyDone() {
		Fragment fragment = getCurrentFrgment();
		if(fragment instanceof ActionBarListener){
			((ActionBarListener)fragment).onDoneClick();
		}
	}

	@Override
	public void onSwitch(int mode) {
		// From page 0 the target is 1, and from page 1 it is 0. setCurrentItem updates the current
		// index, so getCurrentFrgment then returns the target page, which is given the mode.
		int idx = mViewPager.getCurrentItem()==0?1:0;
		switchBall(idx);
		mViewPager.setCurrentItem(idx);
		getCurrentFrgment().switchMode(mode);
	}

	@Override
	public void notifyDataRefresh(boolean onlyRefresh, boolean refreshUI) {
		// Both pages refresh, not just the one shown.
		List<Fragment> fragments = mAdapter.getFragments();
		for(Fragment fragment : fragments){
			((DirectoryFragment)fragment).notifyDataRefresh(onlyRefresh, refreshUI);
		}
	}

	@Override
	public void onDetach() {
		// Runs only when this fragment is detached from an activity that is not finishing, such as
		// when the root list replaces it. The pages were added to the activity's manager, so they
		// are removed there. The loop stops at the first failed removal, and the list is cleared
		// either way.
		if(getActivity()!=null&&!getActivity().isFinishing()) {
			Log.d(TAG, "remove fragment");
			List<Fragment> fragments = mAdapter.getFragments();
			for(Fragment fragment : fragments){
				try {
					getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			fragments.clear();
		}
		super.onDetach();
	}

}
