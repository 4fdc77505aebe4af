/*
 * Builds a single-choice list from the fixed LANGUAGES array and labels each entry in its own
 * language. It checks the entry that matches the saved language, then ends on the first tap. The
 * tapped Locale is compared with what SpConfig holds. Only a real change is written back and
 * reported with RESULT_LANGUAGE_CHANGED. List positions and LANGUAGES indexes are the same
 * numbers, and both the click handler and indexOf depend on that.
 */
package com.galrevik.filemanager.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.Locale;

/**
 * The languages the app has strings for, each named in itself, the saved one checked. Picking
 * another one saves it (SpConfig.setLanguage) and ends with result code 1, on which
 * SettingActivity sends the language switch; picking the saved one, Back and Up change nothing.
 */
public class LanguageActivity extends BaseActivity {

	/** Result code for a new language, the one SettingActivity waits for. */
	private static final int RESULT_LANGUAGE_CHANGED = Activity.RESULT_FIRST_USER;

	/** English is first: it is the language of a fresh install (SpConfig's "en_us"). */
	private static final Locale[] LANGUAGES = { Locale.US, Locale.SIMPLIFIED_CHINESE };

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		setTitle(R.string.lang);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Each name comes from getName, so each row is written in its own language whatever
		// language the app currently shows.
		String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i++) {
			names[i] = getName(LANGUAGES[i]);
		}
		mListView = (ListView) findViewById(R.id.language_listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// indexOf gives -1 when the saved language is not in LANGUAGES, and then no row is
		// checked.
		int current = indexOf(StringUtils.getLocale(SpConfig.getLanguage(this)));
		if (current >= 0) {
			mListView.setItemChecked(current, true);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes LANGUAGES directly because the adapter was built from names in
				// the same order.
				choose(LANGUAGES[position]);
			}
		});
	}

	@Override
	protected boolean supportRestoreState() {
		return true;
	}

	private void choose(Locale locale) {
		// The saved value is read again here instead of reusing the checked row, so the comparison
		// is with what is stored right now.
		Locale saved = StringUtils.getLocale(SpConfig.getLanguage(this));
		if (locale.equals(saved)) {
			// Choosing the language that is already saved writes nothing and reports
			// RESULT_CANCELED, so the caller does not switch to the same language again.
			setResult(RESULT_CANCELED);
		} else {
			SpConfig.setLanguage(this, locale);
			setResult(RESULT_LANGUAGE_CHANGED);
		}
		finish();
	}

	/**
	 * This is a linear search using Locale.equals, so language, country and variant must all
	 * match; Locale.US does not match a bare English locale.
	 */
	private static int indexOf(Locale locale) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i].equals(locale)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The language's name in itself, as the settings row shows it: "English (United States)".
	 */
	private static String getName(Locale locale) {
		String name = locale.getDisplayName(locale);
		// Only the first character is uppercased, using the locale's own case rules. A Chinese
		// name keeps its first character unchanged because CJK characters have no case.
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
