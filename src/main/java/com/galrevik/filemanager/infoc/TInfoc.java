/*
 * Sends named usage events to FlurryAgent after two checks: an application Context must be found
 * by reflection, and SpConfig.allowInfocUpload must return true for it. If either check fails, the
 * event id is logged and the event is dropped, so callers never see an error.
 */
package com.galrevik.filemanager.infoc;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.galrevik.filemanager.common.SpConfig;

import java.lang.reflect.Method;

/**
 * Usage statistics: counts what the user opens and does (e.g. "open_pic_all", "music_copy"). An
 * event is passed on to Flurry only while the user allows it (the "user experience" switch of
 * the settings, SpConfig.allowInfocUpload, on by default).
 */
public class TInfoc {

    private static final String TAG = "TInfoc";

    /**
     * Reports the event with the given id. Nothing is sent when reporting is switched off, or when
     * the setting cannot be read.
     */
    public static void onEvent(String eventId) {
        Context context = getAppContext();
        if (context == null) {
            Log.w(TAG, "no context, event dropped: " + eventId);
            return;
        }
        if (!SpConfig.allowInfocUpload(context)) {
            Log.d(TAG, "reporting off, event dropped: " + eventId);
            return;
        }
        FlurryAgent.logEvent(eventId);
    }

    /**
     * The callers pass no Context, so the application of this process is asked from
     * ActivityThread.currentApplication(). It is not kept, so a new application (a test) is
     * always the one read.
     */
    private static Context getAppContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            // currentApplication is static, hence the null receiver. A null or non-Context result
            // also gives null.
            Object app = currentApplication.invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Exception e) {
            Log.w(TAG, "no application", e);
            return null;
        }
    }
}
