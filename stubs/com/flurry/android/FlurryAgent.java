package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for FlurryAgent of the Flurry Analytics Android SDK (com.flurry.android), which is not
 * served by any registry. It keeps the members the app calls: a session per started screen and
 * named events. Nothing leaves the device: sessions and events are only written to the log under
 * the tag "FlurryAgent".
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** Screens between onStartSession and onEndSession; a session lasts while one is open. */
    private static int sOpenSessions = 0;

    private FlurryAgent() {
    }

    /**
     * Called from each screen's onStart. The first open screen starts the session.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        if (sOpenSessions == 0) {
            Log.i(TAG, "session start, key=" + apiKey + ", " + context.getClass().getName());
        }
        sOpenSessions++;
    }

    /**
     * Called from each screen's onStop. The last screen to stop ends the session.
     */
    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions == 0) {
            Log.w(TAG, "onEndSession without onStartSession, " + context.getClass().getName());
            return;
        }
        sOpenSessions--;
        if (sOpenSessions == 0) {
            Log.i(TAG, "session end, " + context.getClass().getName());
        }
    }

    /**
     * Records a named event.
     */
    public static synchronized void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId + (sOpenSessions == 0 ? " (no session)" : ""));
    }
}
