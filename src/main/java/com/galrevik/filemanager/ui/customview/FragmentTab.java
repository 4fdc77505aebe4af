/*
 * Keeps one fragment slot per page class and the current position. onSwitch builds a single
 * transaction that hides every other shown page and then shows, finds or adds the wanted one,
 * recording it as current. Fragments added here carry a tag from tagOf. That tag is how a restored
 * fragment is found again when setFragment did not fill its slot. getCurrentFragment reads the
 * slot array, not the fragment manager.
 */
package com.galrevik.filemanager.ui.customview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

/**
 * Shows one page at a time in a container of a screen whose pages are switched by something
 * else (the action bar's list navigation, for example). Each page is a fragment of one of the
 * given classes, made the first time its page is shown and kept afterwards, hidden while another
 * page shows: a page keeps its rows, and only the shown page adds to the options menu.
 *
 * After the activity is recreated the fragment manager brings the fragments back itself; the
 * screen hands them to setFragment, or the tab finds them again by the tag it gave them.
 */
public class FragmentTab {
	private static final String TAG = "FragmentTab";

	private final FragmentActivity mActivity;
	private final View mParentView;
	private final int mContainerId;
	private final Class<?>[] mClz;
	private final Fragment[] mFragments;
	/**
	 * -1 means no page is shown: this holds before the first onSwitch and after hideAllFragment.
	 */
	private int mCurrentPos = -1;

	/**
	 * @param parentView the view that holds the container; the pages go into its child
	 *            containerId
	 * @param clz the fragment class of each page, in page order
	 */
	public FragmentTab(FragmentActivity activity, View parentView, int containerId, Class<?>[] clz) {
		mActivity = activity;
		mParentView = parentView;
		mContainerId = containerId;
		mClz = clz;
		mFragments = new Fragment[clz.length];
		// A null parent view skips this check.
		if (mParentView != null && mParentView.findViewById(containerId) == null) {
			throw new IllegalArgumentException("the parent view holds no container " + containerId);
		}
	}

	/**
	 * Puts a fragment the fragment manager restored into the slot of page pos.
	 */
	public void setFragment(int pos, Fragment fragment) {
		// An out-of-range position is logged and ignored rather than thrown.
		if (pos < 0 || pos >= mFragments.length) {
			Log.e(TAG, "no page " + pos);
			return;
		}
		mFragments[pos] = fragment;
	}

	/**
	 * Hides every page; the next onSwitch shows one again.
	 */
	public void hideAllFragment() {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		for (Fragment fragment : mFragments) {
			if (fragment != null && !fragment.isHidden()) {
				transaction.hide(fragment);
			}
		}
		transaction.commit();
		mCurrentPos = -1;
	}

	/**
	 * Shows page pos when the screen starts.
	 */
	public void setDefaultFragment(int pos) {
		onSwitch(pos);
	}

	/**
	 * Shows page pos and hides the others; the page's fragment is made on its first showing.
	 */
	public void onSwitch(int pos) {
		if (pos < 0 || pos >= mClz.length) {
			Log.e(TAG, "no page " + pos);
			return;
		}
		FragmentManager manager = mActivity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			if (i != pos && mFragments[i] != null && !mFragments[i].isHidden()) {
				transaction.hide(mFragments[i]);
			}
		}

		Fragment fragment = mFragments[pos];
		if (fragment == null) {
			// a fragment the manager restored that nobody handed to setFragment yet
			fragment = manager.findFragmentByTag(tagOf(pos));
		}
		if (fragment == null) {
			fragment = Fragment.instantiate(mActivity, mClz[pos].getName());
			// The fragment is added with its page's tag so that, after the activity is recreated,
			// findFragmentByTag above finds it.
			transaction.add(mContainerId, fragment, tagOf(pos));
		} else if (fragment.isHidden()) {
			transaction.show(fragment);
		}
		mFragments[pos] = fragment;
		mCurrentPos = pos;
		// commit only schedules the transaction. A newly added page therefore has no view yet when
		// onSwitch returns, although getCurrentFragment already returns it.
		transaction.commit();
	}

	/**
	 * The fragment of the page shown, or null while none is.
	 */
	public Fragment getCurrentFragment() {
		return mCurrentPos < 0 ? null : mFragments[mCurrentPos];
	}

	private String tagOf(int pos) {
		// Page 1 holding RecordFragment gets "FragmentTab:1:" followed by the class's full name. A
		// slot whose class has changed therefore does not match an old fragment.
		return TAG + ":" + pos + ":" + mClz[pos].getName();
	}
}
