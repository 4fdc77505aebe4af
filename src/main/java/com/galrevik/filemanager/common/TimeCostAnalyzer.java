/*
 * Measures the elapsed milliseconds between marks of a task and writes each step to the debug log.
 * The constructor starts the clock, and every complete(step) reports the span since the previous
 * mark and since start, then moves the mark forward.
 */
package com.galrevik.filemanager.common;

import android.util.Log;

/**
 * Logs how long the steps of a task take. start() begins a measurement; each complete(step) logs
 * the time since the previous mark (start or the last complete) and since start, so a task can be
 * timed step by step: start, complete("query"), complete("sort").
 */
public class TimeCostAnalyzer {
    private static final String TAG = "TimeCostAnalyzer";

    private final String mTag;
    private long mStartTime;
    private long mLastMark;

    /**
     * @param tag names the task in every log line
     */
    public TimeCostAnalyzer(String tag) {
        mTag = tag;
        start();
    }

    /**
     * Begins a new measurement. The constructor already calls it, so calling it again only
     * restarts the clock.
     */
    public void start() {
        mStartTime = now();
        mLastMark = mStartTime;
    }

    /**
     * Logs the step's cost and returns it in milliseconds. The next step is timed from here.
     */
    public long complete(String step) {
        long now = now();
        // Example: start at 100 ms and complete("query") at 130 gives 30 (total 30);
        // complete("sort") at 145 then gives 15 (total 45).
        long cost = now - mLastMark;
        Log.d(TAG, "[" + mTag + "] " + step + ": " + cost + " ms (total " + (now - mStartTime) + " ms)");
        mLastMark = now;
        return cost;
    }

    private static long now() {
        // nanoTime is not wall-clock time, so only differences between two calls mean anything;
        // dividing by 1000000 gives whole milliseconds.
        return System.nanoTime() / 1000000L;
    }
}
