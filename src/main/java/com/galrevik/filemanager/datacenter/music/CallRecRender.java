/*
 * Finds recordings by scanning fixed recorder folders under the external storage, then enriches
 * them with MediaStore data. getRecordings calls collect on each existing folder, sharing one list
 * of files and one set of visited folders. queryIndexed then fetches the audio rows of the folders
 * those files lie in. Files without a row are described from the file itself, with readDuration
 * opening each one. The result is sorted newest first and paged by RingtonesRender.page. Every
 * call rescans and queries again; nothing is kept between calls.
 */
package com.galrevik.filemanager.datacenter.music;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recordings on the phone: the sound files in the folders that call recorders and voice
 * recorders save into, under the external storage. The files are found on disk, since recorders
 * often keep them out of the media library; the MediaStore row of a file, when there is one,
 * gives its playing time.
 */
public class CallRecRender {
    private static final String TAG = "CallRecRender";

    /** The folders, relative to the external storage, that the usual recorders save into. */
    private static final String[] RECORDER_FOLDERS = {
            "CallRecordings", "Call Recordings", "CallRecorder", "CallRecord", "PhoneRecord",
            "Recordings", "Recorder", "Record", "Voice Recorder", "VoiceRecorder", "Sounds",
            "MIUI/sound_recorder", "Music/Recordings"
    };

    /** How deep below a recorder folder files are looked for (e.g. Recordings/Call/x.amr). */
    private static final int MAX_DEPTH = 3;

    private final Context mContext;

    public CallRecRender(Context context) {
        mContext = context;
    }

    /**
     * The recordings, newest first, from row start (-1: the first) and at most limit of them
     * (-1: all); an empty list when there are none.
     */
    public List<MusicVo> getRecordings(int start, int limit) {
        // Folders that do not exist are skipped, so a phone with no recorder folder gives an empty
        // list.
        File root = Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<File>();
        Set<String> seen = new HashSet<String>();
        for (String name : RECORDER_FOLDERS) {
            File folder = new File(root, name);
            if (folder.isDirectory()) {
                // Depth starts at 0 for the recorder folder itself.
                collect(folder, 0, files, seen);
            }
        }

        Map<String, MusicVo> indexed = queryIndexed(files);
        List<MusicVo> list = new ArrayList<MusicVo>();
        for (File file : files) {
            // The lookup needs the MediaStore path to equal the file's absolute path exactly; a
            // file whose row holds another form of the path is described from disk instead.
            MusicVo vo = indexed.get(file.getAbsolutePath());
            if (vo == null) {
                // Reading the playing time opens the file, so this branch is the slow one, taken
                // for every recording the media library does not hold.
                vo = new MusicVo(file.getAbsolutePath(), file.getName(), file.length(),
                        file.lastModified(), readDuration(file));
            }
            list.add(vo);
        }
        Collections.sort(list, new Comparator<MusicVo>() {
            @Override
            public int compare(MusicVo lhs, MusicVo rhs) {
                long l = lhs.getModifyTime();
                long r = rhs.getModifyTime();
                // Newer first; equal times fall back to the name with case ignored, so pages cut
                // from the list stay stable between calls.
                return l == r ? String.valueOf(lhs.getFileName()).compareToIgnoreCase(rhs.getFileName())
                        : (l > r ? -1 : 1);
            }
        });
        return RingtonesRender.page(list, start, limit);
    }

    /**
     * Adds the sound files under folder; a folder reached twice (Music/Recordings inside
     * Recordings' tree, a link) is read once.
     */
    private void collect(File folder, int depth, List<File> files, Set<String> seen) {
        String key;
        try {
            // The canonical path gives a folder reached through a link the same key as its target;
            // the absolute path is a fallback that only catches repeats of the same spelling.
            key = folder.getCanonicalPath();
        } catch (IOException e) {
            key = folder.getAbsolutePath();
        }
        if (!seen.add(key)) {
            return;
        }
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // With MAX_DEPTH 3, files are collected up to three folders below a recorder
                // folder, e.g. Recordings/a/b/c/x.amr; deeper folders are not entered.
                if (depth < MAX_DEPTH) {
                    collect(child, depth + 1, files, seen);
                }
            } else if (FileUtils.isAudio(child.getName()) && child.length() > 0) {
                files.add(child);
            }
        }
    }

    /**
     * The MediaStore rows of the given files, by path.
     */
    private Map<String, MusicVo> queryIndexed(List<File> files) {
        Map<String, MusicVo> map = new HashMap<String, MusicVo>();
        if (files.isEmpty()) {
            return map;
        }
        Set<String> paths = new HashSet<String>();
        Set<String> folders = new HashSet<String>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
            // One query per parent folder rather than per file, so many recordings in one folder
            // cost a single query.
            folders.add(file.getParent());
        }
        for (String folder : folders) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicVo.PROJECTION, MediaStore.Audio.Media.DATA + " LIKE ?",
                        new String[] { folder + "/%" }, null);
                if (CursorUtil.moveToFirst(cursor)) {
                    do {
                        MusicVo vo = new MusicVo(cursor);
                        if (paths.contains(vo.getPath())) {
                            map.put(vo.getPath(), vo);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                // A failed folder only loses its rows; its files are then described from disk like
                // files without a row.
                Log.w(TAG, "cannot read the media rows of " + folder, e);
            } finally {
                CursorUtil.close(cursor);
            }
        }
        return map;
    }

    /**
     * The playing time in milliseconds of a file the MediaStore does not list; 0 when unknown.
     */
    private long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A duration that is not a number throws NumberFormatException, a RuntimeException,
            // and so also gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.d(TAG, "no playing time for " + file);
            return 0;
        } finally {
            try {
                // Released in finally so the retriever is freed on every path; a failing release
                // is only logged.
                retriever.release();
            } catch (Exception e) {
                Log.d(TAG, "release failed", e);
            }
        }
    }
}
