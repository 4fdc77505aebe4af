/*
 * Static helpers for path text, MIME lookup and stream I/O. The name helpers build on each other:
 * getFileNameFromPath strips trailing slashes with removePathSlash and takes the last component.
 * getFileSuffix and getFileNameWithoutSuffix then split that name at its last dot, and
 * getMimeTypeFromPath lower-cases the suffix before looking it up. storeObject and restoreObject
 * pair up through Java serialization, so a stored class must still be readable when it is
 * restored.
 */
package com.galrevik.filemanager.common;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Path, name and stream helpers without any Context. Paths use "/" as separator, also for the
 * network paths (smb://, ftp://, ...) the app handles.
 */
public class CommonStaticMethods {

    /** MIME type used when the suffix is unknown, so a viewer intent still offers every app. */
    public static final String MIME_ALL = "*/*";

    /**
     * Suffix (lower case) to MIME type. Checked before MimeTypeMap so the result does not depend on
     * the platform's table.
     */
    private static final Map<String, String> sMimeMap = new HashMap<String, String>();

    static {
        // text
        sMimeMap.put("txt", "text/plain");
        sMimeMap.put("log", "text/plain");
        sMimeMap.put("ini", "text/plain");
        sMimeMap.put("conf", "text/plain");
        sMimeMap.put("cfg", "text/plain");
        sMimeMap.put("prop", "text/plain");
        sMimeMap.put("sh", "text/plain");
        sMimeMap.put("bat", "text/plain");
        sMimeMap.put("java", "text/plain");
        sMimeMap.put("c", "text/plain");
        sMimeMap.put("h", "text/plain");
        sMimeMap.put("cpp", "text/plain");
        sMimeMap.put("json", "application/json");
        sMimeMap.put("xml", "text/xml");
        sMimeMap.put("htm", "text/html");
        sMimeMap.put("html", "text/html");
        sMimeMap.put("css", "text/css");
        sMimeMap.put("csv", "text/csv");
        sMimeMap.put("vcf", "text/x-vcard");
        sMimeMap.put("ics", "text/calendar");
        // images
        sMimeMap.put("jpg", "image/jpeg");
        sMimeMap.put("jpeg", "image/jpeg");
        sMimeMap.put("png", "image/png");
        sMimeMap.put("gif", "image/gif");
        sMimeMap.put("bmp", "image/bmp");
        sMimeMap.put("webp", "image/webp");
        sMimeMap.put("wbmp", "image/vnd.wap.wbmp");
        sMimeMap.put("ico", "image/x-icon");
        // audio
        sMimeMap.put("mp3", "audio/mpeg");
        sMimeMap.put("wav", "audio/x-wav");
        sMimeMap.put("wma", "audio/x-ms-wma");
        sMimeMap.put("ogg", "audio/ogg");
        sMimeMap.put("oga", "audio/ogg");
        sMimeMap.put("m4a", "audio/mp4");
        sMimeMap.put("aac", "audio/aac");
        sMimeMap.put("flac", "audio/flac");
        sMimeMap.put("amr", "audio/amr");
        sMimeMap.put("awb", "audio/amr-wb");
        sMimeMap.put("mid", "audio/midi");
        sMimeMap.put("midi", "audio/midi");
        sMimeMap.put("imy", "audio/imelody");
        sMimeMap.put("ape", "audio/x-ape");
        // video
        sMimeMap.put("mp4", "video/mp4");
        sMimeMap.put("m4v", "video/x-m4v");
        sMimeMap.put("3gp", "video/3gpp");
        sMimeMap.put("3gpp", "video/3gpp");
        sMimeMap.put("3g2", "video/3gpp2");
        sMimeMap.put("avi", "video/x-msvideo");
        sMimeMap.put("mkv", "video/x-matroska");
        sMimeMap.put("webm", "video/webm");
        sMimeMap.put("mov", "video/quicktime");
        sMimeMap.put("wmv", "video/x-ms-wmv");
        sMimeMap.put("asf", "video/x-ms-asf");
        sMimeMap.put("flv", "video/x-flv");
        sMimeMap.put("mpg", "video/mpeg");
        sMimeMap.put("mpeg", "video/mpeg");
        sMimeMap.put("vob", "video/mpeg");
        sMimeMap.put("ts", "video/mp2t");
        // RealMedia suffixes map to application/ types, not video/, so a caller testing for a
        // "video/" prefix will not treat rm or rmvb files as video.
        sMimeMap.put("rm", "application/vnd.rn-realmedia");
        sMimeMap.put("rmvb", "application/vnd.rn-realmedia-vbr");
        // documents
        sMimeMap.put("pdf", "application/pdf");
        sMimeMap.put("rtf", "application/rtf");
        sMimeMap.put("doc", "application/msword");
        sMimeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        sMimeMap.put("xls", "application/vnd.ms-excel");
        sMimeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        sMimeMap.put("ppt", "application/vnd.ms-powerpoint");
        sMimeMap.put("pps", "application/vnd.ms-powerpoint");
        sMimeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        sMimeMap.put("odt", "application/vnd.oasis.opendocument.text");
        sMimeMap.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        sMimeMap.put("odp", "application/vnd.oasis.opendocument.presentation");
        sMimeMap.put("epub", "application/epub+zip");
        sMimeMap.put("chm", "application/x-chm");
        // archives and packages
        sMimeMap.put("zip", "application/zip");
        sMimeMap.put("rar", "application/x-rar-compressed");
        sMimeMap.put("7z", "application/x-7z-compressed");
        sMimeMap.put("tar", "application/x-tar");
        sMimeMap.put("gz", "application/x-gzip");
        // Only the last suffix is looked up, so "a.tar.gz" also yields application/x-gzip, the
        // same as tgz.
        sMimeMap.put("tgz", "application/x-gzip");
        sMimeMap.put("bz2", "application/x-bzip2");
        sMimeMap.put("jar", "application/java-archive");
        sMimeMap.put("apk", "application/vnd.android.package-archive");
        // fonts
        sMimeMap.put("ttf", "application/x-font-ttf");
        sMimeMap.put("otf", "application/x-font-otf");
    }

    /**
     * The last path component, e.g. "/sdcard/music/a.mp3" gives "a.mp3". Trailing slashes are
     * ignored ("/sdcard/music/" gives "music"); a path without any slash is returned as it is.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        // Slashes are stripped first; otherwise "/sdcard/music/" would yield an empty name.
        String strPath = removePathSlash(path);
        int index = strPath.lastIndexOf('/');
        return index >= 0 ? strPath.substring(index + 1) : strPath;
    }

    /**
     * The file name without its suffix, e.g. "/sdcard/a.b.zip" gives "a.b". A name without a
     * suffix as getFileSuffix sees it (".nomedia", "a.") is returned whole.
     */
    public static String getFileNameWithoutSuffix(String path) {
        String strName = getFileNameFromPath(path);
        if (strName == null) {
            return null;
        }
        int index = strName.lastIndexOf('.');
        // Example: "photo.tar.gz" has its last dot at index 9, so the name gives "photo.tar".
        // index > 0 keeps ".nomedia" whole, and the length test keeps "a." whole.
        return (index > 0 && index < strName.length() - 1) ? strName.substring(0, index) : strName;
    }

    /**
     * The suffix of the path's file name without the dot and in its original case, e.g.
     * "/sdcard/Photo.JPG" gives "JPG". Returns null when the name has no suffix: no dot, a dot at
     * the end, or only a leading dot (".nomedia").
     */
    public static String getFileSuffix(String path) {
        String strName = getFileNameFromPath(path);
        if (strName == null) {
            return null;
        }
        int index = strName.lastIndexOf('.');
        // Example: "a.MP3" has its dot at index 1, which is neither 0 nor length - 1 (4), so "MP3"
        // is returned with its case kept.
        if (index <= 0 || index == strName.length() - 1) {
            return null;
        }
        return strName.substring(index + 1);
    }

    /**
     * MIME type for the path's suffix, e.g. "a.mp3" gives "audio/mpeg". The suffix is matched
     * case-insensitively against the table above first and then against the platform's
     * MimeTypeMap. Unknown or missing suffixes give MIME_ALL.
     */
    public static String getMimeTypeFromPath(String path) {
        String strSuffix = getFileSuffix(path);
        if (strSuffix == null) {
            return MIME_ALL;
        }
        // Locale.US keeps lower-casing independent of the device language. In Turkish, for
        // instance, "AVI" would otherwise lower-case with a dotless i and miss the table.
        strSuffix = strSuffix.toLowerCase(Locale.US);
        String strMimeType = sMimeMap.get(strSuffix);
        if (strMimeType == null) {
            // Reached only for suffixes that are not in sMimeMap. The platform lookup may also
            // return null, which falls through to MIME_ALL.
            strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strSuffix);
        }
        return strMimeType == null ? MIME_ALL : strMimeType;
    }

    /**
     * Removes the trailing slashes of a path or URL, e.g. "smb://192.168.1.2/share/" gives
     * "smb://192.168.1.2/share". The root "/" and the bare scheme part of a URL ("smb://") are
     * kept as they are.
     */
    public static String removePathSlash(String path) {
        if (path == null) {
            return null;
        }
        String strPath = path;
        while (strPath.length() > 1 && strPath.endsWith("/") && !strPath.endsWith("://")) {
            strPath = strPath.substring(0, strPath.length() - 1);
        }
        return strPath;
    }

    /**
     * Replaces the first occurrence of strFind in strSrc with strReplacement. The text is matched
     * literally, not as a regular expression, so paths with "$", "(" or "[" are safe. strSrc is
     * returned unchanged when strFind does not occur or is empty.
     */
    public static String replaceFirstStr(String strSrc, String strFind, String strReplacement) {
        // An empty strFind is rejected because indexOf("") is 0 and would put strReplacement in
        // front of the whole text.
        if (strSrc == null || strFind == null || strFind.length() == 0) {
            return strSrc;
        }
        int index = strSrc.indexOf(strFind);
        if (index < 0) {
            return strSrc;
        }
        // The capacity is the exact result length. A null strReplacement counts as empty, so the
        // match is just removed. Example: "/a/b" with "/a" replaced by "/x/y" gives "/x/y/b".
        StringBuilder sb = new StringBuilder(strSrc.length() - strFind.length()
                + (strReplacement == null ? 0 : strReplacement.length()));
        // This append form copies the text before the match without building a substring first.
        sb.append(strSrc, 0, index);
        if (strReplacement != null) {
            sb.append(strReplacement);
        }
        sb.append(strSrc, index + strFind.length(), strSrc.length());
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed. Returns null when reading
     * fails.
     */
    public static String inputStream2String(InputStream is) {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks, but the whole content ends up in memory before it is decoded.
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            // Bytes are decoded only after all have been read, so a multi-byte UTF-8 character
            // split across two reads is still decoded whole.
            return baos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Whatever was read before the failure is discarded.
            return null;
        }
    }

    /**
     * Serializes obj into the file at strPath, replacing its content. The parent folder is
     * created when missing.
     */
    public static void storeObject(Serializable obj, String strPath) throws IOException {
        File file = new File(strPath);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if it fails, the FileOutputStream below throws
        // FileNotFoundException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates an existing file before writeObject starts.
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            oos.writeObject(obj);
            oos.flush();
        } finally {
            // Closing in finally releases the file handle even when writeObject throws.
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Reads back an object written by storeObject. A missing file throws FileNotFoundException.
     */
    public static Object restoreObject(String strPath) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        try {
            // The stream must begin with the object-stream header that storeObject writes; other
            // content fails with StreamCorruptedException.
            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(strPath)));
            // The caller casts the result. A class changed incompatibly since the object was
            // stored makes this throw InvalidClassException.
            return ois.readObject();
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
    }
}
