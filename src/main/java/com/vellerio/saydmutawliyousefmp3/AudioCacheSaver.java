/*
 * Background writer for cache maps. Each request names a file; the map registered under that name
 * in AudioCacheService is written through an AtomicFile, and a local broadcast reports the result.
 * It enters the foreground on creation because it is started with startForegroundService, and
 * AudioCacheUpdater shares enterForeground and writeMap.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name into the app's private file of that name.
 * Started by AudioCacheService with startForegroundService; replies with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /** Its own id, so its notification never replaces the download notification. */
    private static final int NOTIFICATION_ID = 73001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map into the private file name, replacing the file only once it is complete. */
    static void writeMap(Context context, String name, AudioCacheMap map) throws IOException {
        // startWrite moves any existing file to a backup, failWrite puts the backup back, and
        // finishWrite deletes it, so a crash mid-write leaves the last complete file.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
        FileOutputStream out = file.startWrite();
        try {
            map.writeTo(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        file.finishWrite(out);
    }

    /**
     * Started with startForegroundService, a service must enter the foreground at once. The
     * "audio_cache" channel is created by AudioCacheService.
     */
    static void enterForeground(Service service, int notificationId) {
        // The ongoing notification with the system download icon goes away when the service is
        // destroyed after its queue runs empty.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, which runs before the first intent of each start is handled.
        enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(name);
        // A map no longer registered under this name gives CANCELLED, and nothing is written.
        if (map == null) {
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.CANCELLED", name);
            return;
        }
        try {
            // writeTo holds the map's lock, so the file gets a consistent snapshot even while
            // other threads change entries.
            writeMap(this, name, map);
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.SAVED", name);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.ERROR", name);
        }
    }

    private void broadcast(String action, String name) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
