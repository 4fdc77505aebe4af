/*
 * Collects the sounds the phone can ring with by querying the MediaStore audio table on the
 * internal volume and then the external one, under one selection. Rows are merged into a
 * LinkedHashMap keyed by path, so a file listed on both volumes keeps its internal copy. The
 * merged sounds are then sorted by title and cut to the requested page by page. Each getRingtones
 * call runs fresh queries; the only state kept between calls is the Context.
 */
package com.galrevik.filemanager.datacenter.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.entities.MusicVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sounds the phone can ring with: the rows of the MediaStore audio tables marked as ringtone,
 * notification or alarm sound. The system's own sounds are on the internal volume and the user's
 * on the external one, so both are read; a file listed on both counts once.
 */
public class RingtonesRender {
    private static final String TAG = "RingtonesRender";

    /**
     * A row counts when any one of the three flags is nonzero; the selection has no arguments, so
     * null is passed for them.
     */
    private static final String SELECTION_RINGTONES = MediaStore.Audio.Media.IS_RINGTONE + "!=0 OR "
            + MediaStore.Audio.Media.IS_NOTIFICATION + "!=0 OR " + MediaStore.Audio.Media.IS_ALARM + "!=0";

    private final Context mContext;

    public RingtonesRender(Context context) {
        mContext = context;
    }

    /**
     * The ringtone, notification and alarm sounds ordered by title, from row start (-1: the first)
     * and at most limit of them (-1: all); null when no volume can be read.
     */
    public List<MusicVo> getRingtones(int start, int limit) {
        Map<String, MusicVo> sounds = new LinkedHashMap<String, MusicVo>();
        // Set as soon as any volume returns a cursor, even an empty one, so "no sounds" gives an
        // empty list and "no volume readable" gives null.
        boolean read = false;
        for (Uri uri : new Uri[] { MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI }) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(uri, MusicVo.PROJECTION,
                        SELECTION_RINGTONES, null, null);
                if (cursor == null) {
                    continue;
                }
                read = true;
                if (CursorUtil.moveToFirst(cursor)) {
                    do {
                        MusicVo sound = new MusicVo(cursor);
                        // Rows without a path are dropped because the path is the key; a later row
                        // with a path already present is skipped, which keeps the internal copy.
                        if (sound.getPath() != null && !sounds.containsKey(sound.getPath())) {
                            sounds.put(sound.getPath(), sound);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                // A failure on one volume is only logged, so the other volume is still read and
                // what was merged before the failure stays.
                Log.w(TAG, "cannot read the ringtones of " + uri, e);
            } finally {
                CursorUtil.close(cursor);
            }
        }
        if (!read) {
            return null;
        }

        List<MusicVo> list = new ArrayList<MusicVo>(sounds.values());
        Collections.sort(list, new Comparator<MusicVo>() {
            @Override
            public int compare(MusicVo lhs, MusicVo rhs) {
                // String.valueOf turns a null title into the text "null", so such a sound sorts
                // among the N titles instead of throwing.
                return String.valueOf(lhs.getTitle()).compareToIgnoreCase(String.valueOf(rhs.getTitle()));
            }
        });
        return page(list, start, limit);
    }

    /**
     * The part of list from start (-1: the first) with at most limit entries (-1: all).
     */
    static List<MusicVo> page(List<MusicVo> list, int start, int limit) {
        // start -1 becomes 0, and a start past the end becomes the size, which yields an empty
        // page.
        int from = Math.min(Math.max(start, 0), list.size());
        // With 10 sounds, start 8 and limit 5: from is 8 and to is min(10, 13) = 10, so two sounds
        // are returned; limit 0 gives an empty page.
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        // subList is only a view of list, so its entries are copied into a list of their own.
        return new ArrayList<MusicVo>(list.subList(from, to));
    }
}
