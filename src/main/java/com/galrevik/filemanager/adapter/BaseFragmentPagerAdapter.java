/*
 * Holds the pages in a list that getItem and getCount read. addFragment appends and tells the
 * pager. changeFragment swaps an entry without notifying, as the page count stays the same.
 */
package com.galrevik.filemanager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A FragmentPagerAdapter over a list of page fragments given one by one with addFragment, in
 * page order. Only the page on screen shows its options menu (FragmentPagerAdapter gives the
 * primary page the menu), which matters because each page replaces the whole overflow menu.
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "BaseFragmentPagerAdapter";

	/**
	 * The index is the page position; FragmentPagerAdapter calls getItem only for a page it has no
	 * fragment for yet.
	 */
	private final List<Fragment> mFragments = new ArrayList<Fragment>();

	public BaseFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Appends a page after the current ones.
	 */
	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
		notifyDataSetChanged();
	}

	/**
	 * Puts fragment in place of the page at position, e.g. the instance the fragment manager
	 * restored for it, so that the adapter hands out the fragment that is really shown.
	 */
	public void changeFragment(int position, Fragment fragment) {
		// The position must already hold a page, or set throws.
		mFragments.set(position, fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
