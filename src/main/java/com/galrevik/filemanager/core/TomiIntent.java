/*
 * Holds the app's own intent action strings; the private constructor keeps the class from being
 * instantiated.
 */
package com.galrevik.filemanager.core;

/**
 * The app's own intent actions, for screens that other parts of the app start with a data Uri
 * instead of a class name.
 */
public class TomiIntent {

    /**
     * Show the file of the intent's data Uri, like Intent.ACTION_VIEW, but meant for this app's
     * own viewers only (the image browser takes both).
     */
    public static final String ACTION_VIEW = "com.galrevik.filemanager.action.VIEW";

    private TomiIntent() {
    }
}
