/*
 * Reads the songs of the MediaStore audio table and groups them by album, artist or year.
 * queryGroups queries two columns of every music row and counts rows per id in an
 * insertion-ordered map. It names each group once through describe. queryMusicFileData turns a
 * group type and id into a selection that picks the same rows, and queryMusic runs such a
 * selection and pages the result. The single instance holds no state; queryMusic and
 * SELECTION_MUSIC are also used by MusicFolders.
 */
package com.galrevik.filemanager.datacenter.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.CursorUtil;
import com.galrevik.filemanager.entities.MusicVo;
import com.galrevik.filemanager.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The songs of the MediaStore audio table, all of them or grouped by album, artist or year, read
 * from the tags the media scanner stored. Group types: 0 all songs, 1 album, 2 artist, 3 year.
 */
public class MusicGroup {
    private static final String TAG = "MusicGroup";

    private static final int GROUP_ALL = 0;
    private static final int GROUP_ALBUM = 1;
    private static final int GROUP_ARTIST = 2;
    private static final int GROUP_YEAR = 3;

    /** Songs only: ringtones, notifications, alarms, recordings and the like are left out. */
    static final String SELECTION_MUSIC = MediaStore.Audio.Media.IS_MUSIC + "!=0";

    /**
     * The _ID tie-break fixes the order of songs with the same title, so paging with start and
     * limit gives no repeats or gaps between calls.
     */
    private static final String ORDER_TITLE = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE, "
            + MediaStore.Audio.Media._ID;

    private static MusicGroup sInstance;

    /**
     * One album, artist or year: mId is the album id, the artist id or the year (0 for songs
     * without a year), mDescription the name shown, mItemsCount the number of its songs.
     */
    public static class GroupData {
        public long mId;
        public String mDescription;
        public int mItemsCount;

        public GroupData(long id, String description, int itemsCount) {
            mId = id;
            mDescription = description;
            mItemsCount = itemsCount;
        }
    }

    private MusicGroup() {
    }

    public static synchronized MusicGroup getInstance() {
        if (sInstance == null) {
            sInstance = new MusicGroup();
        }
        return sInstance;
    }

    /**
     * The albums (type 1), artists (2) or years (3) of the songs, ordered by name (years newest
     * first), each with its number of songs; null when the type is unknown or the MediaStore
     * cannot be read.
     */
    public List<GroupData> queryGroups(Context context, int type) {
        String idColumn;
        String nameColumn;
        switch (type) {
        case GROUP_ALBUM:
            idColumn = MediaStore.Audio.Media.ALBUM_ID;
            nameColumn = MediaStore.Audio.Media.ALBUM;
            break;
        case GROUP_ARTIST:
            idColumn = MediaStore.Audio.Media.ARTIST_ID;
            nameColumn = MediaStore.Audio.Media.ARTIST;
            break;
        case GROUP_YEAR:
            // For years one column serves as id and name, so the projection names YEAR twice and
            // the year's number becomes the group id.
            idColumn = MediaStore.Audio.Media.YEAR;
            nameColumn = MediaStore.Audio.Media.YEAR;
            break;
        default:
            Log.w(TAG, "unknown group type " + type);
            return null;
        }

        Map<Long, GroupData> groups = new LinkedHashMap<Long, GroupData>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { idColumn, nameColumn }, SELECTION_MUSIC, null, null);
            if (cursor == null) {
                return null;
            }
            if (CursorUtil.moveToFirst(cursor)) {
                do {
                    // A NULL id reads as 0, so songs without a year (or without an album or artist
                    // id) all fall into group 0, which the year selection for groupId 0 also
                    // picks.
                    long id = cursor.isNull(0) ? 0 : cursor.getLong(0);
                    GroupData group = groups.get(id);
                    if (group == null) {
                        // describe runs once per group, on its first row, so the name shown comes
                        // from that row even if later rows of the same id carry another spelling.
                        group = new GroupData(id, describe(context, type, id, cursor.getString(1)), 0);
                        groups.put(id, group);
                    }
                    group.mItemsCount++;
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the music groups of type " + type, e);
            // Null on failure, discarding the groups counted so far.
            return null;
        } finally {
            CursorUtil.close(cursor);
        }

        List<GroupData> list = new ArrayList<GroupData>(groups.values());
        if (type == GROUP_YEAR) {
            Collections.sort(list, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData lhs, GroupData rhs) {
                    // newest year first, songs without a year last
                    return lhs.mId == rhs.mId ? 0 : (lhs.mId > rhs.mId ? -1 : 1);
                }
            });
        } else {
            Collections.sort(list, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData lhs, GroupData rhs) {
                    return String.valueOf(lhs.mDescription).compareToIgnoreCase(String.valueOf(rhs.mDescription));
                }
            });
        }
        return list;
    }

    /**
     * The name a group shows: the album, the artist or the year; a localized word when the files
     * carry no such tag (the MediaStore then holds "&lt;unknown&gt;" or nothing).
     */
    private static String describe(Context context, int type, long id, String name) {
        // The name is trimmed before the comparison, so the unknown marker with surrounding spaces
        // still counts as missing, as do null and empty names.
        boolean unknown = StringUtils.isEmpty(name) || MediaStore.UNKNOWN_STRING.equals(name.trim());
        switch (type) {
        case GROUP_ALBUM:
            return unknown ? context.getString(R.string.unknown_album) : name;
        case GROUP_ARTIST:
            return unknown ? context.getString(R.string.unknown_singer) : name;
        default:
            // Years ignore the name and use the id: id 2019 shows "2019", id 0 the localized
            // unknown-year word.
            return id == 0 ? context.getString(R.string.unknown_year) : String.valueOf(id);
        }
    }

    /**
     * The songs of one group, ordered by title: type 0 gives all songs (groupId is not used),
     * 1 the songs of album groupId, 2 of artist groupId, 3 of year groupId (0: songs without a
     * year). start and limit page through them (-1 for both gives all). Null when the type is
     * unknown or the MediaStore cannot be read.
     */
    public List<MusicVo> queryMusicFileData(Context context, int groupType, long groupId, int start, int limit) {
        String selection = SELECTION_MUSIC;
        String[] args = null;
        switch (groupType) {
        case GROUP_ALL:
            break;
        case GROUP_ALBUM:
            selection += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            args = new String[] { String.valueOf(groupId) };
            break;
        case GROUP_ARTIST:
            selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[] { String.valueOf(groupId) };
            break;
        case GROUP_YEAR:
            // Year 0 must also match NULL, since queryGroups folded NULL years into group 0;
            // "YEAR=0" alone would leave those songs out.
            if (groupId == 0) {
                selection += " AND (" + MediaStore.Audio.Media.YEAR + " IS NULL OR "
                        + MediaStore.Audio.Media.YEAR + "=0)";
            } else {
                selection += " AND " + MediaStore.Audio.Media.YEAR + "=?";
                args = new String[] { String.valueOf(groupId) };
            }
            break;
        default:
            Log.w(TAG, "unknown group type " + groupType);
            return null;
        }
        // args is null exactly when the selection has no placeholder: type 0 and year 0.
        return queryMusic(context, selection, args, start, limit);
    }

    /**
     * The audio rows that match selection, ordered by title, from row start (-1: the first) and
     * at most limit of them (-1: all). Null when the MediaStore cannot be read.
     */
    static List<MusicVo> queryMusic(Context context, String selection, String[] args, int start, int limit) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicVo.PROJECTION, selection, args, ORDER_TITLE);
            if (cursor == null) {
                return null;
            }
            List<MusicVo> list = new ArrayList<MusicVo>();
            // Paging happens on the cursor: moveToPosition jumps to start, and fails for a start
            // at or past the end, giving an empty list; e.g. start 20, limit 10 reads rows 20 to
            // 29.
            if (cursor.moveToPosition(Math.max(start, 0))) {
                do {
                    // The limit is checked after each add and before moving on, so reading stops
                    // as soon as the page is full.
                    list.add(new MusicVo(cursor));
                } while ((limit < 0 || list.size() < limit) && cursor.moveToNext());
            }
            return list;
        } catch (RuntimeException e) {
            // The selection is logged with the error; its arguments are not.
            Log.w(TAG, "cannot read the songs: " + selection, e);
            return null;
        } finally {
            CursorUtil.close(cursor);
        }
    }
}
