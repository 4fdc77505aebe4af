package com.galrevik.filemanager.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galrevik.filemanager.id3.Id3Picker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the system's media provider (android.provider.MediaStore, authority "media"),
 * which the Robolectric host does not have. It answers the app's queries on the images, video,
 * audio and files tables, and inserts, updates and deletes rows as datacenter.MediaStoreUpdater
 * and common.MediaFile do on a phone.
 *
 * The rows come from the real files under Environment.getExternalStorageDirectory(): before each
 * query, update and delete the provider walks that directory the way the media scanner would
 * (rows for new files, new facts for changed files, no rows for files that are gone), so a file a
 * test or the app wrote is listed at once. The rows live in an in-memory SQLite table, so
 * selection, selectionArgs and sortOrder have their real SQL meaning. Facts come from the files:
 * the type from the name's extension, picture size, EXIF time taken and orientation, playing time
 * of MP4/3GP/M4A, WAV and MP3 files, and the MP3 tags read by id3.Id3Picker (the platform's
 * MediaMetadataRetriever only answers what a test registered with Robolectric).
 *
 * Like the platform, the files under a folder holding ".nomedia" and under hidden folders are in
 * the files table only, not in the images, video and audio tables; Android/data and Android/obb
 * are not walked. Deleting a row deletes its file (a folder only when it is empty). Every volume
 * name in a URI ("external", "external_primary", "internal") addresses the same rows: the host's
 * external storage lies outside /storage, so the platform calls its paths "internal".
 *
 * Tests and the starter register it with Robolectric (see MediaStoreStandInInstaller under
 * src/test/java).
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String TAG = "MediaStoreStandIn";

    public static final String AUTHORITY = "media";

    private static final int MEDIA_TYPE_NONE = 0;
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_VIDEO = 3;
    private static final int MEDIA_TYPE_PLAYLIST = 4;
    private static final int MEDIA_TYPE_DOCUMENT = 6;
    /** The MTP format code the platform gives folder rows. */
    private static final int FORMAT_ASSOCIATION = 0x3001;

    /** URI kinds; the item kinds (a row by its id) have even numbers. */
    private static final int FILES = 1;
    private static final int FILES_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGES_ID = 4;
    private static final int VIDEO = 5;
    private static final int VIDEO_ID = 6;
    private static final int AUDIO = 7;
    private static final int AUDIO_ID = 8;
    private static final int ALBUMS = 9;
    private static final int ALBUMS_ID = 10;
    private static final int ARTISTS = 11;
    private static final int ARTISTS_ID = 12;
    private static final int ALBUMART = 13;
    private static final int ALBUMART_ID = 14;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "*/file", FILES);
        sMatcher.addURI(AUTHORITY, "*/file/#", FILES_ID);
        sMatcher.addURI(AUTHORITY, "*/images/media", IMAGES);
        sMatcher.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
        sMatcher.addURI(AUTHORITY, "*/video/media", VIDEO);
        sMatcher.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/media", AUDIO);
        sMatcher.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        sMatcher.addURI(AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        sMatcher.addURI(AUTHORITY, "*/audio/artists/#", ARTISTS_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/albumart", ALBUMART);
        sMatcher.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART_ID);
    }

    private static final String TABLE_FILES = "files";
    private static final String TABLE_ALBUMART = "album_art";
    private static final String TABLE_ALBUM_KEYS = "album_keys";
    private static final String TABLE_ARTIST_KEYS = "artist_keys";

    /** The columns of the files table, as the platform names them; the type tables are views. */
    private static final String FILES_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "_data TEXT UNIQUE,"
            + "_size INTEGER,"
            + "_display_name TEXT,"
            + "title TEXT,"
            + "mime_type TEXT,"
            + "media_type INTEGER DEFAULT 0,"
            + "format INTEGER,"
            + "parent INTEGER DEFAULT 0,"
            + "date_added INTEGER,"
            + "date_modified INTEGER,"
            + "datetaken INTEGER,"
            + "bucket_id INTEGER,"
            + "bucket_display_name TEXT,"
            + "relative_path TEXT,"
            + "volume_name TEXT,"
            + "width INTEGER,"
            + "height INTEGER,"
            + "orientation INTEGER DEFAULT 0,"
            + "resolution TEXT,"
            + "latitude REAL,"
            + "longitude REAL,"
            + "description TEXT,"
            + "tags TEXT,"
            + "category TEXT,"
            + "language TEXT,"
            + "is_private INTEGER,"
            + "mini_thumb_magic INTEGER,"
            + "bookmark INTEGER,"
            + "duration INTEGER,"
            + "artist TEXT,"
            + "artist_id INTEGER,"
            + "artist_key TEXT,"
            + "album TEXT,"
            + "album_id INTEGER,"
            + "album_key TEXT,"
            + "album_artist TEXT,"
            + "composer TEXT,"
            + "genre TEXT,"
            + "track INTEGER,"
            + "year INTEGER,"
            + "title_key TEXT,"
            + "is_music INTEGER DEFAULT 0,"
            + "is_podcast INTEGER DEFAULT 0,"
            + "is_ringtone INTEGER DEFAULT 0,"
            + "is_alarm INTEGER DEFAULT 0,"
            + "is_notification INTEGER DEFAULT 0,"
            + "is_audiobook INTEGER DEFAULT 0,"
            + "is_recording INTEGER DEFAULT 0,"
            + "is_pending INTEGER DEFAULT 0,"
            + "is_trashed INTEGER DEFAULT 0,"
            + "is_favorite INTEGER DEFAULT 0,"
            + "is_download INTEGER DEFAULT 0,"
            + "is_drm INTEGER DEFAULT 0,"
            + "owner_package_name TEXT";

    /** The platform's value for a tag the file does not carry. */
    private static final String UNKNOWN_STRING = "<unknown>";

    private static final Map<String, String> sMimeTypes = new HashMap<String, String>();

    static {
        String[] pairs = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg", "png", "image/png",
                "gif", "image/gif", "bmp", "image/x-ms-bmp", "wbmp", "image/vnd.wap.wbmp",
                "webp", "image/webp", "heic", "image/heif", "heif", "image/heif", "dng", "image/x-adobe-dng",
                "mp3", "audio/mpeg", "mpga", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "wav", "audio/x-wav", "amr", "audio/amr", "awb", "audio/amr-wb", "wma", "audio/x-ms-wma",
                "ogg", "audio/ogg", "oga", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac",
                "mid", "audio/midi", "midi", "audio/midi", "xmf", "audio/midi", "rtttl", "audio/midi",
                "imy", "audio/imelody", "ota", "audio/midi", "mka", "audio/x-matroska",
                "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls", "wpl", "application/vnd.ms-wpl",
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3gpp", "video/3gpp",
                "3g2", "video/3gpp2", "3gpp2", "video/3gpp2", "mkv", "video/x-matroska",
                "webm", "video/webm", "ts", "video/mp2ts", "avi", "video/avi", "wmv", "video/x-ms-wmv",
                "asf", "video/x-ms-asf", "mov", "video/quicktime", "flv", "video/x-flv",
                "mpg", "video/mpeg", "mpeg", "video/mpeg", "vob", "video/mpeg",
                "txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
                "csv", "text/csv", "pdf", "application/pdf", "rtf", "application/rtf",
                "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "odt", "application/vnd.oasis.opendocument.text",
                "ods", "application/vnd.oasis.opendocument.spreadsheet",
                "odp", "application/vnd.oasis.opendocument.presentation",
                "epub", "application/epub+zip", "chm", "application/vnd.ms-htmlhelp",
                "zip", "application/zip", "rar", "application/rar", "7z", "application/x-7z-compressed",
                "gz", "application/gzip", "tar", "application/x-tar",
                "apk", "application/vnd.android.package-archive"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            sMimeTypes.put(pairs[i], pairs[i + 1]);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE_FILES + " (" + FILES_COLUMNS + ")");
        mDb.execSQL("CREATE INDEX files_parent ON " + TABLE_FILES + " (parent)");
        mDb.execSQL("CREATE INDEX files_bucket ON " + TABLE_FILES + " (bucket_id)");
        mDb.execSQL("CREATE TABLE " + TABLE_ALBUMART + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " album_id INTEGER UNIQUE, _data TEXT)");
        mDb.execSQL("CREATE TABLE " + TABLE_ALBUM_KEYS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        mDb.execSQL("CREATE TABLE " + TABLE_ARTIST_KEYS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        mDb.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_IMAGE);
        mDb.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_VIDEO);
        mDb.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_AUDIO);
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key,"
                + " MIN(artist) AS artist, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear,"
                + " (SELECT _data FROM album_art WHERE album_art.album_id=audio.album_id) AS album_art"
                + " FROM audio GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        return true;
    }

    // ------------------------------------------------------------------ ContentProvider

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        scanStorage();
        String view;
        String idColumn = "_id";
        switch (match) {
            case FILES:
            case FILES_ID:
                view = TABLE_FILES;
                break;
            case IMAGES:
            case IMAGES_ID:
                view = "images";
                break;
            case VIDEO:
            case VIDEO_ID:
                view = "video";
                break;
            case AUDIO:
            case AUDIO_ID:
                view = "audio";
                break;
            case ALBUMS:
            case ALBUMS_ID:
                view = "albums";
                break;
            case ARTISTS:
            case ARTISTS_ID:
                view = "artists";
                break;
            default:
                view = TABLE_ALBUMART;
                idColumn = "album_id";
                break;
        }
        String where = whereOf(uri, match, idColumn, selection);
        Cursor cursor = mDb.query(view, projection, where, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        try {
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            int columns = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row[i] = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        default:
                            row[i] = null;
                            break;
                    }
                }
                result.addRow(row);
            }
            result.setNotificationUri(getContext().getContentResolver(), uri);
            return result;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues given = values == null ? new ContentValues() : new ContentValues(values);
        if (match == ALBUMART || match == ALBUMART_ID) {
            if (match == ALBUMART_ID) {
                given.put("album_id", ContentUris.parseId(uri));
            }
            if (!given.containsKey("album_id")) {
                throw new IllegalArgumentException("album_id is needed to insert into " + uri);
            }
            mDb.insertWithOnConflict(TABLE_ALBUMART, null, given, SQLiteDatabase.CONFLICT_REPLACE);
            notifyChanged(uri);
            return ContentUris.withAppendedId(tableUri(uri, ALBUMART), given.getAsLong("album_id"));
        }
        if (match == ALBUMS || match == ALBUMS_ID || match == ARTISTS || match == ARTISTS_ID) {
            throw new UnsupportedOperationException("cannot insert into " + uri);
        }
        String path = given.getAsString("_data");
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("_data is needed to insert into " + uri);
        }
        path = new File(path).getAbsolutePath();
        given.put("_data", path);
        int mediaType = mediaTypeOfTable(match);
        if (mediaType != MEDIA_TYPE_NONE && !given.containsKey("media_type")) {
            given.put("media_type", mediaType);
        }

        long id = findId(path);
        if (id > 0) {
            mDb.update(TABLE_FILES, given, "_id=" + id, null);
        } else {
            ContentValues row = new ContentValues();
            File file = new File(path);
            long parentId = ensureFolderRows(file.getParentFile());
            putPathFacts(row, file, parentId, file.isDirectory(), !isMediaFolder(file.getParentFile()));
            if (file.exists()) {
                putContentFacts(row, file);
            }
            row.put("date_added", System.currentTimeMillis() / 1000);
            row.putAll(given);
            id = mDb.insert(TABLE_FILES, null, row);
            if (id < 0) {
                return null;
            }
        }
        notifyChanged(uri);
        return ContentUris.withAppendedId(tableUri(uri, match), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        scanStorage();
        int count;
        if (match == ALBUMART || match == ALBUMART_ID) {
            count = mDb.update(TABLE_ALBUMART, values, whereOf(uri, match, "album_id", selection), selectionArgs);
        } else if (match == ALBUMS || match == ALBUMS_ID || match == ARTISTS || match == ARTISTS_ID) {
            throw new UnsupportedOperationException("cannot update " + uri);
        } else {
            count = mDb.update(TABLE_FILES, values, whereOfFiles(uri, match, selection), selectionArgs);
        }
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        scanStorage();
        if (match == ALBUMART || match == ALBUMART_ID) {
            int count = mDb.delete(TABLE_ALBUMART, whereOf(uri, match, "album_id", selection), selectionArgs);
            if (count > 0) {
                notifyChanged(uri);
            }
            return count;
        }
        if (match == ALBUMS || match == ALBUMS_ID || match == ARTISTS || match == ARTISTS_ID) {
            throw new UnsupportedOperationException("cannot delete from " + uri);
        }
        String where = whereOfFiles(uri, match, selection);
        List<Long> ids = new ArrayList<Long>();
        List<String> paths = new ArrayList<String>();
        Cursor cursor = mDb.query(TABLE_FILES, new String[] { "_id", "_data" }, where, selectionArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                paths.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        // as on a phone, the file goes with its row; a folder only when it is empty
        for (String path : paths) {
            File file = path == null ? null : new File(path);
            if (file != null && file.exists() && !file.delete()) {
                Log.d(TAG, "kept " + path + " whose row is deleted");
            }
        }
        for (Long id : ids) {
            mDb.delete(TABLE_FILES, "_id=" + id, null);
        }
        if (!ids.isEmpty()) {
            notifyChanged(uri);
        }
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ALBUMS_ID:
                return "vnd.android.cursor.item/album";
            case ARTISTS_ID:
                return "vnd.android.cursor.item/artist";
            case ALBUMART:
            case ALBUMART_ID:
                return "image/jpeg";
            case FILES:
                return "vnd.android.cursor.dir/file";
            default:
                synchronized (this) {
                    Cursor cursor = mDb.query(TABLE_FILES, new String[] { "mime_type" },
                            "_id=" + ContentUris.parseId(uri), null, null, null, null);
                    try {
                        return cursor.moveToFirst() ? cursor.getString(0) : null;
                    } finally {
                        cursor.close();
                    }
                }
        }
    }

    /**
     * Opens the file of a row. For album art the file is made first when it is missing (the
     * platform writes the art there), together with its folders.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        String path;
        if (match == ALBUMART_ID) {
            path = stringOf(TABLE_ALBUMART, "_data", "album_id=" + ContentUris.parseId(uri));
        } else if (match == FILES_ID || match == IMAGES_ID || match == VIDEO_ID || match == AUDIO_ID) {
            path = stringOf(TABLE_FILES, "_data", "_id=" + ContentUris.parseId(uri));
        } else {
            throw new FileNotFoundException("no file for " + uri);
        }
        if (path == null) {
            throw new FileNotFoundException("no row for " + uri);
        }
        File file = new File(path);
        if (match == ALBUMART_ID || mode.contains("w")) {
            ensureFile(file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    /**
     * The selection in parentheses, as the platform wraps it, and for an item URI its id.
     */
    private static String whereOf(Uri uri, int match, String idColumn, String selection) {
        List<String> parts = new ArrayList<String>();
        if (match % 2 == 0) {
            parts.add(idColumn + "=" + ContentUris.parseId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /**
     * whereOf for the files table, limited to the media type of the URI's table.
     */
    private static String whereOfFiles(Uri uri, int match, String selection) {
        String where = whereOf(uri, match, "_id", selection);
        int mediaType = mediaTypeOfTable(match);
        if (mediaType == MEDIA_TYPE_NONE) {
            return where;
        }
        return "media_type=" + mediaType + (where == null ? "" : " AND " + where);
    }

    private static int mediaTypeOfTable(int match) {
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                return MEDIA_TYPE_IMAGE;
            case VIDEO:
            case VIDEO_ID:
                return MEDIA_TYPE_VIDEO;
            case AUDIO:
            case AUDIO_ID:
                return MEDIA_TYPE_AUDIO;
            default:
                return MEDIA_TYPE_NONE;
        }
    }

    /**
     * The collection URI of a table on the volume that uri names, for example
     * content://media/external/images/media.
     */
    private static Uri tableUri(Uri uri, int match) {
        String volume = uri.getPathSegments().get(0);
        String path;
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                path = "images/media";
                break;
            case VIDEO:
            case VIDEO_ID:
                path = "video/media";
                break;
            case AUDIO:
            case AUDIO_ID:
                path = "audio/media";
                break;
            case ALBUMART:
            case ALBUMART_ID:
                path = "audio/albumart";
                break;
            default:
                path = "file";
                break;
        }
        return Uri.parse("content://" + AUTHORITY + "/" + volume + "/" + path);
    }

    private void notifyChanged(Uri uri) {
        Set<Uri> uris = new LinkedHashSet<Uri>();
        uris.add(uri);
        uris.add(Uri.parse("content://" + AUTHORITY + "/external/file"));
        notifyChange(uris);
    }

    private void notifyChange(Set<Uri> uris) {
        if (getContext() == null) {
            return;
        }
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private String stringOf(String table, String column, String where) {
        Cursor cursor = mDb.query(table, new String[] { column }, where, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private long findId(String path) {
        Cursor cursor = mDb.query(TABLE_FILES, new String[] { "_id" }, "_data=?", new String[] { path },
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static void ensureFile(File file) throws FileNotFoundException {
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new FileNotFoundException("cannot make " + parent);
        }
        try {
            if (!file.createNewFile() && !file.exists()) {
                throw new FileNotFoundException("cannot make " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("cannot make " + file + ": " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ the scan

    /** What a row says about its file, to tell whether the file changed since. */
    private static class RowState {
        final long mId;
        final long mSize;
        final long mModified;
        final int mMediaType;

        RowState(long id, long size, long modified, int mediaType) {
            mId = id;
            mSize = size;
            mModified = modified;
            mMediaType = mediaType;
        }
    }

    /**
     * Brings the rows in line with the files under the external storage, as the media scanner
     * does: a row for each new file and folder, new facts for a file whose size or modify time
     * changed, and no row for a file that is gone. Values a client set on a row (such as the
     * ringtone flags) stay until its file changes.
     */
    private void scanStorage() {
        File root = Environment.getExternalStorageDirectory();
        if (root == null) {
            return;
        }
        Map<String, RowState> rows = new HashMap<String, RowState>();
        Cursor cursor = mDb.query(TABLE_FILES, new String[] { "_id", "_data", "_size", "date_modified", "media_type" },
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(1), new RowState(cursor.getLong(0), cursor.getLong(2), cursor.getLong(3),
                        cursor.getInt(4)));
            }
        } finally {
            cursor.close();
        }

        Set<Integer> changedTypes = new HashSet<Integer>();
        Set<String> seen = new HashSet<String>();
        mDb.beginTransaction();
        try {
            if (root.isDirectory()) {
                scanFolder(root.getAbsoluteFile(), root.getAbsoluteFile(), 0, false, rows, seen, changedTypes,
                        new HashSet<String>());
            }
            for (Map.Entry<String, RowState> entry : rows.entrySet()) {
                String path = entry.getKey();
                if (!seen.contains(path) && (path == null || !new File(path).exists())) {
                    mDb.delete(TABLE_FILES, "_id=" + entry.getValue().mId, null);
                    changedTypes.add(entry.getValue().mMediaType);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        if (!changedTypes.isEmpty()) {
            Set<Uri> uris = new LinkedHashSet<Uri>();
            uris.add(Uri.parse("content://" + AUTHORITY + "/external/file"));
            for (int type : changedTypes) {
                if (type == MEDIA_TYPE_IMAGE) {
                    uris.add(Uri.parse("content://" + AUTHORITY + "/external/images/media"));
                } else if (type == MEDIA_TYPE_VIDEO) {
                    uris.add(Uri.parse("content://" + AUTHORITY + "/external/video/media"));
                } else if (type == MEDIA_TYPE_AUDIO) {
                    uris.add(Uri.parse("content://" + AUTHORITY + "/external/audio/media"));
                }
            }
            notifyChange(uris);
        }
    }

    private void scanFolder(File root, File folder, long folderId, boolean noMedia, Map<String, RowState> rows,
            Set<String> seen, Set<Integer> changedTypes, Set<String> visited) {
        try {
            if (!visited.add(folder.getCanonicalPath())) {
                return; // a link back into a folder already walked
            }
        } catch (IOException e) {
            return;
        }
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        boolean childrenNoMedia = noMedia || new File(folder, ".nomedia").exists();
        for (File child : children) {
            String path = child.getAbsolutePath();
            boolean isDir = child.isDirectory();
            if (isDir && isPrivateAppFolder(root, child)) {
                continue;
            }
            boolean hidden = childrenNoMedia || child.getName().startsWith(".");
            seen.add(path);
            RowState row = rows.get(path);
            long id;
            if (row == null) {
                ContentValues values = new ContentValues();
                putPathFacts(values, child, folderId, isDir, hidden);
                if (!isDir) {
                    putContentFacts(values, child);
                }
                values.put("date_added", System.currentTimeMillis() / 1000);
                id = mDb.insert(TABLE_FILES, null, values);
                changedTypes.add(values.getAsInteger("media_type"));
            } else {
                id = row.mId;
                int mediaType = isDir ? MEDIA_TYPE_NONE : mediaTypeOf(mimeTypeOf(path), hidden);
                ContentValues values = new ContentValues();
                if (row.mMediaType != mediaType) {
                    values.put("media_type", mediaType);
                    changedTypes.add(row.mMediaType);
                    changedTypes.add(mediaType);
                }
                if (!isDir && (row.mSize != child.length() || row.mModified != child.lastModified() / 1000)) {
                    putContentFacts(values, child);
                    changedTypes.add(mediaType);
                }
                if (values.size() > 0) {
                    mDb.update(TABLE_FILES, values, "_id=" + id, null);
                }
            }
            if (isDir) {
                scanFolder(root, child, id, hidden, rows, seen, changedTypes, visited);
            }
        }
    }

    /**
     * Android/data and Android/obb of the storage hold the apps' own files, which the platform
     * does not list.
     */
    private static boolean isPrivateAppFolder(File root, File dir) {
        File parent = dir.getParentFile();
        return parent != null && "Android".equals(parent.getName()) && root.equals(parent.getParentFile())
                && ("data".equals(dir.getName()) || "obb".equals(dir.getName()));
    }

    /**
     * True when the media scanner would list the files of folder as media: no ".nomedia" in it
     * or above it, and no hidden folder on the way.
     */
    private static boolean isMediaFolder(File folder) {
        for (File dir = folder; dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".nomedia").exists() || (dir.getName().startsWith(".") && dir.getName().length() > 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The row id of folder, making rows for it and its parents as needed; 0 for the storage
     * root and for folders outside the storage.
     */
    private long ensureFolderRows(File folder) {
        File root = Environment.getExternalStorageDirectory();
        if (folder == null || root == null || !folder.getAbsolutePath().startsWith(root.getAbsolutePath() + "/")) {
            return 0;
        }
        String path = folder.getAbsolutePath();
        long id = findId(path);
        if (id > 0) {
            return id;
        }
        long parentId = ensureFolderRows(folder.getParentFile());
        ContentValues values = new ContentValues();
        putPathFacts(values, folder, parentId, true, !isMediaFolder(folder.getParentFile()));
        values.put("date_added", System.currentTimeMillis() / 1000);
        return mDb.insert(TABLE_FILES, null, values);
    }

    /**
     * The facts a row takes from the file's path: names, folder, type and the audio kinds the
     * scanner tells by folder name.
     */
    private static void putPathFacts(ContentValues values, File file, long parentId, boolean isDir, boolean hidden) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("parent", parentId);
        values.put("volume_name", "external_primary");
        File folder = file.getParentFile();
        if (folder != null) {
            values.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            values.put("bucket_display_name", folder.getName());
            values.put("relative_path", relativePath(folder));
        }
        if (isDir) {
            values.put("format", FORMAT_ASSOCIATION);
            values.put("media_type", MEDIA_TYPE_NONE);
            values.put("title", name);
            values.put("_size", 0);
            values.put("date_modified", file.lastModified() / 1000);
            return;
        }
        String mimeType = mimeTypeOf(path);
        int mediaType = mediaTypeOf(mimeType, hidden);
        values.put("mime_type", mimeType);
        values.put("media_type", mediaType);
        int dot = name.lastIndexOf('.');
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        if (mimeType != null && mimeType.startsWith("audio/")) {
            String lower = path.toLowerCase(Locale.ROOT);
            boolean ringtone = lower.contains("/ringtones/");
            boolean notification = lower.contains("/notifications/");
            boolean alarm = lower.contains("/alarms/");
            boolean podcast = lower.contains("/podcasts/");
            boolean audiobook = lower.contains("/audiobooks/");
            boolean recording = lower.contains("/recordings/");
            values.put("is_ringtone", ringtone ? 1 : 0);
            values.put("is_notification", notification ? 1 : 0);
            values.put("is_alarm", alarm ? 1 : 0);
            values.put("is_podcast", podcast ? 1 : 0);
            values.put("is_audiobook", audiobook ? 1 : 0);
            values.put("is_recording", recording ? 1 : 0);
            values.put("is_music", (ringtone || notification || alarm || podcast || audiobook || recording) ? 0 : 1);
        }
    }

    /**
     * The facts a row takes from the file's content: size, modify time, and for media the
     * picture size, the time taken and the playing time and tags.
     */
    private void putContentFacts(ContentValues values, File file) {
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        String path = file.getAbsolutePath();
        String mimeType = mimeTypeOf(path);
        if (mimeType == null) {
            return;
        }
        if (mimeType.startsWith("image/")) {
            putImageFacts(values, file);
        } else if (mimeType.startsWith("video/")) {
            long[] info = readMp4Info(file);
            values.put("duration", info[0]);
            values.put("datetaken", info[1] > 0 ? info[1] : file.lastModified());
        } else if (mimeType.startsWith("audio/")) {
            putAudioFacts(values, file, mimeType);
        }
    }

    private static void putImageFacts(ContentValues values, File file) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // a stream of our own: decodeFile's open would make the file again if it was just deleted
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot read the size of " + path, e);
        }
        if (options.outWidth > 0 && options.outHeight > 0) {
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
            values.put("resolution", options.outWidth + "\u00d7" + options.outHeight);
        }
        long taken = 0;
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (dateTime == null) {
                dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (dateTime != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                    taken = format.parse(dateTime.trim()).getTime();
                } catch (ParseException e) {
                    Log.d(TAG, "bad EXIF date " + dateTime + " in " + path);
                }
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "no EXIF in " + path);
        }
        values.put("datetaken", taken > 0 ? taken : file.lastModified());
        values.put("orientation", orientation);
    }

    private void putAudioFacts(ContentValues values, File file, String mimeType) {
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        Integer year = null;
        long duration = 0;
        if ("audio/mpeg".equals(mimeType)) {
            Id3Picker picker = new Id3Picker(file);
            album = picker.getStringTag(1);
            title = picker.getStringTag(2);
            artist = picker.getStringTag(3);
            genre = picker.getStringTag(4);
            String yearText = picker.getStringTag(5);
            if (yearText != null && yearText.trim().matches("\\d{1,4}")) {
                year = Integer.valueOf(yearText.trim());
            }
            duration = parseDuration(picker.getStringTag(7));
        } else if ("audio/x-wav".equals(mimeType)) {
            duration = readWavDuration(file);
        } else if ("audio/mp4".equals(mimeType)) {
            duration = readMp4Info(file)[0];
        }
        if (title != null) {
            values.put("title", title);
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        values.put("artist", artist != null ? artist : UNKNOWN_STRING);
        values.put("album", album != null ? album : (file.getParentFile() != null ? file.getParentFile().getName()
                : UNKNOWN_STRING));
        values.put("genre", genre);
        values.put("year", year);
        values.put("duration", duration);
        values.put("artist_id", keyId(TABLE_ARTIST_KEYS, values.getAsString("artist")));
        values.put("album_id", keyId(TABLE_ALBUM_KEYS, values.getAsString("album")));
        values.put("artist_key", values.getAsString("artist").toLowerCase(Locale.ROOT));
        values.put("album_key", values.getAsString("album").toLowerCase(Locale.ROOT));
        values.put("title_key", values.getAsString("title").toLowerCase(Locale.ROOT));
    }

    /**
     * The id of an album or artist name, the same for every file that carries it.
     */
    private long keyId(String table, String name) {
        Cursor cursor = mDb.query(table, new String[] { "_id" }, "name=?", new String[] { name }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return mDb.insert(table, null, values);
    }

    /**
     * "3:07" or "1:02:09" in milliseconds; 0 for null or other text.
     */
    private static long parseDuration(String text) {
        if (text == null || !text.matches("\\d+(:\\d+){1,2}")) {
            return 0;
        }
        long seconds = 0;
        for (String part : text.split(":")) {
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds * 1000;
    }

    private static String mimeTypeOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = sMimeTypes.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    private static int mediaTypeOf(String mimeType, boolean hidden) {
        if (mimeType == null) {
            return MEDIA_TYPE_NONE;
        }
        if (mimeType.equals("audio/x-mpegurl") || mimeType.equals("audio/x-scpls")
                || mimeType.equals("application/vnd.ms-wpl")) {
            return hidden ? MEDIA_TYPE_NONE : MEDIA_TYPE_PLAYLIST;
        }
        if (mimeType.startsWith("text/") || mimeType.startsWith("application/pdf")
                || mimeType.startsWith("application/msword") || mimeType.startsWith("application/rtf")
                || mimeType.startsWith("application/vnd.ms-") || mimeType.startsWith("application/vnd.oasis.")
                || mimeType.startsWith("application/vnd.openxmlformats") || mimeType.equals("application/epub+zip")) {
            return MEDIA_TYPE_DOCUMENT;
        }
        if (hidden) {
            return MEDIA_TYPE_NONE;
        }
        if (mimeType.startsWith("image/")) {
            return MEDIA_TYPE_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            return MEDIA_TYPE_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            return MEDIA_TYPE_VIDEO;
        }
        return MEDIA_TYPE_NONE;
    }

    private static String relativePath(File folder) {
        File root = Environment.getExternalStorageDirectory();
        String path = folder.getAbsolutePath();
        if (root != null) {
            String rootPath = root.getAbsolutePath();
            if (path.equals(rootPath)) {
                return "/";
            }
            if (path.startsWith(rootPath + "/")) {
                return path.substring(rootPath.length() + 1) + "/";
            }
        }
        return path + "/";
    }

    // ------------------------------------------------------------------ container headers

    /** Seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01. */
    private static final long MP4_EPOCH_OFFSET = 2082844800L;

    /**
     * The playing time in milliseconds and the creation time (milliseconds since the epoch, 0
     * when unset) from the movie header ("mvhd" in "moov") of an MP4, 3GP, MOV or M4A file;
     * zeros when the file has none.
     */
    private static long[] readMp4Info(File file) {
        long[] info = new long[2];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long moov = findBox(raf, 0, raf.length(), "moov");
            if (moov < 0) {
                return info;
            }
            long moovEnd = moov + boxSize(raf, moov);
            long mvhd = findBox(raf, moov + 8, moovEnd, "mvhd");
            if (mvhd < 0) {
                return info;
            }
            raf.seek(mvhd + 8);
            int version = raf.readUnsignedByte();
            raf.skipBytes(3);
            long created;
            long timescale;
            long duration;
            if (version == 1) {
                created = raf.readLong();
                raf.readLong();
                timescale = raf.readInt() & 0xffffffffL;
                duration = raf.readLong();
            } else {
                created = raf.readInt() & 0xffffffffL;
                raf.readInt();
                timescale = raf.readInt() & 0xffffffffL;
                duration = raf.readInt() & 0xffffffffL;
            }
            if (timescale > 0 && duration > 0 && duration != 0xffffffffL) {
                info[0] = duration * 1000 / timescale;
            }
            if (created > MP4_EPOCH_OFFSET) {
                info[1] = (created - MP4_EPOCH_OFFSET) * 1000;
            }
        } catch (IOException e) {
            Log.d(TAG, "no MP4 header in " + file);
        } finally {
            close(raf);
        }
        return info;
    }

    /**
     * The offset of the first box of the given type between start and end, or -1.
     */
    private static long findBox(RandomAccessFile raf, long start, long end, String type) throws IOException {
        long pos = start;
        byte[] name = new byte[4];
        while (pos + 8 <= end) {
            long size = boxSize(raf, pos);
            raf.seek(pos + 4);
            raf.readFully(name);
            if (type.equals(new String(name, "ISO-8859-1"))) {
                return pos;
            }
            if (size < 8) {
                return -1;
            }
            pos += size;
        }
        return -1;
    }

    /**
     * The size of the box at pos, its 64-bit size when it has one, up to the end of the file
     * when it says 0.
     */
    private static long boxSize(RandomAccessFile raf, long pos) throws IOException {
        raf.seek(pos);
        long size = raf.readInt() & 0xffffffffL;
        if (size == 1) {
            raf.seek(pos + 8);
            size = raf.readLong();
        } else if (size == 0) {
            size = raf.length() - pos;
        }
        return size;
    }

    /**
     * The playing time in milliseconds of a RIFF WAVE file, from its byte rate and the size of
     * its "data" chunk; 0 when the header cannot be read.
     */
    private static long readWavDuration(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] id = new byte[4];
            raf.readFully(id);
            if (!"RIFF".equals(new String(id, "ISO-8859-1"))) {
                return 0;
            }
            raf.skipBytes(4);
            raf.readFully(id);
            if (!"WAVE".equals(new String(id, "ISO-8859-1"))) {
                return 0;
            }
            long byteRate = 0;
            long pos = 12;
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(id);
                long size = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
                String chunk = new String(id, "ISO-8859-1");
                if ("fmt ".equals(chunk)) {
                    raf.skipBytes(8);
                    byteRate = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
                } else if ("data".equals(chunk)) {
                    long dataSize = Math.min(size, raf.length() - pos - 8);
                    return byteRate > 0 ? dataSize * 1000 / byteRate : 0;
                }
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            Log.d(TAG, "no WAVE header in " + file);
        } finally {
            close(raf);
        }
        return 0;
    }

    private static void close(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed", e);
            }
        }
    }
}
