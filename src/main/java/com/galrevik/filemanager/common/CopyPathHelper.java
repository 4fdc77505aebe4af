/*
 * A thin front for SpConfig: getPath and setPath pass their arguments on to SpConfig.getCopyPath
 * and setCopyPath unchanged. The stored folders, the defaults and which types are ignored are all
 * decided in SpConfig.
 */
package com.galrevik.filemanager.common;

import android.content.Context;

/**
 * Remembers, per kind of file, the folder last chosen as copy or move target, so the folder
 * chooser of the next copy of the same kind opens there. The folders are kept in SpConfig.
 */
public class CopyPathHelper {

    /**
     * The screen a copy or move starts from. MUSIC, PIC, VIDEO, DOC and DIRECTORY each keep their
     * own target folder; DOWNLOAD keeps none and always starts at the SD card.
     */
    public enum FileType {
        MUSIC, PIC, VIDEO, DOC, DIRECTORY, DOWNLOAD
    }

    /**
     * The target folder saved for fileType, or the SD card folder when none was saved.
     */
    public static String getPath(Context context, FileType fileType) {
        return SpConfig.getCopyPath(context, fileType);
    }

    /**
     * Saves path as the target folder of fileType. Ignored for types without a folder of their own.
     */
    public static void setPath(Context context, FileType fileType, String path) {
        // SpConfig.setCopyPath takes the file type before the context, the reverse of this
        // method's parameter order.
        SpConfig.setCopyPath(fileType, context, path);
    }
}
