/*
 * Holds one stateless helper that answers from the live package manager, not from any stored list.
 */
package com.galrevik.filemanager.app2;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Package lookups shared by the app manager's pages.
 */
public class AppManagerStatic {

	/**
	 * Asks the package manager, so an app removed or added since the list was built is seen.
	 */
	public static boolean ifAppInstalled(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		try {
			// Flags 0 ask for no extra details; only whether the lookup throws
			// NameNotFoundException decides the answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
