/*
 * A monitor around a counter and a done flag. post and setCompleted change them under the object's
 * lock and wake any waiter; lock waits on the same lock until both show the batch is over. Because
 * the flag is needed as well, the count may pass through zero between jobs without releasing the
 * waiter.
 */
package com.galrevik.filemanager.common;

/**
 * Lets one thread wait for a batch of asynchronous jobs. The producer posts +1 for each job it
 * starts and calls setCompleted() when it has started them all; each job posts -1 when it is done
 * (from any thread). lock() returns once the producer has completed and the count is back to zero
 * or below, or when the timeout has passed.
 */
public class SignalLocker {
    private final long mTimeout;
    /**
     * May go below zero when more jobs finish than were posted; isReleased treats any value of 0
     * or less as done.
     */
    private int mCount;
    private boolean mCompleted = false;

    /**
     * @param count   initial number of outstanding jobs
     * @param timeout longest time lock() waits, in milliseconds; 0 or less waits without limit
     */
    public SignalLocker(int count, long timeout) {
        mCount = count;
        mTimeout = timeout;
    }

    /**
     * Adds delta to the outstanding count: +n when jobs start, -n when they finish.
     */
    public synchronized void post(int delta) {
        mCount += delta;
        // Wakes lock so it re-checks the count; a change that does not release it just waits
        // again.
        notifyAll();
    }

    /**
     * No more jobs will be started, so lock() may return as soon as the count allows.
     */
    public synchronized void setCompleted() {
        mCompleted = true;
        notifyAll();
    }

    /**
     * Blocks until the batch is done or the timeout passes.
     *
     * @return true if the batch finished, false on timeout or interruption
     */
    public synchronized boolean lock() {
        // System.nanoTime, not SystemClock: the wait is measured in real time even where the
        // system clock is driven by hand (as under test).
        long deadline = System.nanoTime() + mTimeout * 1000000L;
        // Re-checked after every wake-up, because wait can return without a notify, or after a
        // post that leaves jobs outstanding.
        while (!isReleased()) {
            try {
                if (mTimeout <= 0) {
                    wait();
                } else {
                    // Milliseconds left. With a timeout of 5000 and 4999.6 ms gone, this is 0, so
                    // the call returns false instead of calling wait(0), which would wait without
                    // limit.
                    long left = (deadline - System.nanoTime()) / 1000000L;
                    if (left <= 0) {
                        return false;
                    }
                    wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that wait cleared, so the caller's thread still sees
                // the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private boolean isReleased() {
        return mCompleted && mCount <= 0;
    }
}
