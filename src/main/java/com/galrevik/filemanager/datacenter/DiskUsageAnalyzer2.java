/*
 * Picks the storage folder through getStorageDir on each call, then walks its whole tree without
 * recursion, adding each file's length to a slot chosen by its name. The four typed totals are
 * taken as measured. Other is the volume's used space minus them, so files the walk cannot reach
 * still count as other. Free and total space come from the volume, not from the walk.
 */
package com.galrevik.filemanager.datacenter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Space of the storage the file manager works on, the primary external storage (the data
 * partition when no external storage is there): its free and total bytes for the usage ring of
 * the home screen, and the bytes each kind of file takes for the pie that DiskUsageCache keeps.
 */
public class DiskUsageAnalyzer2 {
    private static final String TAG = "DiskUsageAnalyzer2";

    /**
     * Keys of getDiskUsage, as DiskUsageCache colours them. 4 has no colour in the pie, so no
     * kind uses it: apps count as other.
     */
    static final int TYPE_OTHER = 0;
    static final int TYPE_MUSIC = 1;
    static final int TYPE_PIC = 2;
    static final int TYPE_VIDEO = 3;
    static final int TYPE_DOC = 5;

    /**
     * Video is known by extension only, compared in lower case.
     */
    private static final Set<String> VIDEO_EXTS = new HashSet<String>(Arrays.asList("mp4", "3gp", "3gpp", "3g2",
            "mkv", "webm", "avi", "mov", "wmv", "asf", "flv", "m4v", "mpeg", "mpg", "vob", "ts", "rm", "rmvb"));

    /** The document types of the documents screen: text, PDF, rich text, Word, Excel, CSV, PowerPoint. */
    private static final Set<String> DOC_EXTS = new HashSet<String>(Arrays.asList("txt", "pdf", "rtf", "doc",
            "docx", "xls", "xlsx", "csv", "ppt", "pptx"));

    /**
     * Bytes an app may still write to the storage.
     */
    public static double getFreeSpace() {
        // Uses getUsableSpace, so space the volume holds back from apps counts as used.
        return getStorageDir().getUsableSpace();
    }

    /**
     * Size of the storage in bytes.
     */
    public static long getTotalSpace() {
        return getStorageDir().getTotalSpace();
    }

    /**
     * Bytes taken by music (1), pictures (2), videos (3) and documents (5) under the storage,
     * and by everything else that uses the storage (0): the used space less the four kinds. The
     * whole folder tree is read, so call this off the main thread.
     */
    public static SparseArray<Double> getDiskUsage(Context context) {
        File root = getStorageDir();
        // Indexed by type: six slots, 0 to 5, and slot 4 is never filled.
        double[] sizes = new double[TYPE_DOC + 1];
        Set<String> seen = new HashSet<String>();
        // A stack of folders still to read, used instead of recursion, so deep trees cannot
        // overflow the call stack.
        Deque<File> dirs = new ArrayDeque<File>();
        dirs.push(root);
        while (!dirs.isEmpty()) {
            File dir = dirs.pop();
            // A link may lead back up the tree: each real folder is read once.
            if (!seen.add(canonicalPath(dir))) {
                continue;
            }
            File[] children = dir.listFiles();
            // null when the folder cannot be read; it is skipped, and its contents end up in
            // other.
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // isDirectory follows links, so a link to a folder is pushed and then caught by
                // the canonical check.
                if (child.isDirectory()) {
                    dirs.push(child);
                } else {
                    sizes[typeOf(child.getName())] += child.length();
                }
            }
        }
        // Example: total 64 GB and free 20 GB give 44 GB used; with 30 GB of typed files, other is
        // 14 GB. If the typed sum exceeds used, other is held at 0.
        double used = getTotalSpace() - getFreeSpace();
        double typed = sizes[TYPE_MUSIC] + sizes[TYPE_PIC] + sizes[TYPE_VIDEO] + sizes[TYPE_DOC];
        SparseArray<Double> usage = new SparseArray<Double>();
        usage.put(TYPE_OTHER, Math.max(0d, used - typed));
        usage.put(TYPE_MUSIC, sizes[TYPE_MUSIC]);
        usage.put(TYPE_PIC, sizes[TYPE_PIC]);
        usage.put(TYPE_VIDEO, sizes[TYPE_VIDEO]);
        usage.put(TYPE_DOC, sizes[TYPE_DOC]);
        Log.d(TAG, "usage of " + root + ": " + usage);
        return usage;
    }

    private static int typeOf(String name) {
        // The order settles overlaps: FileUtils' audio test comes before its image test, then the
        // extension sets. When neither test matches, "Clip.MP4" lowercases to mp4 and counts as
        // video.
        if (FileUtils.isAudio(name)) {
            return TYPE_MUSIC;
        }
        if (FileUtils.isImg(name)) {
            return TYPE_PIC;
        }
        String ext = FileUtils.getExtFromFilename(name).toLowerCase(Locale.US);
        if (VIDEO_EXTS.contains(ext)) {
            return TYPE_VIDEO;
        }
        if (DOC_EXTS.contains(ext)) {
            return TYPE_DOC;
        }
        return TYPE_OTHER;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // If links cannot be resolved, the absolute path is used; a folder is still read once
            // under that path, but a link to it may be walked again.
            return file.getAbsolutePath();
        }
    }

    /**
     * The external storage the browser opens at, or the data partition when the external
     * storage is missing or reports no size.
     */
    private static File getStorageDir() {
        File sdcard = new File(FileUtils.getSdCardDir());
        // Checked on every call, so storage mounted or removed later is seen.
        if (sdcard.exists() && sdcard.getTotalSpace() > 0) {
            return sdcard;
        }
        return Environment.getDataDirectory();
    }
}
