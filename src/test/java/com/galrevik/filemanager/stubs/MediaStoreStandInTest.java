package com.galrevik.filemanager.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.entities.BaseFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The MediaStore stand-in answers from the files under the external storage, with the platform's
 * table and column names and real SQL selection and order.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreStandInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ContentResolver mResolver;
    private File mRoot;

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
        mResolver = mContext.getContentResolver();
        mRoot = Environment.getExternalStorageDirectory();
    }

    private List<String> strings(Uri uri, String column, String selection, String[] args, String order) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = mResolver.query(uri, new String[] { column }, selection, args, order);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Test
    public void picturesWithTheirFolderAndFacts() throws Exception {
        File a = TestMediaFiles.writePng(new File(mRoot, "DCIM/Camera/a.png"), 40, 30, 0xff0000);
        File b = TestMediaFiles.writeJpeg(new File(mRoot, "Pictures/Screenshots/b.jpg"), 20, 10, 0x00ff00,
                "2020:05:17 10:11:12");
        TestMediaFiles.writePng(new File(mRoot, "Secret/c.png"), 8, 8, 0x0000ff);
        assertTrue(new File(mRoot, "Secret/.nomedia").createNewFile());
        TestMediaFiles.writePng(new File(mRoot, ".thumbs/d.png"), 8, 8, 0x0000ff);

        assertEquals(2, strings(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", null, null, null).size());
        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "_display_name", "width", "height", "mime_type", "bucket_id",
                        "bucket_display_name", "_size", "datetaken" },
                "_data=?", new String[] { a.getPath() }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("a.png", cursor.getString(1));
        assertEquals(40, cursor.getInt(2));
        assertEquals(30, cursor.getInt(3));
        assertEquals("image/png", cursor.getString(4));
        assertEquals(a.getParent().toLowerCase().hashCode(), cursor.getInt(5));
        assertEquals("Camera", cursor.getString(6));
        assertEquals(a.length(), cursor.getLong(7));
        assertEquals(a.lastModified(), cursor.getLong(8));
        long id = cursor.getLong(0);
        cursor.close();

        // the item URI and the files table show the same row
        assertEquals(a.getPath(), strings(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                "_data", null, null, null).get(0));
        assertEquals("1", strings(MediaStore.Files.getContentUri("external"), "media_type", "_id=" + id, null, null)
                .get(0));

        // the EXIF time taken
        List<String> taken = strings(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "datetaken", "_data=?",
                new String[] { b.getPath() }, null);
        assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:05:17 10:11:12").getTime(),
                Long.parseLong(taken.get(0)));

        // pictures under .nomedia and hidden folders are files only
        assertEquals("0", strings(MediaStore.Files.getContentUri("external"), "media_type", "_data=?",
                new String[] { new File(mRoot, "Secret/c.png").getPath() }, null).get(0));
        assertEquals("0", strings(MediaStore.Files.getContentUri("external"), "media_type", "_data=?",
                new String[] { new File(mRoot, ".thumbs/d.png").getPath() }, null).get(0));

        // folders are rows too, and parent links a file to its folder's row
        String cameraId = strings(MediaStore.Files.getContentUri("external"), "_id", "_data=?",
                new String[] { a.getParent() }, null).get(0);
        assertEquals(cameraId, strings(MediaStore.Files.getContentUri("external"), "parent", "_id=" + id, null, null)
                .get(0));

        // real SQL: grouping in the selection as the platform allows, and the order
        List<String> buckets = strings(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_display_name",
                "1=1) GROUP BY (bucket_id", null, "bucket_display_name DESC");
        assertEquals(2, buckets.size());
        assertEquals("Screenshots", buckets.get(0));
    }

    @Test
    public void newChangedAndGoneFiles() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertTrue(strings(images, "_data", null, null, null).isEmpty());
        File a = TestMediaFiles.writePng(new File(mRoot, "Pictures/a.png"), 4, 4, 0);
        assertEquals(1, strings(images, "_data", null, null, null).size());
        String id = strings(images, "_id", null, null, null).get(0);

        TestMediaFiles.writePng(a, 16, 8, 0);
        a.setLastModified(a.lastModified() + 5000);
        assertEquals("16", strings(images, "width", null, null, null).get(0));
        assertEquals(id, strings(images, "_id", null, null, null).get(0));

        assertTrue(a.delete());
        assertTrue(strings(images, "_data", null, null, null).isEmpty());
    }

    @Test
    public void videoAndAudioFacts() throws Exception {
        File video = TestMediaFiles.writeMp4(new File(mRoot, "Movies/clip.mp4"), 65000);
        File song = TestMediaFiles.writeMp3(new File(mRoot, "Music/song.mp3"), "Song", "Singer", "Album", 10);
        File bare = TestMediaFiles.writeMp3(new File(mRoot, "Music/Live/bare.mp3"), null, null, null, 3);
        File ring = TestMediaFiles.writeWav(new File(mRoot, "Ringtones/ring.wav"), 2500);

        assertEquals("65000", strings(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "duration", null, null, null).get(0));
        assertEquals("video/mp4", strings(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mime_type", null, null, null)
                .get(0));

        Cursor cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "title", "artist", "album", "duration", "is_music", "album_id" }, "_data=?",
                new String[] { song.getPath() }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Song", cursor.getString(0));
        assertEquals("Singer", cursor.getString(1));
        assertEquals("Album", cursor.getString(2));
        assertEquals(10000, cursor.getLong(3));
        assertEquals(1, cursor.getInt(4));
        assertTrue(cursor.getLong(5) > 0);
        cursor.close();

        cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "title", "artist", "album", "duration" }, "_data=?",
                new String[] { bare.getPath() }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("bare", cursor.getString(0));
        assertEquals(MediaStore.UNKNOWN_STRING, cursor.getString(1));
        assertEquals("Live", cursor.getString(2));
        assertEquals(3000, cursor.getLong(3));
        cursor.close();

        // a full projection, and the URI MediaStore gives for the path (the host's storage is "internal")
        cursor = mResolver.query(MediaStore.Audio.Media.getContentUriForPath(ring.getPath()), null,
                MediaStore.MediaColumns.DATA + "=?", new String[] { ring.getPath() }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("_id", cursor.getColumnName(0));
        assertEquals(2500, cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("is_ringtone")));
        assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("is_music")));
        cursor.close();

        // a client's update stays while the file is unchanged
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        assertEquals(1, mResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + "=?", new String[] { song.getPath() }));
        assertEquals("1", strings(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_alarm", "_data=?",
                new String[] { song.getPath() }, null).get(0));

        // albums and artists
        assertEquals(3, strings(Uri.parse("content://media/external/audio/albums"), "album", null, null, null).size());
        assertTrue(strings(Uri.parse("content://media/external/audio/artists"), "artist", null, null, "artist")
                .contains("Singer"));
    }

    /** As MediaFile writes a file and makes a folder, and deletes a file with its row. */
    @Test
    public void insertOpenAndDelete() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        File file = new File(mRoot, "Download/new.txt");
        file.getParentFile().mkdirs();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, 1024);
        Uri uri = mResolver.insert(files, values);
        assertNotNull(uri);
        OutputStream out = mResolver.openOutputStream(uri);
        out.write("hello".getBytes("UTF-8"));
        out.close();
        assertEquals(5, file.length());
        assertEquals("text/plain", strings(files, "mime_type", "_data=?", new String[] { file.getPath() }, null).get(0));

        // album art: opening it makes its file and folders
        File art = new File(mRoot, "NewFolder/.MediaWriteTemp");
        values = new ContentValues();
        values.put("album_id", 7);
        values.put(MediaStore.MediaColumns.DATA, art.getAbsolutePath());
        mResolver.insert(Uri.parse("content://media/external/audio/albumart"), values);
        ParcelFileDescriptor fd = mResolver.openFileDescriptor(Uri.parse("content://media/external/audio/albumart/7"), "r");
        fd.close();
        assertTrue(art.getParentFile().isDirectory());

        // a row's file goes with it
        assertEquals(1, mResolver.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[] { art.getPath() }));
        assertFalse(art.exists());
        assertEquals(1, mResolver.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }));
        assertFalse(file.exists());
    }

    /** MediaStoreUpdater removes the rows of deleted files, by id and by path. */
    @Test
    public void updaterRemovesRowsOfDeletedFiles() throws Exception {
        final File a = TestMediaFiles.writePng(new File(mRoot, "Pictures/a.png"), 4, 4, 0);
        final File b = TestMediaFiles.writePng(new File(mRoot, "Pictures/b.png"), 4, 4, 0);
        Uri files = MediaStore.Files.getContentUri("external");
        assertEquals(1, strings(files, "_id", "_data=?", new String[] { a.getPath() }, null).size());
        // the stand-in's own walk would drop the rows too; this checks the updater's selections run
        final List<Throwable> errors = new ArrayList<Throwable>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    a.delete();
                    b.delete();
                    new MediaStoreUpdater(true).update(mContext, new String[] { a.getPath() }, true);
                    List<BaseFile> list = new ArrayList<BaseFile>();
                    list.add(new BaseFile(com.galrevik.filemanager.core.TFileFactory.newFile(mContext, b.getPath())));
                    new MediaStoreUpdater(true).update(mContext, list, false);
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        };
        thread.start();
        thread.join();
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(strings(files, "_id", "_data=? OR _data=?", new String[] { a.getPath(), b.getPath() }, null)
                .isEmpty());
        assertNull(mResolver.getType(Uri.parse("content://media/external/file/9999")));
    }
}
