/*
 * Screen that shows the app's name and a version line, which is the about_version string with
 * Utils.getVersionName filled in. It turns on the action bar's Up arrow and closes itself when Up
 * is pressed; any other menu item goes to BaseActivity.
 */
package com.galrevik.filemanager.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.ui.activities.BaseActivity;

/**
 * Shows the app's name and its version (the manifest's versionName).
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.setting_about);
		// getSupportActionBar is used without a null check, so the layout and theme must provide
		// an action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version,
				Utils.getVersionName(getBaseContext())));
	}

	@Override
	protected boolean supportRestoreState() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this screen, so the screen below it comes back as it was instead of
			// a new parent being started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
