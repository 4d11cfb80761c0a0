/*
 * Read side of the audio cache: progress and status lookups by key, plus a listener type for
 * status changes.
 */
package com.vellerio.saydmutawliyousefmp3;

/**
 * What the screens and adapters read from the audio cache.
 */
public interface AudioCacheManager {
    /** Returns the saved playback position in ms, or a negative value for none. */
    int getProgress(String key);

    CacheItem.CacheStatus getState(String key);

    /** Told of every stored change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
