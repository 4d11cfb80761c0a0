/*
 * Answers the cache's storage checks from Environment's external storage state alone; both methods
 * read the state on each call, so nothing is remembered between calls.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.Environment;

/**
 * Gates for the audio cache. They guard access to the downloaded files, so they ask whether
 * external storage is mounted, not whether a network is connected.
 */
public final class Connectivity {
    /** True when external storage is mounted, so cached files can be written, read and deleted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may be restarted by the list screens. */
    public static boolean isAutoDownloadEnabled() {
        // Uses the same storage check; no separate setting is read.
        return isAvailable();
    }
}
