/*
 * Holds AsyncTask references behind the instance lock. addTask skips null and duplicates, and
 * deleteTask removes one task. cancelAllTask cancels the unfinished tasks and then empties the
 * list.
 */
package com.galrevik.filemanager.common;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the async tasks an activity started, so they can all be cancelled when it stops. Tasks
 * add themselves when built and remove themselves when finished (see BaseActivity.TAsyncTask).
 */
public class AsyncTaskManager {

    private static final String TAG = "AsyncTaskManager";

    private final List<AsyncTask<?, ?, ?>> mTasks = new ArrayList<AsyncTask<?, ?, ?>>();

    public synchronized void addTask(AsyncTask<?, ?, ?> task) {
        // contains uses equals, which AsyncTask does not override, so the same task object is
        // never held twice.
        if (task != null && !mTasks.contains(task)) {
            mTasks.add(task);
        }
    }

    public synchronized void deleteTask(AsyncTask<?, ?, ?> task) {
        mTasks.remove(task);
    }

    /**
     * Cancels every task still held, interrupting running ones, and forgets them. A cancelled task
     * gets onCancelled instead of onPostExecute.
     */
    public synchronized void cancelAllTask() {
        for (AsyncTask<?, ?, ?> task : mTasks) {
            // Finished tasks are skipped, because cancelling a task that has already run its
            // result has no effect.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        Log.d(TAG, "cancelled tasks: " + mTasks.size());
        // The list is emptied even for tasks whose cancel returned false, so a later deleteTask
        // from such a task finds nothing and does nothing.
        mTasks.clear();
    }
}
