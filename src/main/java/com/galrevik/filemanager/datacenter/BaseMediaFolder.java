/*
 * A plain holder with public fields that describes one media folder; screens pass it to one
 * another as a Serializable Intent extra.
 */
package com.galrevik.filemanager.datacenter;

import java.io.Serializable;

/**
 * One folder of a media list (pictures, videos, music or documents): the folder the files lie in,
 * with the number of its files of that kind. The folder screens hand it to the screen that opens
 * the folder as an Intent extra, so it is Serializable.
 */
public class BaseMediaFolder implements Serializable {
    /**
     * Fixed, so a passed or stored form stays readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 4811237465308722011L;

    /** The folder's id: for media folders the MediaStore bucket_id of its files. */
    public long mId;
    /** The name shown for the folder, usually its last path component. */
    public String mFolderName;
    /** The folder's absolute path. */
    public String mFolderPath;
    /** How many files of the list's kind the folder holds. */
    public int mItemsCount;

    /**
     * Leaves the id and count at 0 and the strings null for the caller to fill.
     */
    public BaseMediaFolder() {
    }

    public BaseMediaFolder(long id, String folderName, String folderPath, int itemsCount) {
        mId = id;
        mFolderName = folderName;
        mFolderPath = folderPath;
        mItemsCount = itemsCount;
    }
}
