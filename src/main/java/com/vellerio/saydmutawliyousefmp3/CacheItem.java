/*
 * Holds one cache record as a mutable serializable value and defines its status enum, which maps
 * each state to a localized label from the app's string resources.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the audio cache: the state of a remote file, its local path, whether it is
 * downloaded, and the saved playback position.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed value lets Java serialization read back items written before compatible field
     * changes; changing it makes older serialized items fail to load.
     */
    private static final long serialVersionUID = 1L;

    public CacheStatus status;
    /** Absolute path of the local file, or empty when there is none. */
    public String fileName;
    /** True when the file is downloaded and counts as cached. */
    public boolean pinned;
    /** Saved playback position in ms; -1 means none. */
    int progress;

    /**
     * Takes the values as given, with no checks; empty() gives the untracked default.
     */
    CacheItem(CacheStatus status, String fileName, boolean pinned, int progress) {
        this.status = status;
        this.fileName = fileName;
        this.pinned = pinned;
        this.progress = progress;
    }

    /** Returns a new untracked item, so callers never change a shared instance. */
    static CacheItem empty() {
        return new CacheItem(CacheStatus.NONE, "", false, -1);
    }

    /**
     * The constant names are stored in the cache files and sent in STATUS_CHANGE broadcasts,
     * so they must not change.
     */
    public enum CacheStatus {
        /**
         * A constant added here gets an empty label until a case is added to getLabel, since the
         * default branch returns "".
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /** Returns the text shown for this status, or "" for NONE, READY and STOPPED. */
        public String getLabel(Context c) {
            // Each label comes from the given Context's resources, so it follows that Context's
            // locale.
            switch (this) {
                case QUEUED:
                    return c.getString(R.string.status_queued);
                case DOWNLOADING:
                    return c.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return c.getString(R.string.status_downloaded);
                case PLAYING:
                    return c.getString(R.string.status_playing);
                case STREAMING:
                    return c.getString(R.string.status_streaming);
                case PAUSED:
                    return c.getString(R.string.status_paused);
                case CANCELLED:
                    return c.getString(R.string.status_cancelled);
                case ERROR:
                    return c.getString(R.string.status_error);
                default:
                    return "";
            }
        }
    }
}
