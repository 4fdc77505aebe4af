package com.galrevik.filemanager.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.galrevik.filemanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates, writes and deletes files through the MediaStore content provider instead of java.io.
 * Rows are keyed by the absolute path in the DATA column.
 */
public class MediaFile{
	  
    private static final String NO_MEDIA = ".nomedia";
    private static final String TAG = MediaFile.class.getSimpleName();
    private static final String ALBUM_ART_URI = "content://media/external/audio/albumart";
    private static final String[] ALBUM_PROJECTION = { "_id", "album_id", "media_type" };
    
    /**
     * Evaluated once at class load. When false, delete() and write() throw IOException.
     */
    public static boolean SUPPORTED = ContentUriUtil.FILES_URI != null;

    /**
     * Returns null on any reflection failure. installTemporaryTrack then returns null, and mkdir
     * fails.
     */
    private static File getExternalFilesDir(Context context){
        File file = null;
        // Get the external files dir using reflection
        try{
            Method getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", new Class[] {String.class});
            file = (File)getExternalFilesDir.invoke(context, new Object[]{ null });
        }
        catch (SecurityException ex)
        {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        catch (NoSuchMethodException ex)
        {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        catch (IllegalArgumentException ex)
        {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        catch (IllegalAccessException ex)
        {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        catch (InvocationTargetException ex)
        {
            Log.d(TAG, "Unexpected reflection error.", ex);
        }
        return file;
    }
    
    private final Context context;
    private final ContentResolver contentResolver;
    private final File file;
  
    public MediaFile(Context context, File file){
        this.file = file;
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }
  
    public boolean delete() throws IOException{

        if (!MediaFile.SUPPORTED){
        	throw new IOException("MediaFile API not supported by device.");
        }

        // A missing file counts as deleted.
        if (!file.exists())
        	return true;
        
        boolean bIsDir = file.isDirectory();
        if (bIsDir)
        {
        	// don't delete folder that contains files.
            String[] files = file.list();
            if (files != null && files.length > 0)
                return false;
        }
  
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] { file.getAbsolutePath() };
        final ContentResolver contentResolver = this.contentResolver;
        final Uri filesUri = ContentUriUtil.FILES_URI;
  
        // Delete the entry from the media database. This will actually delete media files.
        contentResolver.delete(filesUri, where, selectionArgs);
  
        // If the file still exists, register it as an image and delete the entry again.
        if (file.exists()){
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
  
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            contentResolver.delete(filesUri, where, selectionArgs);
        }
  
        // Success is judged by the file system, not by the provider's delete count.
        return !file.exists();
    }
  
    public File getFile(){
        return this.file;
    }
  
    /**
     * Returns the album id attached to a placeholder audio row for temptrack.mp3, or 0 on any
     * failure. mkdir treats 0 as failure.
     */
    private int getTemporaryAlbumId() {
        final ContentResolver contentResolver = this.contentResolver;
        final Uri filesUri = ContentUriUtil.FILES_URI;
  
        File temporaryTrack = null;
  
        try{
            // Make sure there is a media item that we can associate the album with
            temporaryTrack = this.installTemporaryTrack();
        }
        catch (IOException ex){
            return 0;
        }

        if (temporaryTrack == null){
            return 0;
        }
  
        final String[] selectionArgs = new String[] { temporaryTrack.getAbsolutePath() };
        
        Cursor cursor = contentResolver.query(filesUri, ALBUM_PROJECTION, MediaStore.MediaColumns.DATA + "=?", selectionArgs, null);
        
        // Inserts the row only when none exists yet for the track's path.
        if (cursor == null || cursor.moveToFirst() == false){
            if (cursor != null){
                cursor.close();
            }
  
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, temporaryTrack.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "{MediaWrite Workaround}");
            values.put(MediaStore.MediaColumns.SIZE, temporaryTrack.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
  
            contentResolver.insert(filesUri, values);
        } else {
            cursor.close();
        }
  
        // Queried again so musicId and albumId come from the stored row.
        cursor = contentResolver.query(filesUri, ALBUM_PROJECTION, MediaStore.MediaColumns.DATA + "=?",
                selectionArgs, null);
        
        if (cursor == null){
            return 0;
        }
  
        if (cursor.moveToFirst() == false){
            try{
                return 0;
            }
            finally{
                cursor.close();
            }
        }
  
        final int musicId = cursor.getInt(0);
        final int albumId = cursor.getInt(1);
        final int mediaType = cursor.getInt(2);
        cursor.close();
  
        final ContentValues values = new ContentValues();
        boolean updateRequired = false;
  
        // Only columns that need changing are written, and the update targets the row by its _id.
        if (albumId == 0){
            values.put("album_id", 13371337);
            updateRequired = true;
        }
  
        if (mediaType != 2){
            values.put("media_type", 2);
            updateRequired = true;
        }
 
        if (updateRequired){
            contentResolver.update(filesUri, values, "_id=" + musicId, null);
        }
  
        // Read back after the update so the caller gets the album id as stored.
        cursor = contentResolver.query(filesUri, ALBUM_PROJECTION, MediaStore.MediaColumns.DATA + "=?",
                selectionArgs, null);
        
        if (cursor == null){
            return 0;
        }
        
        try{
            if (cursor.moveToFirst()){
                return cursor.getInt(1);
            }
        }
        finally{
            cursor.close();
        }
  
        return 0;
    }
  
    /**
     * Copies the raw resource into the app's external files dir once and reuses an existing copy
     * as is. Returns null if that dir is unavailable or if closing either stream fails.
     */
    private File installTemporaryTrack() throws IOException {
        final File externalFilesDir = getExternalFilesDir(this.context);
        if (externalFilesDir == null){
            return null;
        }
  
        final File temporaryTrack = new File(externalFilesDir, "temptrack.mp3");
        if (temporaryTrack.exists() == false){
            InputStream in = null;
            OutputStream out = null;
            try{
                in = this.context.getResources().openRawResource(R.raw.temptrack);
                out = new FileOutputStream(temporaryTrack);
  
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1){
                    out.write(buf, 0, len);
                }
            }
            finally{
                if (in != null){
                    try{
                        in.close();
                    }
                    catch (IOException ex){
                        return null;
                    }
                }
  
                if (out != null){
                    try{
                        out.close();
                    }
                    catch (IOException ex){
                        return null;
                    }
                }
            }
        }
  
        return temporaryTrack;
    }
  
    /**
     * An existing path only reports whether it is a directory; nothing is created.
     */
    public boolean mkdir() throws IOException{
        if (this.file.exists()){
            return this.file.isDirectory();
        }
  
        // A child of the target, so materializing it requires the target directory to exist.
        final File modifyFile = new File(this.file, ".MediaWriteTemp");
        
        final int albumId = this.getTemporaryAlbumId();
        if (albumId == 0){
            throw new IOException("Fail");
        }
  
        // Points the album-art row at the temporary child path, and inserts the row when the
        // update matched none.
        final Uri albumUri = Uri.parse(ALBUM_ART_URI + "/" + albumId);
   
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, modifyFile.getAbsolutePath());
        int action = this.contentResolver.update(albumUri, values, null, null);
        if (action == 0){
            values.put("album_id", albumId);
            this.contentResolver.insert(Uri.parse(ALBUM_ART_URI), values);
        }

        // Opening the art for reading is what has the provider create the file at modifyFile, and
        // with it its parent. Open errors are only logged because the result is judged by
        // this.file.exists().
        try{
            final ParcelFileDescriptor fd = this.contentResolver.openFileDescriptor(albumUri, "r");
            fd.close();
        }
        catch (Exception e){
        	e.printStackTrace();
        }
        finally{
            // The temporary child is removed whether or not the open succeeded, leaving only the
            // directory.
            final MediaFile tmpMediaFile = new MediaFile(context, modifyFile);
            tmpMediaFile.delete();
        }
  
        return this.file.exists();
    }
  
    public OutputStream write() throws IOException{
        if (!MediaFile.SUPPORTED){
        	throw new IOException("MediaFile API not supported by device.");
        }
  
        // Because of trim, names such as " .nomedia" are refused too.
        if (MediaFile.NO_MEDIA.equals(this.file.getName().trim())){
        	throw new IOException("Unable to create .nomedia file via media content provider API.");
        }
  
        if (this.file.exists() && this.file.isDirectory()){
        	throw new IOException("File exists and is a directory.");
        }
 
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] { this.file.getAbsolutePath() };
        final ContentResolver contentResolver = this.contentResolver;
        final Uri filesUri = ContentUriUtil.FILES_URI;
  
        // Removes any stale row for the path first so the insert creates a fresh one.
        contentResolver.delete(filesUri, where, selectionArgs);
  
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, this.file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, 1024);
  
        final Uri tempFileUri = contentResolver.insert(filesUri, values);
        
        if (tempFileUri == null){
        	throw new IOException("Internal error.");
        }
  
        // Returns null rather than throwing when the provider cannot open the stream, so callers
        // must check for null.
        OutputStream ret = null;
        try{
            ret = this.contentResolver.openOutputStream(tempFileUri);
        }
        catch (Exception e){
        	e.printStackTrace();
        }
  
        return ret;
    }
  
}
