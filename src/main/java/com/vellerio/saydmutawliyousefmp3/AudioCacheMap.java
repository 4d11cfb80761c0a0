/*
 * LRU store of cache entries keyed by remote URI, built on an access-ordered LinkedHashMap. Every
 * lookup or set moves its key to the most recent end, and an insert past capacity drops the oldest
 * entry and deletes its file. Setters create missing entries and report to the status listener
 * only when a value differs or the entry is new. writeTo serialises a plain copy of the entries,
 * readFrom rebuilds a map from it, and merge pulls in another map's entries.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.vellerio.saydmutawliyousefmp3.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the remote URI. The least recently used entry is
 * dropped once the capacity is exceeded, and its downloaded file is deleted. All methods are
 * synchronized: the map is used from the main thread, the screens' background tasks and the
 * saver and updater threads.
 */
public class AudioCacheMap {
    /** Compared by identity only; never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The download directory, shared by all maps. Set by {@link #init(Context)}. */
    private static String directory = "";

    /**
     * Told whether the file of an evicted entry was deleted. It may be null; the file is still
     * deleted then, only the report is skipped.
     */
    DeleteListener deleteListener;
    /**
     * Called by every setter that changes a value, on the caller's thread and while this map's
     * lock is held.
     */
    AudioCacheManager.StatusListener statusListener;

    /**
     * Largest number of entries kept; with 0, as in EMPTY, any inserted entry is evicted at once.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // accessOrder true makes get and put move an entry to the end, so the head is always the
        // least recently used entry.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3 and keys a, b, c, a get(a) leaves the order b, c, a;
                // adding d makes the size 4, so b is evicted.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Sets the shared download directory: the app's external podcasts directory, or an internal one. */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null)
            dir = new File(context.getFilesDir(), "podcasts");
        directory = dir.getAbsolutePath();
    }

    /** Deletes the file of an entry dropped by the LRU rule and reports the result. */
    private void evicted(final String key, CacheItem item) {
        final String path = item.fileName;
        // Nothing is deleted for an entry with no stored path or whose file is already gone, and
        // no result is reported then.
        if (path == null || path.length() == 0 || !new File(path).exists())
            return;
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // Read once into a local, so the null check and the call use the same listener
                // even if the field changes meanwhile.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }

    /** Returns the entry for the key, creating an untracked one when it is absent. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // A new entry can push the total past capacity and evict the oldest one at once.
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }

    synchronized boolean isTracked(String key) {
        // containsKey does not count as an access, so this check leaves the LRU order alone.
        return items.containsKey(key);
    }

    synchronized CacheStatus getStatus(String key) {
        // Unlike containsKey, get counts as an access and moves the key to the recent end.
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An untracked key gets an empty item that is not stored in the map, so changes made to it
        // do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached means pinned, whatever the status says.
        return item != null && item.pinned;
    }

    /**
     * A tracked key gives its stored path. An untracked absolute path is returned as it is, so a
     * stored path can be passed back in. Anything else gives "".
     */
    synchronized String getPath(String keyOrPath) {
        CacheItem item = items.get(keyOrPath);
        if (item != null)
            return item.fileName != null ? item.fileName : "";
        // Example: an untracked "/data/x.mp3" comes back unchanged, while an untracked http URL or
        // null gives "".
        if (keyOrPath != null && keyOrPath.startsWith("/"))
            return keyOrPath;
        return "";
    }

    synchronized String getDirectory() {
        return directory;
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 marks an untracked key; a tracked entry returns whatever progress it holds.
        return item != null ? item.progress : -1;
    }

    synchronized String getCachedName(String url) {
        CacheItem item = items.get(url);
        if (item != null && item.pinned)
            return AudioCacheService.baseName(item.fileName);
        return "";
    }

    synchronized void setStatus(String key, CacheStatus status) {
        // An entry that did not exist counts as changed even when the new value equals the
        // default, so the listener always hears of a newly tracked key; the other setters follow
        // the same rule.
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        if (isNew || item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    synchronized void setCached(String key, boolean cached) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        if (isNew || item.pinned != cached) {
            item.pinned = cached;
            changed(key, item);
        }
    }

    synchronized void setPath(String key, String path) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        // Null-safe comparison in which two nulls count as equal.
        if (isNew || !(path == null ? item.fileName == null : path.equals(item.fileName))) {
            item.fileName = path;
            changed(key, item);
        }
    }

    synchronized void setProgress(String key, int ms) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        if (isNew || item.progress != ms) {
            item.progress = ms;
            changed(key, item);
        }
    }

    synchronized void setProgressAndStatus(String key, int ms, CacheStatus status) {
        boolean isNew = !items.containsKey(key);
        CacheItem item = obtain(key);
        // Both values are written and one change is reported, even when only one of them differs.
        if (isNew || item.progress != ms || item.status != status) {
            item.progress = ms;
            item.status = status;
            changed(key, item);
        }
    }

    /** Returns the absolute path a download of the key is stored at. */
    synchronized String makePath(String key) {
        // Example: a key ending in /ep1.mp3 whose hashCode is 255 gives <directory>/ff_ep1.mp3.
        // The hash prefix keeps same-named files from different URLs apart, and a negative hash
        // gives eight hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null))
                .getAbsolutePath();
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        // Each entry is copied into a new CacheItem, so the caller gets values that later changes
        // in this map do not reach.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            copy.put(e.getKey(), new CacheItem(item.status, item.fileName, item.pinned, item.progress));
        }
        return copy;
    }

    /** Copies all entries of other into this map; on equal keys other's entry wins. */
    void merge(AudioCacheMap other) {
        // The copy is taken under other's lock and put under this lock, never both at once, so two
        // maps merging into each other cannot deadlock. putAll goes through put, so incoming
        // entries can evict older ones past capacity and delete their files.
        LinkedHashMap<String, CacheItem> incoming = other.copyItems();
        synchronized (this) {
            items.putAll(incoming);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        // items is an anonymous subclass holding a reference to this map, which is not
        // Serializable, so a plain LinkedHashMap copy is written instead; the copy keeps the
        // current LRU order.
        oos.writeObject(new LinkedHashMap<String, CacheItem>(items));
        oos.flush();
    }

    /** Reads a map written by {@link #writeTo}. No download survives the process, so DOWNLOADING becomes NONE. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        Map<String, CacheItem> stored;
        try {
            stored = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
        // The capacity is the current default, not the one the map was written with, and no delete
        // listener is set. Entries beyond capacity are evicted while loading, and their files are
        // still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        synchronized (map) {
            for (Map.Entry<String, CacheItem> e : stored.entrySet()) {
                CacheItem item = e.getValue();
                if (item.status == CacheStatus.DOWNLOADING)
                    item.status = CacheStatus.NONE;
                map.items.put(e.getKey(), item);
            }
        }
        return map;
    }

    /** Callback when the map has tried to delete the file of an evicted entry. */
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }
}
