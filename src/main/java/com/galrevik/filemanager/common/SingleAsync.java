/*
 * Wraps one AsyncTask per run call: onRun runs on the shared pool executor, and onPostExecute
 * decides on the UI thread whether onFinish gets the result. mFailed is written in doInBackground
 * and read in onPostExecute; AsyncTask orders those two callbacks, so the flag written on the
 * worker is seen on the UI thread. Each run builds a new task, so one SingleAsync can start
 * several jobs, each with its own flag.
 */
package com.galrevik.filemanager.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs one short job off the UI thread and hands its result back on the UI thread, e.g. a
 * isDirectory() or canWrite() check that may reach network storage before a click is handled.
 *
 * <pre>
 * new SingleAsync&lt;Boolean&gt;().run(activity, new SingleAsync.OnRunTask&lt;Boolean&gt;() {
 *     public Boolean onRun() { return file.isDirectory(); }   // worker thread
 *     public void onFinish(Boolean result) { ... }            // UI thread
 * });
 * </pre>
 *
 * Jobs run on the shared thread pool, not on the serial AsyncTask queue, so a long copy or delete
 * task never holds them back.
 */
public class SingleAsync<Result> {

    private static final String TAG = "SingleAsync";

    public interface OnRunTask<Result> {
        /** Runs on a worker thread. */
        Result onRun();

        /** Runs on the UI thread with what onRun returned. */
        void onFinish(Result result);
    }

    /**
     * Starts the job. onFinish is skipped when onRun throws, and when context is an activity that
     * is finishing by then, since the result would only touch views that are going away.
     */
    public void run(final Context context, final OnRunTask<Result> task) {
        new AsyncTask<Void, Void, Result>() {
            // Tells onRun throwing apart from onRun returning null, since both leave a null
            // result.
            private boolean mFailed = false;

            @Override
            protected Result doInBackground(Void... params) {
                try {
                    return task.onRun();
                } catch (RuntimeException e) {
                    // The exception is logged and the job ends without onFinish, so a failing
                    // check does not crash the worker.
                    Log.e(TAG, "onRun failed", e);
                    mFailed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Result result) {
                if (mFailed) {
                    return;
                }
                // Only an activity context is checked; for any other context onFinish always runs
                // after a successful onRun.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    Log.d(TAG, "activity finishing, result dropped");
                    return;
                }
                task.onFinish(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
