/*
 * Builds broadcast Intents that stay inside the app, for file, media, language, package and
 * network-storage events. Each public method creates an Intent with one action constant and adds
 * the extras that action needs. It then hands the Intent to send, which limits delivery to this
 * package before broadcasting. Receivers register for the action strings and read the extras by
 * the EXTRA_ keys, so any change to a constant here must also be made where it is received.
 */
package com.galrevik.filemanager.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sends the app's own broadcasts. Each action is the one its receivers register for:
 * <ul>
 * <li>FILE_CHANGED: services.TService, which drops all caches;</li>
 * <li>AUDIO_FILE_CHANGED: the music fragments (songs, folders, singers, years, ringtones,
 * records) and DOC_FILE_CHANGED: the document fragments, which reload unless the
 * SENDER_HASHCODE extra is their own hashCode;</li>
 * <li>HIDE_FILE: ui.directory.DirectoryFragment, which reloads without the hidden entry;</li>
 * <li>LANGUAGE_SWITCH: ui.activities.Home2Activity, which applies the language in onStart;</li>
 * <li>PACKAGE_REFRESH: app2.PackageManager (the apk file list) and APP_REFRESH: app2.AppManager
 * (the installed app list);</li>
 * <li>NETSTORE_SESSION_INVALID: ui.directory.DirectFragmentActivity, which leaves a network
 * storage whose sign-in is no longer valid.</li>
 * </ul>
 */
public class TBroadcastSender {

    private static final String TAG = "TBroadcastSender";

    public static final String ACTION_FILE_CHANGED = "com.galrevik.filemanager.file_changed";
    public static final String ACTION_AUDIO_FILE_CHANGED = "com.galrevik.filemanager.audio.file_changed";
    public static final String ACTION_DOC_FILE_CHANGED = "com.galrevik.filemanager.doc.file_changed";
    public static final String ACTION_HIDE_FILE = "com.galrevik.filemanager.hide_file";
    public static final String ACTION_LANGUAGE_SWITCH = "com.galrevik.filemanager.language_switch";
    public static final String ACTION_PACKAGE_REFRESH = "com.galrevik.filemanager.packageRefresh";
    public static final String ACTION_APP_REFRESH = "com.galrevik.filemanager.appRefresh";
    /** The receiver registers this spelling. */
    public static final String ACTION_NETSTORE_SESSION_INVALID = "com.galrevik.filemanager.netstore.session_invaild";

    /** int extra: hashCode of the fragment or activity that made the change. */
    public static final String EXTRA_SENDER_HASHCODE = "SENDER_HASHCODE";
    /** String extra: the path concerned. */
    public static final String EXTRA_PATH = "path";
    /** int extra: the net storage type (2 SMB, 3 FTP, 4 Google Drive...). */
    public static final String EXTRA_TYPE = "type";

    /**
     * Files were created, deleted, copied, moved or renamed somewhere.
     */
    public static void fileChanged(Context context) {
        // Carries no extras, so receivers react to the action alone.
        send(context, new Intent(ACTION_FILE_CHANGED));
    }

    /**
     * Music files changed. senderHashCode is the sender's hashCode(), so the sender's own receiver
     * skips the reload it has already done.
     */
    public static void audioFileChanged(Context context, int senderHashCode) {
        Intent intent = new Intent(ACTION_AUDIO_FILE_CHANGED);
        // The value is an int extra, so a receiver must read it with getIntExtra under
        // EXTRA_SENDER_HASHCODE to compare it with its own hashCode.
        intent.putExtra(EXTRA_SENDER_HASHCODE, senderHashCode);
        send(context, intent);
    }

    /**
     * Document files changed; senderHashCode as for audioFileChanged.
     */
    public static void docFileChanged(Context context, int senderHashCode) {
        Intent intent = new Intent(ACTION_DOC_FILE_CHANGED);
        intent.putExtra(EXTRA_SENDER_HASHCODE, senderHashCode);
        send(context, intent);
    }

    /**
     * path was added to the hidden files.
     */
    public static void hidePath(Context context, String path) {
        Intent intent = new Intent(ACTION_HIDE_FILE);
        // putExtra with a String stores even a null path, so a receiver reading EXTRA_PATH gets
        // null in that case.
        intent.putExtra(EXTRA_PATH, path);
        send(context, intent);
    }

    /**
     * The user chose another language in the settings.
     */
    public static void languageSwitch(Context context) {
        // No extras: the receiver reads the chosen language from wherever the settings stored it,
        // not from this Intent.
        send(context, new Intent(ACTION_LANGUAGE_SWITCH));
    }

    /**
     * Apps were uninstalled or backed up: the apk list refreshes the install state of its
     * entries and picks up new backups.
     */
    public static void packageRefresh(Context context) {
        send(context, new Intent(ACTION_PACKAGE_REFRESH));
    }

    /**
     * An apk file was installed: the list of installed apps refreshes.
     */
    public static void apkRefresh(Context context) {
        // Sends ACTION_APP_REFRESH rather than ACTION_PACKAGE_REFRESH, so only the installed-app
        // list reloads and the apk file list is left as it is.
        send(context, new Intent(ACTION_APP_REFRESH));
    }

    /**
     * The session of a net storage ended (signed out or refused). type is the net storage type;
     * path, when not null, is the storage path whose sign-in should be asked again.
     */
    public static void netstoreSessionInvalid(Context context, int type, String path) {
        Intent intent = new Intent(ACTION_NETSTORE_SESSION_INVALID);
        // type is always put, but path only when non-null, so a receiver must handle a missing
        // EXTRA_PATH; getStringExtra then returns null.
        intent.putExtra(EXTRA_TYPE, type);
        if (path != null) {
            intent.putExtra(EXTRA_PATH, path);
        }
        send(context, intent);
    }

    /**
     * The broadcasts stay inside this app: paths and session states are nothing for other apps.
     */
    private static void send(Context context, Intent intent) {
        // Setting the package means sendBroadcast delivers only to receivers in that package. The
        // package is set here on every call, so callers never need to set it themselves.
        intent.setPackage(context.getPackageName());
        // Only the action is logged, not the path or any other extra.
        Log.d(TAG, "send " + intent.getAction());
        // sendBroadcast returns before any receiver runs, so when these methods return, caches may
        // not yet be dropped and lists may not yet be reloaded.
        context.sendBroadcast(intent);
    }
}
