/*
 * Turns local files or text into Android intents and starts them. openFile sends a view intent,
 * preferably to one of this app's own viewers. shareFiles and shareText send intents wrapped in a
 * chooser. All three end in the same startActivity helper, which adds FLAG_ACTIVITY_NEW_TASK for a
 * context that is not an activity and turns a missing target into a toast instead of an exception.
 * No state is kept between calls.
 */
package com.galrevik.filemanager.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and sends the intents that hand local files to other activities: viewing a file and
 * sharing files or text. The MIME type comes from the file's suffix
 * (CommonStaticMethods.getMimeTypeFromPath).
 */
public class IntentBuilder {

    private static final String TAG = "IntentBuilder";

    /**
     * Opens a local file with an ACTION_VIEW intent carrying its file Uri and MIME type, e.g.
     * "audio/mpeg" for an mp3 or "application/vnd.android.package-archive" for an apk (the package
     * installer). When one of this app's own activities declares it views that type (the image
     * browser, the archive viewer, the notepad), the intent goes straight to it; otherwise the
     * system picks the app. Unknown types use MIME_ALL (any type), so any app may be chosen. A
     * toast tells the user when no app can open the file.
     */
    public static void openFile(Context context, BaseFile file) {
        String path = file.getPath();
        String mimeType = CommonStaticMethods.getMimeTypeFromPath(path);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.fromFile gives a file: Uri of the path exactly as given.
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);

        // Only a concrete type is looked up in this app: "*/*" would match every activity that
        // views any type at all.
        ActivityInfo own = mimeType.indexOf('*') < 0 ? findOwnActivity(context, intent) : null;
        if (own != null) {
            // Naming the class makes the intent explicit, so it goes straight to this app's viewer
            // instead of being resolved among other apps.
            intent.setClassName(own.packageName, own.name);
        }

        Log.d(TAG, "openFile " + path + " type=" + mimeType + (own != null ? " in " + own.name : ""));
        startActivity(context, intent, R.string.intent_no_app_to_open);
    }

    /**
     * Shares local files: ACTION_SEND with EXTRA_STREAM for one file, ACTION_SEND_MULTIPLE with a
     * list of Uris for several. The type is the files' common MIME type: "image/png" when all are
     * png, "image/*" when all are images, MIME_ALL (any type) for a mix. The user picks the target
     * in a chooser. Folders cannot be shared this way; TFileSharer zips them first.
     */
    public static void shareFiles(List<BaseFile> files, Context context) {
        if (files == null || files.isEmpty()) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>(files.size());
        // Null means no type yet; mergeMimeType returns the first file's type unchanged for it.
        String mimeType = null;
        for (BaseFile file : files) {
            String path = file.getPath();
            uris.add(Uri.fromFile(new File(path)));
            mimeType = mergeMimeType(mimeType, CommonStaticMethods.getMimeTypeFromPath(path));
        }

        Intent intent;
        // SEND takes a single Uri as EXTRA_STREAM and SEND_MULTIPLE takes a list, which is why the
        // extra is put differently in the two branches.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);

        Log.d(TAG, "shareFiles count=" + uris.size() + " type=" + mimeType);
        startChooser(context, intent);
    }

    /**
     * Shares text lines (e.g. the share links of cloud files) as one "text/plain" ACTION_SEND,
     * one line per entry.
     */
    public static void shareText(Context context, String[] texts) {
        if (texts == null || texts.length == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            // Lines are joined with '\n' and no trailing newline: {"a", "b"} gives "a\nb".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(text);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startChooser(context, intent);
    }

    /**
     * The first activity of this app that handles the intent as a default (viewer) action, or
     * null when none does.
     */
    private static ActivityInfo findOwnActivity(Context context, Intent intent) {
        // Works on a copy so the caller's intent keeps no package and can still resolve to other
        // apps when this one has no viewer.
        Intent ownIntent = new Intent(intent);
        ownIntent.setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(ownIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null) {
                    return info.activityInfo;
                }
            }
        }
        return null;
    }

    /**
     * "image/png" + "image/png" gives "image/png", "image/png" + "image/jpeg" gives "image/*",
     * and types of different kinds give MIME_ALL.
     */
    private static String mergeMimeType(String current, String next) {
        // The first call (current null) and two equal types pass next through unchanged.
        if (current == null || current.equals(next)) {
            return next;
        }
        int slashCurrent = current.indexOf('/');
        int slashNext = next.indexOf('/');
        // Both types need a non-empty kind before a slash; a type without one falls through to
        // MIME_ALL.
        if (slashCurrent > 0 && slashNext > 0) {
            String kind = current.substring(0, slashCurrent);
            // A kind of "*" is never merged, so once the result has widened to any type, later
            // files keep it that way.
            if (!"*".equals(kind) && kind.equals(next.substring(0, slashNext))) {
                return kind + "/*";
            }
        }
        return CommonStaticMethods.MIME_ALL;
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.intent_share_title));
        startActivity(context, chooser, R.string.intent_no_app_to_share);
    }

    private static void startActivity(Context context, Intent intent, int failedToastId) {
        // Starting an activity from a context that is not an activity (application, service)
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
            Toast.makeText(context, failedToastId, Toast.LENGTH_SHORT).show();
        }
    }
}
