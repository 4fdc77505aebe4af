/*
 * Expands file paths into every form under which the MediaStore may have recorded them, so the
 * rows of files that are gone can be matched. Both convert overloads walk their input in order,
 * keep each given entry, and add its resolved form from resolve. They drop repeats with an
 * insertion-ordered set. The single instance holds only a context, used to build files for
 * resolved paths.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the forms under which the MediaStore may hold the path of a file that is gone. The app
 * may reach a file through a link ("/sdcard/Music/a.mp3") while the media scanner recorded the
 * resolved path ("/storage/emulated/0/Music/a.mp3"); rows written through MediaFile keep the
 * path as the app gave it. A path that no longer exists cannot be resolved itself, so its nearest
 * existing folder is resolved and the rest of the path is appended to it.
 */
public class MediaStorePathConvert {

    private static final String TAG = "MediaStorePathConvert";

    private static MediaStorePathConvert sInstance;

    private final Context mContext;

    private MediaStorePathConvert(Context context) {
        // The application context is kept when there is one, so the process-wide instance does not
        // hold on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static synchronized MediaStorePathConvert getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaStorePathConvert(context);
        }
        return sInstance;
    }

    /**
     * Each path as given, followed by its resolved form when that differs. Duplicates are
     * dropped, so the result may be longer than the input, never shorter (except for repeated
     * input).
     */
    public String[] convert(String[] paths) {
        Set<String> result = new LinkedHashSet<String>();
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            result.add(path);
            // When resolve returns the path itself, the set drops the repeat, so an unchanged path
            // appears once.
            result.add(resolve(path));
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Each file as given, followed by a file with its resolved path when that differs.
     */
    public List<BaseFile> convert(List<BaseFile> files) {
        List<BaseFile> result = new ArrayList<BaseFile>();
        Set<String> seen = new LinkedHashSet<String>();
        for (BaseFile file : files) {
            String path = file.getPath();
            if (path == null) {
                continue;
            }
            // One seen set covers given and resolved paths alike. A resolved path equal to another
            // input's given path is therefore added once. E.g. "/sdcard/a" and
            // "/storage/emulated/0/a", with "/sdcard" linked there.
            if (seen.add(path)) {
                result.add(file);
            }
            String resolved = resolve(path);
            if (seen.add(resolved)) {
                result.add(new BaseFile(TFileFactory.newFile(mContext, resolved)));
            }
        }
        return result;
    }

    /**
     * The path with the links of its nearest existing folder resolved, e.g. "/sdcard/Music/a.mp3"
     * with "/sdcard" a link to "/storage/emulated/0" gives "/storage/emulated/0/Music/a.mp3". The
     * path is returned unchanged when no part of it exists or it cannot be resolved.
     */
    private String resolve(String path) {
        File existing = new File(path);
        StringBuilder rest = new StringBuilder();
        // Walks up until a part exists, prepending each missing name; for "/sdcard/Music/a.mp3"
        // with only "/sdcard" existing, rest becomes "/Music/a.mp3".
        while (existing != null && !existing.exists()) {
            rest.insert(0, File.separator + existing.getName());
            existing = existing.getParentFile();
        }
        // Reached only when not even the top of the path exists, such as a relative path none of
        // whose parts are found.
        if (existing == null) {
            return path;
        }
        try {
            String canonical = existing.getCanonicalPath();
            // Without this, "/" plus a rest of "/x" would give "//x"; trimmed, the result is "/x".
            if (canonical.endsWith(File.separator)) {
                // the root "/"
                canonical = canonical.substring(0, canonical.length() - 1);
            }
            return canonical + rest;
        } catch (IOException e) {
            Log.w(TAG, "cannot resolve " + path, e);
            return path;
        }
    }
}
