/*
 * Builds the settings screen by wrapping each row in the layout with a small item object that
 * binds to the row's views and reacts to taps. Switch items take their checked state from SpConfig
 * through isEnable and write the new state back in onClick. Open items show a second line of text
 * and start another screen or dialog. A language change reported by the language screen sends a
 * broadcast and relaunches this activity.
 */
package com.galrevik.filemanager.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.core.TRootServerStartup;
import com.galrevik.filemanager.ui.TContactUs;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.download.DownloadPathSetActivity;
import com.galrevik.filemanager.ui.hidelist.HideListActivity;
import com.galrevik.filemanager.utils.StringUtils;

public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initActionBar();
		initItem();

	}

	@Override
	protected boolean supportRestoreState() {
		return true;
	}

	/**
	 * Each open item also receives a background drawable and a second text: the current language
	 * description, the app version name, or an empty string for the contact row.
	 */
	private void initItem() {
		SettingSwitchItem item = null;
		SettingOpenItem openItem = null;
		// add show hide file switch
		item = new ShowHideFileSwitchBar();
		initSwitchItem(item, R.id.show_hidden_files, R.string.setting_show_hide_file);
		// language list
		openItem = new LanguageListItem();
		String desc = StringUtils.getLanguageDesc(getBaseContext());
		initOpenItem(openItem, R.id.language_list, R.string.lang, desc, R.drawable.list_corner_shape);
		// open root item
		item = new OpenRootSwitchBar();
		initSwitchItem(item, R.id.open_root, R.string.setting_open_root);
		// show about
		openItem = new ShowAbout();
		initOpenItem(openItem, R.id.about, R.string.setting_about, Utils.getVersionName(getBaseContext()),
				R.drawable.list_corner_round_top);
		// email us
		openItem = new EmailItem();
		initOpenItem(openItem, R.id.email, R.string.setting_contact_us, "", R.drawable.list_corner_shape);
		// allow upload infoc data
		item = new AllowInfocSwitchBar();
		initSwitchItem(item, R.id.send_msg, R.string.setting_privacyallow_upload_infoc);
	}
	
	private void initSwitchItem(SettingSwitchItem item, int viewId, int titleId) {
		// Binds the item to the row found by viewId, using that row's R.id.title and R.id.checkbox
		// children; the chained setters then set the title and both icons before show is called.
		item.create(findViewById(viewId), R.id.title, R.id.checkbox);
		item.setTitle(titleId).setCheckedIcon(R.drawable.checked_icon).setUncheckedIcon(R.drawable.unchecked_icon).show();
	}

	private void initActionBar() {
		setTitle(R.string.home_item_setting);
	}
	
	private void initOpenItem(SettingOpenItem item, int viewId, int titleId, String secondText, int bgResId) {
		// Same binding for open rows, but the second child is R.id.text2, which receives
		// secondText.
		item.create(findViewById(viewId), R.id.title, R.id.text2);
		item.setTitle(titleId).setBackground(bgResId);
		item.setSecondText(secondText);
	}

	class HideListItem extends SettingOpenItem {
		@Override
		protected void onClick() {
			Intent intent = new Intent(getBaseContext(), HideListActivity.class);
			intent.putExtra(HideListActivity.KEY_TYPE, 0);
			startActivity(intent);
		}

	}

	class EmailItem extends SettingOpenItem {
		@Override
		protected void onClick() {

			TContactUs.show(SettingActivity.this);
		}
	}

	class LanguageListItem extends SettingOpenItem {
		@Override
		protected void onClick() {
			Intent it = new Intent(getBaseContext(), LanguageActivity.class);
			// Request code 0; the result is handled in onActivityResult, which looks only at the
			// result code.
			startActivityForResult(it, 0);
		}
	}

	class DownloadPathItem extends SettingOpenItem {
		@Override
		protected void onClick() {
			startActivity(new Intent(getBaseContext(), DownloadPathSetActivity.class));
		}

	}

	class ShowAbout extends SettingOpenItem {
		@Override
		protected void onClick() {
			Intent it = new Intent(getBaseContext(), AboutActivity.class);
			startActivity(it);
		}
	}

	class OpenRootSwitchBar extends SettingSwitchItem {

		@Override
		protected boolean isEnable() {
			return SpConfig.isRootOpened(getBaseContext());
		}

		@Override
		protected boolean onClick(boolean enable) {
			// Only when the root check passes is the preference changed; otherwise a toast is
			// shown, nothing is stored and false is returned. On success the directory cache is
			// cleared and the root server is started or killed in the background to match the
			// requested state.
			Context ctx = getBaseContext();
			boolean rootEnvironment = TRootChecker.getSingleton()
					.isRootEnvironment();
			if (rootEnvironment) {
				SpConfig.setRootOpen(ctx, enable);
				CacheManager.getInstance().getDirectorCache().clear();
				if (enable) {
					TRootServerStartup.asynStart(ctx);
				} else {
					TRootServerStartup.asynKillRootServer(ctx);
				}
				return true;
			} else {
				Toast.makeText(ctx, R.string.root_failed, Toast.LENGTH_SHORT)
						.show();
			}
			return false;
		}
	}

	class ShowHideFileSwitchBar extends SettingSwitchItem {

		@Override
		public void show() {
			super.show();
		}

		@Override
		protected boolean isEnable() {
			return SpConfig.isShowHideFile(getBaseContext());
		}

		@Override
		protected boolean onClick(boolean enable) {
			Context ctx = getBaseContext();
			// The directory cache is cleared after the preference changes so listings cached under
			// the old hidden-file setting are not reused.
			SpConfig.setShowHideFile(ctx, enable);
			CacheManager.getInstance().getDirectorCache().clear();
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result equal to RESULT_FIRST_USER, whatever the request code, is treated as a
		// language change: the broadcast goes out, then this activity is started again with
		// CLEAR_TOP, which finishes the current instance and builds a fresh one so its texts are
		// loaded anew.
		if (resultCode == RESULT_FIRST_USER) {
			TBroadcastSender.languageSwitch(this.getBaseContext());
			Intent it = new Intent(this, SettingActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(it);
		}

		Log.v("Set", "onActivityResult");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		}
		// Super is asked only for items other than home.
		ret = ret || super.onOptionsItemSelected(item);
		return ret;
	}
	
	class AllowInfocSwitchBar extends SettingSwitchItem {
		@Override
		public void show() {
			super.show();
			// Tapping the title text, separately from the checkbox, opens the privacy page; the
			// underline flag is OR-ed into the paint's existing flags so the other text flags are
			// kept.
			title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick (View v) {
					Intent it = new Intent(getBaseContext(), PrivacyActivity.class);
					startActivity(it);
				}
			});
			int flag=title.getPaint().getFlags();
			title.getPaint().setFlags(flag|Paint.UNDERLINE_TEXT_FLAG);
		}

		@Override
		protected boolean isEnable() {
			return SpConfig.allowInfocUpload(getBaseContext());
		}

		@Override
		protected boolean onClick(boolean enable) {
			Context ctx = getBaseContext();
			SpConfig.setAllowInfocUpload(ctx, enable);
			return true;
		}
	}
}
