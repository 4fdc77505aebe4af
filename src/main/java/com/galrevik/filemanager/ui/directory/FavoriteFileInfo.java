/*
 * Holds one favourite entry as plain public fields that callers read and write directly; the
 * constructor leaves mType at 0, so a network host's type must be set afterwards.
 */
package com.galrevik.filemanager.ui.directory;

/**
 * One favourite location, as the first-level list and the common-folders popup show it: the path
 * it opens, the name shown and its icon (0 for the folder icon). mType is the net storage type of
 * a saved network host (2 SMB, 3 FTP, as in TGlobalPath), by which its row deletes it; 0 for any
 * other location.
 */
public class FavoriteFileInfo {
    public String path;
    public String name;
    public int drawableId;
    public int mType = 0;

    public FavoriteFileInfo(String path, String name, int drawableId) {
        this.path = path;
        this.name = name;
        this.drawableId = drawableId;
    }
}
