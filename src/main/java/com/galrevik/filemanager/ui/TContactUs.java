/*
 * Builds a mail intent to the contact address with the app, its version and the device filled in,
 * and starts it; when no app can take the intent, a toast shows the address instead.
 */
package com.galrevik.filemanager.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.Utils;

/**
 * "Contact us" of the settings: opens a mail to the developers, its subject naming the app and
 * its version, its text starting with the device and Android version that a report needs.
 */
public class TContactUs {

	public static void show(Context context) {
		String version = Utils.getVersionName(context);
		// ACTION_SENDTO with a mailto URI is offered only to apps that handle mailto, so a device
		// without one ends in the catch below.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_us_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contact_us_subject,
				context.getString(R.string.app_name), version));
		// The format arguments are the device (manufacturer plus model), then the Android release,
		// then the same version as the subject.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.contact_us_body,
				Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE, version));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No mail app: the address is shown, so the user can write from elsewhere.
			Toast.makeText(context, context.getString(R.string.contact_us_no_mail_app,
					context.getString(R.string.contact_us_email)), Toast.LENGTH_LONG).show();
		}
	}
}
