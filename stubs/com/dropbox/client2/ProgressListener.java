package com.dropbox.client2;

/**
 * Stand-in for com.dropbox.client2.ProgressListener of the Dropbox Android SDK v1, which is not
 * served by any registry: hears how many bytes of an upload went out.
 */
public abstract class ProgressListener {

    /**
     * No progressInterval here, unlike the SDK's class, so nothing limits how often onProgress is
     * called.
     */
    public abstract void onProgress(long bytes, long total);
}
