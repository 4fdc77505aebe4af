/*
 * Installs and launches a helper binary with root rights and asks it to stop. start acts only on a
 * rooted device whose mark-file lock check reports no running server. It unpacks the binary from
 * the app's assets when needed, picks a socket number, and writes a background launch command into
 * a su shell. Both file names carry the manifest's rootServerCode, and the socket number saved in
 * SpConfig is the one killRootServer uses later.
 */
package com.galrevik.filemanager.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.cache.CacheManager;
import com.galrevik.filemanager.common.ReadManifest;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.nativeinterface.NativeUtils;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * @brief root server startup
 */
public class TRootServerStartup {

	private static final String TAG = TRootServerStartup.class.getSimpleName();

	/**
	 * A held lock on the mark file counts as a running server; the server gets this file's path
	 * through -f at launch.
	 */
	private static boolean isStartup(Context context)
	{
		File file = getRootServerExistMarkFile(context);
		boolean isRunning = NativeUtils.checkFileLock(file.getPath());
		if(isRunning)
		{
			Log.d(TAG, "root server is running");
		}
		else
		{
			Log.d(TAG, "root server is not run");
		}
		return isRunning;
	}

	public static void asynStart(final Context context) {
		new Thread(){
			@Override
			public void run() {
				TRootServerStartup.start(context);
			}
		}.start();
	}

	/**
	 * Synchronized, so overlapping calls from asynStart run one after another. Returns true once
	 * the launch command is written to su; it does not wait for the server or check that it
	 * started.
	 */
	public synchronized static boolean start(Context context) {
		boolean ok = false;
		TRootChecker rootChecker = TRootChecker.getSingleton();
		if (rootChecker.isRootEnvironment() && !isStartup(context)) {
			if (checkAndReleaseRootServer(context)) {
				try {
					int nSerial = SpConfig.getRootPort(context);
					// A stored 0 takes the base 9011; any other value is bumped, e.g. 9011 becomes
					// 9012, so each launch gets a new socket_<n>.domain. The value is saved before
					// launch so killRootServer reaches this server.
					if (nSerial == 0) {
						nSerial = getRootPort(context);
					}
					else
					{
						++nSerial;
					}
					SpConfig.setRootPort(context, nSerial);
					File file = getRootServerPath(context);
					String strParam = " -f \""
							+ getRootServerExistMarkFile(context).getPath()
							+ "\" -u \""
							+ getRootServerDomainPath(context, nSerial) + "\"";
					// The parenthesized command ending in & runs the server in the background with
					// its output discarded, so it outlives the su shell that the following exit
					// closes.
					String strCmd = "(" + file.getPath() + strParam
							+ " >/dev/null 2>&1 &)\n";
					Log.d(TAG, "start root server, cmd=" + strCmd);
					Process process = Runtime.getRuntime().exec("su");// 切换到root帐号
					DataOutputStream os = new DataOutputStream(
							process.getOutputStream());
					os.writeBytes(strCmd);
					os.writeBytes("exit\n");
					os.flush();
					Log.d(TAG, "root server start succeed");
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ok;
	}

	/**
	 * Returns true at once if the binary for the current code exists. Otherwise it deletes every
	 * root_server_* file and asks the running server to stop before copying. It returns false if
	 * the copy, the chmod or the wait fails.
	 */
	private static boolean checkAndReleaseRootServer(Context context) {
		File file = getRootServerPath(context);
		if (!file.exists()) {
			try {
				clearRootServer(context);
				killRootServer(context);
				boolean bSucceed = FileUtils.copy(context.getAssets().open("root_server"), file.getPath());
				if(!bSucceed) {
					return false;
				}
				// The chmod is awaited, so the binary is executable before it is started.
				Runtime.getRuntime().exec("chmod 770 " + file.getPath()).waitFor();
				Log.d(TAG, "release " + file.getPath());
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * With a rootServerCode of 3 this gives <filesDir>/.root_3.tmp, and the binary is
	 * <filesDir>/root_server_3.
	 */
	private static File getRootServerExistMarkFile(Context context) {
		File root_file = context.getFilesDir();
		return new File(root_file.getPath() + "/.root_"
				+ getRootServerCode(context) + ".tmp");
	}

	public static  String getRootServerDomainPath(Context context, int nSerial) {
		File root_file = context.getFilesDir();
		return root_file.getPath() + File.separator + "socket_" + nSerial + ".domain";
	}

	private static File getRootServerPath(Context context) {
		File root_file = context.getFilesDir();
		return new File(root_file.getPath() + "/root_server_"
				+ getRootServerCode(context));
	}

	private static int getRootPort(Context context) {
		return 9011;
	}

	public static void clearRootServer(Context context) {
		File file = context.getFilesDir();
		File[] fileArray = file.listFiles();
		if (fileArray == null) {
			return;
		}
		for(File f : fileArray) {
			if (f.getName().startsWith("root_server_")) {
				f.delete();
			}
		}
	}

	public static void asynKillRootServer(final Context context)
	{
		new Thread() {
			@Override
			public void run() {
				killRootServer(context);
			}
		}.start();
	}

	/**
	 * Sends request code 8 with empty content to the stored port; if building the JSON throws, an
	 * empty string is sent instead.
	 */
	public static void killRootServer(final Context context) {

		int nport = SpConfig.getRootPort(context);

		RootClient client = new RootClient(context, nport);
		String pszReqContent = "";
		try {
			pszReqContent = RootClient.genRequestJson(8L,
					"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.request(pszReqContent);
		Log.e(TAG, "root server killed");
	}

	private static int getRootServerCode(Context context) {
		return ReadManifest.getInstance().getMetaApplication(context, "rootServerCode");
	}

	/**
	 * Only the positive button changes state: it saves the root-open flag, clears the directory
	 * cache and starts the server on a new thread.
	 */
	public static void openRootExplorer(final Context context) {
		AlertDialog.Builder promptDlg = new AlertDialog.Builder(context);
		promptDlg.setTitle(R.string.dlg_title_root_to_proceed);
		promptDlg.setMessage(R.string.dlg_msg_root_to_proceed);
		promptDlg.setPositiveButton(R.string.bt_root_enable,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// save status
				SpConfig.setRootOpen(context, true);

				CacheManager.getInstance()
					.getDirectorCache().clear();

				asynStart(context);
			}
		});
		promptDlg.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		promptDlg.create().show();
	}

}
