package com.galrevik.filemanager.common;

/**
 * 全局配置常量
 *
 */
public class TConfig {
    /**FLURRY_KEY*/
    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    /**是否开发模式*/
    public static final boolean DEV_MODE = false;
    /**关闭Dropbox*/
    public static final boolean CLOSE_DROPBOX = false;
    /**隐藏"设置图片为"选项*/
    public static final boolean HIDE_SET_PICTURE_AS = false;

}
