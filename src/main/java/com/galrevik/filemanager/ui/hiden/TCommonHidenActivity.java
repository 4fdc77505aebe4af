/*
 * Hosts a single HidenFragment in the fragment container and hands it a picture-thumbnail loader
 * created in onCreate. On a first start the fragment is new and takes the launching intent's
 * extras as its arguments. After recreation the fragment already in the container is reused, and
 * the loader is handed to it again. The loader's cache is closed when the activity is destroyed,
 * and up navigation and the refresh menu item are routed to the fragment.
 */
package com.galrevik.filemanager.ui.hiden;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.imageloader.ImageLoaderFactory;
import com.galrevik.filemanager.imageloader.ImageResizer;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

public class TCommonHidenActivity extends BaseActivity {

	private ImageResizer mImageResizer;
	/**
	 * Kept from onCreate so that getHidenFragment can tell a fresh start from a recreation.
	 */
	private Bundle savedInstanceState;
	private HidenFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.fragment_base_activity);

		// 获得从缓存加载的Imageloader对象
		mImageResizer = ImageLoaderFactory.getInstance().getPictureThumbsLoader(
				this, ImageLoaderFactory.PICTURE_THUMBS);

		initFragment();
	}
	
	/**
	 * 初始化fragment
	 */
	private void initFragment() {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		HidenFragment fragment = getHidenFragment();

		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}
	
	private HidenFragment getHidenFragment() {
		// After recreation the fragment manager has already restored the fragment into the
		// container, so it is looked up rather than built. The loader must still be set, because
		// the fragment does not keep it across recreation.
		if (savedInstanceState != null) {
			mFragment = (HidenFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		} else {
			mFragment = new HidenFragment();
			Intent intent = getIntent();

			if (intent != null) {
				Bundle args = intent.getExtras();
				if (args != null) {
					mFragment.setArguments(args);
				}
			}
		}

		mFragment.setImageLoader(mImageResizer);
		return mFragment;
	}
	
	@Override
	protected void onDestroy() {
		// Closes the thumbnail cache before clearing the field; the loader must not be used after
		// this.
		mImageResizer.closeCache();
		mImageResizer = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment starts the hidden list (request 5) through this activity; after a restore
		// there ("is_refresh") its rows reload at once, without the cache.
		if (requestCode == 5 && data != null && data.getBooleanExtra("is_refresh", false)) {
			mFragment.notifyDataRefresh(false, true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		if (item.getItemId() == android.R.id.home) {
			// The fragment gets the first chance to consume up navigation; only when it declines
			// does the activity close with a slide animation.
			if (mFragment instanceof HidenFragment && mFragment.onBackPressed()) {
				//HidenFragment.onBackPressed has to resolve itself.
			} else {
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		} else if (item.getTitle().equals(StringUtils.getStr(this, R.string.refresh))) {
			mFragment.notifyDataRefresh(false, true);
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

}
