/*
 * Background worker that marks one key as downloaded in a named cache file. It takes the
 * registered map for that file, else reads the file, else starts an empty map. It then sets the
 * key's path, pinned flag and DOWNLOADED status, and writes the file with
 * AudioCacheSaver.writeMap. Like the saver, it goes foreground on creation and reports through a
 * local broadcast.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED) and
 * writes that file. Replies SAVED or ERROR carrying every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    /** Its own id, so its notification never replaces the download notification. */
    private static final int NOTIFICATION_ID = 73002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.KEY");
        String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.PATH");
        try {
            // A registered map is updated in place. Otherwise the file is read, or a new map is
            // started; a map read here is not registered.
            AudioCacheMap map = AudioCacheService.findCacheMap(file);
            if (map == null) {
                if (getFileStreamPath(file).exists())
                    map = AudioCacheLoader.readMap(this, file);
                else
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Status is set last, so a listener on a registered map that sees DOWNLOADED already
            // finds the path and pinned flag in place; a map read or created here has no listener.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, file, map);
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver see which file, key and path the reply
        // belongs to.
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
