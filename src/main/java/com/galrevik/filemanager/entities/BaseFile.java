/*
 * Holds one list entry's path and the file facts a row shows. They are taken once, either from a
 * TFile in the constructor or, in subclasses, from a MediaStore row. The entry is Serializable,
 * but the TFile and the icon data are transient: after deserialization getFile rebuilds the TFile
 * from mPath and getFileTypeData works the icon out again. The checked flag is ordinary state that
 * the lists set and read, and it is serialized with the entry.
 */
package com.galrevik.filemanager.entities;

import android.content.Context;

import com.galrevik.filemanager.common.FileIconManager;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;

import java.io.Serializable;

/**
 * One entry of a file list: a global path with the facts a list row shows (name, size, times,
 * folder or not), read once when the entry is made, and the row's checked state. getFile gives
 * the TFile that does the work on the file itself.
 *
 * The media lists make their entries from MediaStore rows instead of the disk; subclasses fill
 * the same fields from the row, and mId with the row's _id.
 */
public class BaseFile implements Serializable {
    /**
     * Fixed so that serialized entries stay readable while subclasses add fields compatibly.
     */
    private static final long serialVersionUID = -2290390924317339436L;

    protected String mPath;
    protected String mFileName;
    protected boolean mIsDirectory;
    /** Size in bytes; 0 for a folder. */
    protected long mSize;
    /** Milliseconds since the epoch. */
    protected long mModifyTime;
    /**
     * Milliseconds since the epoch. Files on disk record no creation time, so for them this is
     * the modify time; media entries take the time the file was added to the MediaStore.
     */
    protected long mCreateTime;
    /** MediaStore _id of the entry, 0 when it did not come from the MediaStore. */
    protected long mId;

    /**
     * Not transient, so a checked entry stays checked after serialization.
     */
    private boolean mChecked;

    /** Made from the path on first use when the entry was not made from a TFile. */
    private transient TFile mFile;
    /**
     * Transient like mFile; after deserialization it is null, so getFileTypeData works it out
     * again.
     */
    private transient FileIconManager.FileTypeData mFileTypeData;

    /**
     * For subclasses that fill the fields themselves from a cursor or their own arguments.
     */
    public BaseFile() {
    }

    public BaseFile(TFile file) {
        mFile = file;
        mPath = file.getPath();
        mFileName = file.getName();
        mIsDirectory = file.isDirectory();
        // Folders always get 0, whatever length() reports for a directory.
        mSize = mIsDirectory ? 0 : file.length();
        mModifyTime = file.lastModified();
        mCreateTime = mModifyTime;
    }

    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public long getSize() {
        return mSize;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    /**
     * The name's extension without the dot, for example "mp3" for "a.b.mp3"; empty for folders
     * and names without one.
     */
    public String getSuffix() {
        // Both folders and entries that have no name yield "".
        if (mIsDirectory || mFileName == null) {
            return "";
        }
        // "a.b.mp3" gives "mp3", ".nomedia" gives "nomedia" because the dot is at index 0, and
        // "a." gives "".
        int nDot = mFileName.lastIndexOf('.');
        return nDot < 0 ? "" : mFileName.substring(nDot + 1);
    }

    public long getId() {
        return mId;
    }

    /**
     * The _id of the MediaStore row of the original media (the image itself, not one of its
     * thumbnails), for content URIs; 0 when unknown.
     */
    public long getOrigId() {
        // Here this is the same value as getId.
        return mId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /**
     * The TFile this entry was made from, or one of the kind that serves the path.
     */
    public TFile getFile(Context context) {
        // Made on first use, and again after deserialization because mFile is transient; the
        // context must be usable then, and mPath must be set.
        if (mFile == null) {
            mFile = TFileFactory.newFile(context, mPath);
        }
        return mFile;
    }

    /**
     * Icon and type description; worked out once per entry, since for an APK it means reading
     * the package.
     */
    public FileIconManager.FileTypeData getFileTypeData(Context context) {
        if (mFileTypeData == null) {
            // The result is cached in this entry only, so another entry for the same path works it
            // out again.
            mFileTypeData = FileIconManager.getInstance().getFileTypeData(context, mPath, mIsDirectory);
        }
        return mFileTypeData;
    }
}
