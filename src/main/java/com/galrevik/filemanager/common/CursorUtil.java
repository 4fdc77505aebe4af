/*
 * Wraps the two cursor calls made around every query so that a null cursor, a closed one, or one
 * whose call throws acts as empty or as already closed; the exception is logged rather than passed
 * on.
 */
package com.galrevik.filemanager.common;

import android.database.Cursor;
import android.util.Log;

/**
 * Null-safe cursor helpers, so a query that returned null (or failed) can be handled in the same
 * way as an empty one.
 */
public class CursorUtil {
    private static final String TAG = "CursorUtil";

    /**
     * @return true only when the cursor is open and has at least one row; the cursor is then on
     *         its first row
     */
    public static boolean moveToFirst(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        try {
            // isClosed is asked first, so a closed cursor answers false without being moved.
            return !cursor.isClosed() && cursor.moveToFirst();
        } catch (RuntimeException e) {
            Log.w(TAG, "moveToFirst failed", e);
            return false;
        }
    }

    /**
     * Closes the cursor if it is not null and not closed yet.
     */
    public static void close(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            // A cursor that is already closed is left alone, so calling this twice, or after the
            // caller closed it, is harmless.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "close failed", e);
        }
    }
}
