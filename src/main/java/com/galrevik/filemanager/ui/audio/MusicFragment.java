/*
 * Hosts four pages (songs, albums, singers, years) in a ViewPager, kept in step with four tab
 * buttons and a RollView indicator. Button clicks move the pager, and page changes update the
 * current button, the indicator and the tracked current fragment, and log an open event. Done and
 * select-all events from the action bar are forwarded to the current page if it implements
 * ActionBarListener. After recreation, restored page fragments replace the fresh instances in the
 * adapter.
 */
package com.galrevik.filemanager.ui.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.adapter.BaseFragmentPagerAdapter;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.listener.ActionBarListener;
import com.galrevik.filemanager.ui.TBaseFragment;
import com.galrevik.filemanager.ui.customview.RollView;

import java.util.List;

public class MusicFragment extends TBaseFragment implements ActionBarListener {
	protected static final String TAG = "MusicListFragment";
	private Context mContext;
	private RollView mRollView;
	protected BaseFragmentPagerAdapter mFragmentPagerAdapter;//将四个子Fragment放入Adapter中
	protected ViewPager mViewPager;//显示四个tab页
	private View mView;
	/**
	 * mBtnId, mClz and pageDesc are parallel arrays: index i holds the tab button, page class and
	 * event name of pager position i, so all three must keep the same order and length.
	 */
	private int[] mBtnId = new int[]{ 
			R.id.songs_btn, 
			R.id.albums_btn, 
			R.id.singers_btn,
			R.id.years_btn};
	private Class<?>[] mClz = new Class<?>[]{
			SongsFragment.class, //歌曲
			AlbumsFragment.class, //专辑
			SingersFragment.class, //歌手
			YearsFragment.class //年代
	};

	// 存放当前打开的tab标签的名字的数组
	private String[] pageDesc = {"song", "albums", "artists", "years"};  
	private View mCurrentBtn;
	private Fragment mCurFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 mContext = getActivity().getBaseContext();
		 mView = initView(inflater, container);
		 initViewEvent();
		// On recreation the fragment manager already holds the restored page fragments, so each
		// one whose class matches page i replaces the fresh instance at i; isInstance also matches
		// subclasses of a page class.
		if (savedInstanceState != null) { // Restore UI state from the savedInstanceState.
			List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
			for(Fragment frag:list){
				for(int i=0; i<mFragmentPagerAdapter.getCount(); i++){
					if(mFragmentPagerAdapter.getItem(i).getClass().isInstance(frag)){
						mFragmentPagerAdapter.changeFragment(i,frag);
						Log.v(TAG,"frag:"+frag.getClass().getSimpleName());
					}
				}
			}
		}
		 
		return mView;
	}

	/**
	 * 初始化ViewPager
	 * 
	 * @param inflater
	 * @param container
	 * @return
	 */
	private View initView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.fragment_audio_music,
				container, false);
		mRollView = (RollView)contentView.findViewById(R.id.nav_pointer_view);
		mRollView.setLayoutParam(mClz.length);
		mFragmentPagerAdapter = new BaseFragmentPagerAdapter(getActivity().getSupportFragmentManager());
		
		mViewPager = (ViewPager) contentView.findViewById(R.id.pager);
		for (Class<?> cls : mClz) {
			try {
				// newInstance needs a public no-argument constructor; when it fails, the stack
				// trace is printed and that page is not added.
				Fragment fragment = (Fragment) cls.newInstance();
				mFragmentPagerAdapter.addFragment(fragment);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		mViewPager.setAdapter(mFragmentPagerAdapter);//将自定义的Adapter与ViewPager绑定
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setCurrentItem(0);
		// mCurFragment is set directly so that onDoneClick and onSelectAllClick reach the first
		// page before any page change is reported.
		mCurFragment = mFragmentPagerAdapter.getItem(0);
		return contentView;
	}

	/**
	 * 初始化四个按钮事件
	 */
	private void initViewEvent() {
		View btn;
		for (int i=0;i<mBtnId.length;i++) {
			btn = mView.findViewById(mBtnId[i]);
			btn.setOnClickListener(mOnClickListener);
			// The tag stores the button's index, which switchTabBtn reads back as the pager
			// position.
			btn.setTag(i);
		}
		btn = mView.findViewById(mBtnId[0]);
		mCurrentBtn = btn;
	}

	
	/**
	 * 切换排在前的四个TAB页
	 * @param fromView
	 * @param toView
	 * @param isPagerChange
	 */
	protected void switchTabBtn(View fromView,View toView, boolean isPagerChange) {
		// Only a click (isPagerChange true) moves the pager; onPageSelected passes false because
		// the pager is already on that page, so the call then does nothing.
		if (isPagerChange) {
			int index = (Integer)toView.getTag();
			mViewPager.setCurrentItem(index);
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	// Moving the pager to another page fires onPageSelected, which also sets mCurrentBtn,
        	// mCurFragment and the indicator.
        	switchTabBtn(mCurrentBtn,v, true);
			mCurrentBtn = v;
		}
	};
	
	/**
	 * PagerView改变事件的监听器
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new  ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// This runs before mCurFragment is reassigned, so the deselect reaches the page being
			// left, whichever page is selected.
			onSelectAllClick(false);
			mCurFragment = mFragmentPagerAdapter.getItem(position);
			switchTabBtn(mCurrentBtn, mView.findViewById(mBtnId[position]),false);
			mCurrentBtn = mView.findViewById(mBtnId[position]);
			mRollView.smoothScrollTo(position);
			// Logs the opened page, e.g. position 2 sends open_artists.
			TInfoc.onEvent("open_"+pageDesc[position]);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// The indicator follows the drag using the left page's position and its pixel offset.
			mRollView.move(position, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	

	@Override
	public void onDoneClick() {
		// Pages that don't implement ActionBarListener ignore done and select-all events.
		if (mCurFragment instanceof ActionBarListener) {
			((ActionBarListener)mCurFragment).onDoneClick();
		}
	}

	@Override
	public void onSelectAllClick(boolean selected) {
		if (mCurFragment instanceof ActionBarListener) {
			((ActionBarListener)mCurFragment).onSelectAllClick(selected);
		}
		
	}

}
