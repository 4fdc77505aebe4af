/*
 * Reads document rows from the MediaStore files table into FileInfo objects. documentSelection
 * builds the WHERE clause for every caller. query narrows it further with a caller's own clause
 * and arguments, and queryDocuments is the form with no narrowing. DocumentFolders reuses
 * filesUri, documentSelection and ORDER_NEWEST_FIRST, so its folder counts cover exactly the rows
 * these lists show.
 */
package com.galrevik.filemanager.datacenter.doc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.entities.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every document on the device, read from the MediaStore files table. A document is a file of
 * one of the types the app shows with a document icon: text, PDF, rich text, Word, Excel (and
 * CSV tables) and PowerPoint files. Files under hidden folders (a name starting with '.') are
 * left out, as the media lists leave them out; files the user hid are listed, the screens leave
 * them out themselves.
 */
public class AllDocuments {
    private static final String TAG = "AllDocuments";

    /** The extensions of the document types, lower case. */
    static final String[] DOCUMENT_EXTS = {
            "txt", "pdf", "rtf", "doc", "docx", "xls", "xlsx", "csv", "ppt", "pptx"
    };

    /** Newest document first; the id keeps documents of the same time in a fixed order. */
    static final String ORDER_NEWEST_FIRST = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
            + MediaStore.Files.FileColumns._ID + " DESC";

    /** The MTP format code of folder rows. */
    private static final int FORMAT_ASSOCIATION = 0x3001;

    private final Context mContext;

    public AllDocuments(Context context) {
        mContext = context;
    }

    /**
     * All documents, newest first; an empty list when there are none or the MediaStore cannot be
     * read.
     */
    public List<FileInfo> queryDocuments() {
        // No extra selection, so the rows are exactly those documentSelection picks.
        return query(mContext, null, null);
    }

    static Uri filesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * The selection of document rows: no folder rows, a document extension (SQL LIKE ignores the
     * case of ASCII letters) and no hidden folder on the path.
     */
    static String documentSelection() {
        StringBuilder sb = new StringBuilder();
        // Rows with a NULL format are kept explicitly, since the comparison alone would drop them:
        // in SQL, NULL != x is not true.
        sb.append("(").append(MediaStore.Files.FileColumns.FORMAT).append(" IS NULL OR ")
                .append(MediaStore.Files.FileColumns.FORMAT).append("!=").append(FORMAT_ASSOCIATION).append(")");
        sb.append(" AND (");
        for (int i = 0; i < DOCUMENT_EXTS.length; i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            // Each extension gives a clause like "_data LIKE '%.pdf'"; the leading dot keeps a
            // name such as "notpdf" from matching.
            sb.append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.").append(DOCUMENT_EXTS[i]).append("'");
        }
        // "%/.%" matches any path with a component starting with a dot. So both
        // "/sdcard/.cache/a.pdf" and the hidden file "/sdcard/.a.pdf" are left out.
        sb.append(") AND ").append(MediaStore.Files.FileColumns.DATA).append(" NOT LIKE '%/.%'");
        return sb.toString();
    }

    /**
     * The documents that also meet selection (null for all), newest first.
     */
    static List<FileInfo> query(Context context, String selection, String[] selectionArgs) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        String where = documentSelection();
        if (selection != null) {
            where = "(" + selection + ") AND " + where;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(filesUri(), FileInfo.PROJECTION, where,
                    selectionArgs, ORDER_NEWEST_FIRST);
            if (CursorUtil.moveToFirst(cursor)) {
                do {
                    FileInfo info = new FileInfo(cursor);
                    // Rows without a path are skipped, so every FileInfo returned has one;
                    // DocumentFolders relies on this when it takes the parent of each path.
                    if (info.getPath() != null) {
                        list.add(info);
                    }
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // A failure part way keeps the documents read before it, so the list may be partial
            // rather than empty.
            Log.w(TAG, "cannot read the documents", e);
        } finally {
            CursorUtil.close(cursor);
        }
        return list;
    }
}
