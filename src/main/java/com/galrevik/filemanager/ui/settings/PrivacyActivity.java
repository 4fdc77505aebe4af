/*
 * Displays a privacy page bundled as the asset privacy.html. onCreate sets the layout and title,
 * then reads the asset into one string and hands it to the WebView. The WebView's client shows the
 * progress bar when a page starts and hides it when it finishes. The home button closes the screen
 * with a slide animation.
 */
package com.galrevik.filemanager.ui.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrevik.filemanager.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity);
		initActionBar();
		asynLoadData();
	}

	private void initActionBar() {
		setTitle(R.string.setting_privacy);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			ret = true;
			break;

		default:
			break;
		}
		// Short-circuit: super is consulted only when the home case did not already handle the
		// item.
		ret = ret || super.onOptionsItemSelected(item);
		return ret;
	}

	private void asynLoadData() {
		WebView wv = (WebView) findViewById(R.id.content);

		wv.loadData(getContent(), "text/html", "UTF-8");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
	}

	/**
	 * Reads the asset line by line; readLine drops line terminators, so the lines are joined with
	 * no newline between them. On an IOException the text read so far is returned, which is empty
	 * if the asset could not be opened.
	 */
	private String getContent() {
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(getAssets().open("privacy.html"), "UTF-8");
			br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing br also closes the isr it wraps; the separate isr check matters when br
				// was never built.
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
