/*
 * Base of the app manager pages. Four abstract methods report the page's view and its loading
 * state, and the lifecycle hooks do nothing unless a page overrides them. The host calls
 * refreshList while isFirstShow is true and can check isLoadFinish to tell whether a scan is still
 * running.
 */
package com.galrevik.filemanager.app2;

import android.content.Intent;
import android.view.View;

/**
 * One page of the app manager's ViewPager. A page builds its view once, in its constructor; the
 * host activity forwards its start, stop, destroy and activity results to the pages, and asks a
 * page to load its list the first time the page is shown.
 */
public abstract class Pager {

	/**
	 * The page's view, the same object on every call.
	 */
	public abstract View getView();

	/**
	 * Rebuilds the list in the background. A call while a scan is still running does nothing.
	 */
	public abstract void refreshList();

	/**
	 * True until refreshList has run once.
	 */
	public abstract boolean isFirstShow();

	/**
	 * False while a scan is running.
	 */
	public abstract boolean isLoadFinish();

	/**
	 * Empty by default, so a page with nothing to resume need not override it.
	 */
	public void onStart() {
	}

	/**
	 * A running scan should end early after this.
	 */
	public void onStop() {
	}

	/**
	 * Last call the page gets; it releases what its constructor registered.
	 */
	public void onDestroy() {
	}

	/**
	 * Results of the activities the page started through the host activity.
	 */
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
	}
}
