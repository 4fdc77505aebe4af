/*
 * Persists the app's user settings and state flags in the default SharedPreferences, with one
 * static getter and setter pair per key. Each method fetches the shared store for the given
 * Context. It then either reads a key with a hard-coded fallback, or writes the key through
 * commit(), which blocks until the value is written. No state is kept in fields, so the key
 * strings are the only link between a setter and its getter. Sort settings for four lists (main,
 * music, doc and app) are each stored as a SortType ordinal plus a separate descending flag.
 */
package com.galrevik.filemanager.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.SortType;

import java.util.Locale;

/**
 * 保存配置项的类. 基于sharePreference
 */
public class SpConfig {
    /** 是否允许infoc上报 */
    public static final String ALLOW_INFOC_UPLOAD = "allow_infoc_upload";
    /**当前路径*/
    private static final String CURRENT_DIR = "current_dir";
    /**显示隐藏文件*/
    public static final String SHOW_HIDE_FILE = "show_hide_file";
    /**复制路径*/
    public static final String COPY_PATH_MUSIC = "COPY_PATH_MUSIC";
    /**
     * These copy target keys match the CopyPathHelper.FileType cases that setCopyPath and
     * getCopyPath handle. The string values are the stored key names, so renaming one leaves paths
     * saved under the old name unreadable.
     */
    public static final String COPY_PATH_PIC = "COPY_PATH_PIC";
    public static final String COPY_PATH_VIDEO = "COPY_PATH_VIDEO";
    public static final String COPY_PATH_DOC = "COPY_PATH_DOC";
    public static final String COPY_PATH_DIRECTORY = "COPY_PATH_DIRECTORY";
    /**目录内容的类型*/
    public static final String DIRECTORY_CONETNT_TYPE = "dir_content_type";
    /**关闭缓存*/
    public static final String CLOSE_CACHE = "close_cache";
    /** 首次运行*/
    public static final String FIRST_LAUNCH = "first_launch";
    /**首页的排序类型*/
    public static final String SORT_METHOD = "SORT_METHOD";
    /**足球动画*/
    public static final String FOOTBALL_ANMI = "football_anmi";
    /**首页的排序方式是否为降序*/
    public static final String SORT_ORDER = "SORT_ORDER";
    /*App的排序方式是否为降序*/
    public static final String SORT_ORDER_APP = "SORT_ORDER_APP";
    /**音乐的排序方式是否为降序*/
    public static final String SORT_ORDER_MUSIC = "SORT_ORDER_MUSIC";
    /**文档的排序方式是否为降序*/
    public static final String SORT_ORDER_DOC = "SORT_ORDER_DOC";
    /** 音乐的排序类型 */
    public static final String SORT_METHOD_MUSIC = "SORT_METHOD_MUSIC";
    /** App文件的排序类型 */
    public static final String SORT_METHOD_APP = "SORT_METHOD_APP";
    /** 文档的排序类型 */
    public static final String SORT_METHOD_DOC = "SORT_METHOD_DOC";

    /**Root端口*/
    public static final String ROOT_PORT = "root_port";
    /**是否打开了root*/
    public static final String OPEN_ROOT = "open_root";

    /** 首次安装打开时间 */
    public static final String INSTALL_TIME = "install_time";
    /** 是否已经引导过评分 */
    public static final String IS_GUIDED_RATE = "is_guided_rate";

    /**
     * 设置是否允许infoc上报
     * @param context 上下文
     * @param isAllowed true for allow 允许上报
     */
    public static void setAllowInfocUpload(Context context, boolean isAllowed) {
        // The value is written with commit(), so it is stored by the time the method returns.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(ALLOW_INFOC_UPLOAD, isAllowed).commit();
    }

    /**
     * 获取是否允许infoc上报
     * @param context 上下文
     * @return true for allow 允许上报
     */
    public static boolean allowInfocUpload(Context context) {
        // The fallback of true applies only until setAllowInfocUpload has committed a value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(ALLOW_INFOC_UPLOAD, true); // 默认允许上报
    }

    /**
     * 获取当前目录
     * @param context 上下文
     * @return 当前目录, 默认为SD卡目录
     */
    public static String getCurrentDir(Context context) {
        // When no directory has been saved, the fallback is FileUtils.getSdCardDir(). That call is
        // evaluated on every read, even when a saved value exists.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CURRENT_DIR, FileUtils.getSdCardDir());
    }

    /**
     * 设置当前目录
     * @param context 上下文
     * @param currentDir String
     */
    public static void setCurrentDir(Context context, String currentDir) {
        // Passing null to putString removes the key, so getCurrentDir then falls back to the SD
        // card directory again.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(CURRENT_DIR, currentDir).commit();
    }

    /**
     * 设置是否显示隐藏文件
     * @param context 上下文
     * @param isShow isShow true or false
     */
    public static void setShowHideFile(Context context, boolean isShow) {
        // The flag is committed synchronously; isShowHideFile reads the same key.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SHOW_HIDE_FILE, isShow).commit();
    }

    /**
     * 获取是否显示隐藏文件
     * @param context 上下文
     * @return false is hide
     */
    public static boolean isShowHideFile(Context context) {
        // Hidden files stay hidden until setShowHideFile(context, true) has run, since the
        // fallback is false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHOW_HIDE_FILE, false);
    }

    /**
     * 不同文件类型设置其复制的目标路径
     * @param fileType FileType.XXX
     * @param context 上下文
     * @param path 路径
     */
    public static void setCopyPath(CopyPathHelper.FileType fileType, Context context, String path) {
        // Maps the file type to its key. A type with no case leaves key null, and the write is
        // then skipped. A null fileType throws NullPointerException at the switch, as any enum
        // switch does.
        String key = null;
        switch (fileType) {
            case MUSIC:
                key = COPY_PATH_MUSIC;
                break;
            case PIC:
                key = COPY_PATH_PIC;
                break;
            case VIDEO:
                key = COPY_PATH_VIDEO;
                break;
            case DOC:
                key = COPY_PATH_DOC;
                break;
            case DIRECTORY:
                key = COPY_PATH_DIRECTORY;
                break;
            default:
                break;
        }
        // Only mapped types are stored. For example, FileType.PIC with "/sdcard/DCIM" writes that
        // path under COPY_PATH_PIC, and a null path removes the key.
        if (null != key) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString(key, path).commit();
        }
    }

    /**
     * 获取特定文件类型复制的目标路径
     * @param context 上下文
     * @param fileType FileType.XXX
     * @return 路径
     */
    public static String getCopyPath(Context context, CopyPathHelper.FileType fileType) {
        // This is the same type-to-key mapping as in setCopyPath. Both switches must change
        // together, or a path saved under one key will be looked up under another.
        String key = null;
        switch (fileType) {
            case MUSIC:
                key = COPY_PATH_MUSIC;
                break;
            case PIC:
                key = COPY_PATH_PIC;
                break;
            case VIDEO:
                key = COPY_PATH_VIDEO;
                break;
            case DOC:
                key = COPY_PATH_DOC;
                break;
            case DIRECTORY:
                key = COPY_PATH_DIRECTORY;
                break;
            default:
                break;
        }
        // The SD card directory is the result both for a type whose path was never saved and for a
        // type with no key at all.
        String defaultDirPath = FileUtils.getSdCardDir();
        if (null != key) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            defaultDirPath = sp.getString(key, defaultDirPath);
        }
        return defaultDirPath;
    }

    /**
     * 设置当前目录下内容的显示类型
     * @param context 上下文
     * @param type 显示类型
     */
    public static void setDirContentType(Context context, int type) {
        // The int is stored as given, with no range check.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DIRECTORY_CONETNT_TYPE, type).commit();
    }

    /**
     * 获取当前目录下内容的显示类型
     * @param context 上下文
     * @return int
     */
    public static int getDirContentType(Context context) {
        // Returns 1 until setDirContentType has been called.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(DIRECTORY_CONETNT_TYPE, 1);
    }

    /**
     * Reads the CLOSE_CACHE flag, which is false until setCloseCache(context, true) has run.
     */
    public static boolean isCloseCache(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(CLOSE_CACHE, false);
    }

    /**
     * Any value passed here replaces the previous one at once, because commit() writes
     * synchronously.
     */
    public static void setCloseCache(Context context, boolean closeCache) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(CLOSE_CACHE, closeCache).commit();
    }

    /**
     * 获取是否是首次运行
     * @param context 上下文
     * @return true for 首次运行
     */
    public static boolean isFirstLaunch(Context context) {
        // Reports true until disableFirstLaunch writes false. No method here writes true back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(FIRST_LAUNCH, true);
    }

    /**
     * 设置首次运行为否
     * @param context 上下文
     */
    public static void disableFirstLaunch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(FIRST_LAUNCH, false).commit();
    }

    /**
     * 获取排序类型
     * @param context 上下文
     * @return 排序类型
     */
    public static int getSortMethod(Context context) {
        // Returns the raw ordinal, not a SortType, with SortType.NAME's position as the fallback.
        // The int maps back to a SortType by its position in SortType.values(), so reordering the
        // SortType constants changes the meaning of values already stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SpConfig.SORT_METHOD, SortType.NAME.ordinal());
    }

    /**
     * 设置排序类型
     * @param context 上下文
     * @param method 排序类型
     */
    public static void setSortMethod(Context context, SortType method) {
        // Saves method.ordinal(), the index that getSortMethod hands back. A null method throws
        // NullPointerException before anything is written.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SpConfig.SORT_METHOD, method.ordinal()).commit();
    }

    /**
     * 获取足球动画
     * @param context 上下文
     * @return false is no football animation
     */
    public static boolean isFootBallAnmi(Context context) {
        // Defaults to true, so the flag stays on until disablFootBallAnmi stores false. Nothing
        // here turns it back on.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SpConfig.FOOTBALL_ANMI, true);
    }

    /**
     * 禁用足球动画
     * @param context 上下文
     */
    public static void disablFootBallAnmi(Context context) {
        // Always writes false; calling it again changes nothing.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SpConfig.FOOTBALL_ANMI, false).commit();
    }

    /**
     * 获取首页的排序方式是否为降序
     * @param context 上下文
     * @return true 是
     */
    public static boolean getSortOrder(Context context) {
        // This is the main list's descending flag. It is false, meaning not descending, until
        // setSortOrder stores true.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SORT_ORDER, false);
    }

    /**
     * 设置首页的排序方式是否为降序
     * @param context 上下文
     * @param isOrderByDesc true的话是为降序
     */
    public static void setSortOrder(Context context, boolean isOrderByDesc) {
        // true means descending, as read back by getSortOrder.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SORT_ORDER, isOrderByDesc).commit();
    }

    /**
     * 设置音乐的排序方式是否为降序
     * @param context 上下文
     * @param isOrderByDesc true的话是为降序
     */
    public static void setMusicSortOrder(Context context, boolean isOrderByDesc) {
        // Music keeps its own descending flag under SORT_ORDER_MUSIC, separate from SORT_ORDER.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SORT_ORDER_MUSIC, isOrderByDesc).commit();
    }

    /**
     * 获取音乐的排序方式是否为降序
     * @param context 上下文
     * @return true 是
     */
    public static boolean getMusicSortOrder(Context context) {
        // Uses the same false fallback as the main list, but it is unaffected by setSortOrder.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SORT_ORDER_MUSIC, false);
    }

    /**
     * 获取音乐的排序类型
     * @param context 上下文
     * @return 排序类型
     */
    public static int getMusicSortMethod(Context context) {
        // The music sort type falls back to SortType.NAME's ordinal, as the main, doc and app
        // lists do.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SpConfig.SORT_METHOD_MUSIC, SortType.NAME.ordinal());
    }

    /**
     * 设置音乐的排序类型
     * @param context 上下文
     * @param method 排序类型
     */
    public static void setMusicSortMethod(Context context, SortType method) {
        // The value is stored as an ordinal, with the same ordering rule as setSortMethod.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SpConfig.SORT_METHOD_MUSIC, method.ordinal()).commit();
    }

    /**
     * 设置文档的排序方式是否为降序
     * @param context 上下文
     * @param isOrderByDesc true的话是为降序
     */
    public static void setDocSortOrder(Context context, boolean isOrderByDesc) {
        // The doc list's descending flag lives under SORT_ORDER_DOC, independent of the music and
        // main flags.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SORT_ORDER_DOC, isOrderByDesc).commit();
    }

    /**
     * 获取文档的排序方式是否为降序
     * @param context 上下文
     * @return true 是
     */
    public static boolean getDocSortOrder(Context context) {
        // Returns false, meaning not descending, until setDocSortOrder has stored true.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SORT_ORDER_DOC, false);
    }

    /**
     * 获取文档的排序类型
     * @param context 上下文
     * @return 排序类型
     */
    public static int getDocSortMethod(Context context) {
        // Returns the SortType.NAME ordinal until setDocSortMethod has been called.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SpConfig.SORT_METHOD_DOC, SortType.NAME.ordinal());
    }

    /**
     * 设置文档的排序类型
     * @param context 上下文
     * @param method 排序类型
     */
    public static void setDocSortMethod(Context context, SortType method) {
        // A null method throws NullPointerException at ordinal() before any write.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SpConfig.SORT_METHOD_DOC, method.ordinal()).commit();
    }

    /**
    * 获取App的排序类型.
    * @param context 上下文
    * @return SortType
    */
   public static int getAppSortType(Context context) {
       // Despite the Type name, this reads the same int ordinal form that getSortMethod returns.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       return sp.getInt(SpConfig.SORT_METHOD_APP, SortType.NAME.ordinal());
   }

   /**
    * 设置App的排序类型.
    * @param context 上下文
    * @param method 排序类型
    */
   public static void setAppSortType(Context context, SortType method) {
       // Stores the ordinal under SORT_METHOD_APP, which getAppSortType reads.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       sp.edit().putInt(SpConfig.SORT_METHOD_APP, method.ordinal()).commit();
   }

   /**
    * 设置App的排序方式是否为降序
    * @param context 上下文
    * @param isOrderByDesc true的话是为降序
    */
   public static void setAppSortOrder(Context context, boolean isOrderByDesc) {
       // The app descending flag is independent of the other three lists.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       sp.edit().putBoolean(SORT_ORDER_APP, isOrderByDesc).commit();
   }

   /**
    * 获取App的排序方式是否为降序
    * @param context  上下文
    * @return SORT_ORDER_APP
    */
   public static boolean getAppSortOrder(Context context) {
       // Returns false until setAppSortOrder has stored true.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       return sp.getBoolean(SORT_ORDER_APP, false);
   }

   /**
    * 设置是否打开了root
    * @param context 上下文
    * @param isOpened 需不需要root
    */
   public static void setRootOpen(Context context, boolean isOpened) {
       // Records only the flag. isRootOpened reads it back as false until it is written here.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       sp.edit().putBoolean(OPEN_ROOT, isOpened).commit();
   }

   /**
    * 获取是否打开了root
    * @param context  上下文
    * @return OPEN_ROOT
    */
   public static boolean isRootOpened(Context context) {
       // The fallback is false, so a fresh install reports root as not opened.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       return sp.getBoolean(OPEN_ROOT, false);
   }

   /**
    * 设置端口
    * @param context 上下文
    * @param port 端口
    */
   public static void setRootPort(Context context, int port) {
       // The port is stored as any int, with no range check.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       sp.edit().putInt(ROOT_PORT, port).commit();
   }

   /**
    * 获取端口
    * @param context 上下文
    * @return ROOT_PORT
    */
   public static int getRootPort(Context context) {
       // Returns 0 when no port has been saved.
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       return sp.getInt(ROOT_PORT, 0);
   }

   /**
    * Stores the locale under the literal key "locale" in Locale.toString() form, for example
    * "zh_CN" for Locale.SIMPLIFIED_CHINESE. The key is not one of the class constants, so
    * getLanguage must use the same literal. A null locale throws NullPointerException.
    */
   public static void setLanguage(Context context, Locale locale) {
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       sp.edit().putString("locale", locale.toString()).commit();
   }

   /**
    * Returns the stored string, not a Locale, and returns "en_us" when nothing has been saved.
    */
   public static String getLanguage(Context context) {
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
       return sp.getString("locale", "en_us");
   }

    /**
     * Records the current wall-clock time in milliseconds. Each call overwrites the earlier value,
     * so only the latest call counts.
     */
    public static void setInstallTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(INSTALL_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * If setInstallTime never ran, this returns the current time. The current time minus the
     * result is then about zero, rather than some arbitrary span.
     */
    public static long getInstallTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(INSTALL_TIME, System.currentTimeMillis());
    }
    /**
     * Only ever writes true, and no method here clears IS_GUIDED_RATE.
     */
    public static void setGuidedRate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(IS_GUIDED_RATE, true).commit();
    }

    /**
     * Returns false until setGuidedRate has run.
     */
    public static boolean isGuidedRate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_GUIDED_RATE, false);
    }

}
