package com.galrevik.filemanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
