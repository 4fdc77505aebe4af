/*
 * Lists downloaded files from disk rather than the MediaStore. It walks each folder
 * DownloadPathManager returns and keeps the plain visible files directly inside it. It drops
 * duplicates, sorts the result and cuts the requested page from it. Every call rescans the
 * folders; nothing is cached between pages.
 */
package com.galrevik.filemanager.datacenter.download;

import android.content.Context;
import android.util.Log;

import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.datacenter.DownloadPathManager;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The downloaded files: the files lying in the download folders that DownloadPathManager keeps
 * (the system download folders that exist and the user's own), newest first. Sub-folders and
 * hidden files (a name starting with '.') are not listed, and a file reached through two folders
 * of the list is listed once.
 */
public class DownloadRender {
    private static final String TAG = "DownloadRender";

    private final Context mContext;

    public DownloadRender(Context context) {
        mContext = context;
    }

    /**
     * The downloaded files from position start on, at most limit of them; -1 for start or limit
     * means from the first, or all. An empty list when there are none.
     */
    public List<BaseFile> getDownloadFiles(int start, int limit) {
        List<BaseFile> files = new ArrayList<BaseFile>();
        Set<String> seen = new HashSet<String>();
        for (DownloadPathManager.PathData pathData : DownloadPathManager.getPathList(mContext)) {
            // the "add other" entry at the end has no path
            if (pathData.path == null) {
                continue;
            }
            TFile folder = TFileFactory.newFile(mContext, pathData.path);
            // Paths that no longer exist or are not folders are skipped quietly; only a folder
            // that cannot be listed is logged.
            if (folder == null || !folder.isDirectory()) {
                continue;
            }
            TFile[] children = folder.listFiles();
            if (children == null) {
                Log.w(TAG, "cannot list " + pathData.path);
                continue;
            }
            for (TFile child : children) {
                String name = child.getName();
                if (child.isDirectory() || name == null || name.startsWith(".")) {
                    continue;
                }
                // Local files are keyed by their canonical path, so one file seen through two
                // linked download folders counts once; other paths are keyed as given.
                String key = FileUtils.isLocalPath(child.getPath())
                        ? TEnvironment.getCanonicalFile(child.getPath()) : child.getPath();
                if (seen.add(key)) {
                    files.add(new BaseFile(child));
                }
            }
        }

        Collections.sort(files, new Comparator<BaseFile>() {
            @Override
            public int compare(BaseFile lhs, BaseFile rhs) {
                if (lhs.getModifyTime() != rhs.getModifyTime()) {
                    // Newer modify time first; equal times fall back to the name, case ignored, so
                    // the order is the same on every call and pages do not overlap.
                    return lhs.getModifyTime() < rhs.getModifyTime() ? 1 : -1;
                }
                return String.valueOf(lhs.getFileName()).compareToIgnoreCase(String.valueOf(rhs.getFileName()));
            }
        });

        // E.g. 12 files, start 5, limit 10: from is 5 and to is min(12, 15) = 12, giving 7 files;
        // a start past the end gives an empty page.
        int from = start < 0 ? 0 : Math.min(start, files.size());
        int to = limit < 0 ? files.size() : Math.min(files.size(), from + limit);
        // Copied so the page is not a view backed by the full sorted list.
        return new ArrayList<BaseFile>(files.subList(from, to));
    }
}
