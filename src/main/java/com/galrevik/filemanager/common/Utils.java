/*
 * Gathers stateless helpers used across the screens: showing toasts from any thread, showing and
 * hiding the soft keyboard, choosing cache and backup folders, and starting the system uninstall
 * screen. They also turn versions, sizes, MIME types and file lists into the forms the screens
 * need. Nothing here keeps state between calls; each method works only from its arguments and the
 * Android services it asks.
 */
package com.galrevik.filemanager.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: toasts, soft keyboard, cache folders, version and size
 * texts.
 */
public class Utils {

    private static final String TAG = "Utils";

    /** Folder under the SD card that receives the app backups of the app manager. */
    private static final String APK_BACKUP_DIR = "backups/apps";

    /** Request code of the uninstall screen; the app manager reads its result under this code. */
    private static final int REQUEST_CODE_UNINSTALL = 1;

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * True for null and for "". Blank text such as " " is not empty.
     */
    public static boolean strEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Shows a short toast. May be called from any thread; off the main thread the toast is posted
     * to it.
     */
    public static void showToast(final Context context, final int resId) {
        // The text is resolved on the calling thread; only showing the toast is moved to the main
        // thread, by the overload below.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(final Context context, final String msg, final int duration) {
        // A thread without a looper gets null from myLooper, so it fails this comparison just like
        // any other background thread and the toast is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The versionName of this app's manifest, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A manifest without a versionName also yields the empty string.
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info", e);
        }
        return "";
    }

    /** True on Android 4.4 (KitKat) and later, where apps may no longer write to external SD cards. */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Hides the soft keyboard from the focused view of the activity, or from its window when
     * nothing has focus. A null activity (a detached fragment) is ignored.
     */
    public static void hideSoftkeyword(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // hideSoftInputFromWindow needs only a window token, and the decor view carries the
            // activity window's token when no view has focus.
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard for the focused view of the activity. The caller requests focus on
     * its edit box first.
     */
    public static void showSoftkeyword(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // With no focused view there is nothing to pass to showSoftInput, so the keyboard is
            // toggled for the window instead.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * App cache dir: on the external storage when it is mounted, else the internal one. The
     * result names uniqueName inside it (a folder or a file); it is not created here.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = getExternalCacheDir(context);
        }
        // getExternalCacheDir can return null even when storage reports itself mounted, so this
        // check covers that case as well as unmounted storage.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    /**
     * The app's cache dir on the external storage, or null when that storage is not available.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Folder that app backups are copied into. It is created when missing.
     */
    public static String getApkBackupPath() {
        File dir = new File(FileUtils.getSdCardDir(), APK_BACKUP_DIR);
        // A failing mkdirs is only logged; the path is returned anyway, so callers that write into
        // it meet the failure themselves.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir.getPath());
        }
        return dir.getPath();
    }

    /**
     * Asks the system to uninstall the package. The user confirms in the system dialog. An
     * activity gets the result under request code 1, so it can see which apps are gone.
     */
    public static void uninstallAPK(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        // Only an activity can receive the result under REQUEST_CODE_UNINSTALL; any other context
        // cannot take a result and must start the screen in a new task.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_UNINSTALL);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * True when the path's suffix has an image MIME type (jpg, png, gif, bmp, webp...).
     */
    public static boolean isImage(String path) {
        return CommonStaticMethods.getMimeTypeFromPath(path).startsWith("image/");
    }

    /**
     * Size text with binary units, e.g. 512 gives "512 B" and 1572864 gives "1.5 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            // Sizes below 1024, negative ones included, are printed as whole bytes with no
            // decimals.
            return size + " " + SIZE_UNITS[0];
        }
        double value = size;
        int unit = 0;
        // Dividing stops at TB, so 2^50 bytes prints as "1024 TB"; exactly 1024 gives "1 KB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // The pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1536 gives
        // "1.5 KB"; the decimal separator follows the default locale.
        return new DecimalFormat("0.##").format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * The TFile of each entry, in list order.
     */
    public static List<TFile> convert(Context context, List<BaseFile> files) {
        List<TFile> result = new ArrayList<TFile>(files.size());
        for (BaseFile file : files) {
            // Each entry chooses its own TFile kind through getFile; the result keeps the input
            // order and size.
            result.add(file.getFile(context));
        }
        return result;
    }
}
