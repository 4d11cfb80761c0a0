/*
 * Background worker that loads a saved cache map by file name. It reads the request's FILENAME and
 * MERGE_AND_DELETE extras and checks that the file exists. It then reads the file through readMap,
 * hands the map to AudioCacheService under the same name, and reports the outcome by local
 * broadcast. IntentService runs the requests one at a time on its worker thread.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file of the given name and registers it under that
 * name before replying LOADED; replies FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is
 * echoed from the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map stored in the private file name, as written by AudioCacheSaver.writeMap. */
    static AudioCacheMap readMap(Context context, String name) throws IOException {
        // AtomicFile.openRead first restores a backup left by an interrupted write, so a
        // half-written file is not read. The stream is closed whether or not parsing succeeds.
        FileInputStream in = new AtomicFile(context.getFileStreamPath(name)).openRead();
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", false);
        // A missing file gives FILE_NOT_FOUND rather than ERROR, and nothing is registered.
        if (!getFileStreamPath(name).exists()) {
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND", name, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = readMap(this, name);
        } catch (IOException e) {
            // A failed read registers nothing under this name.
            e.printStackTrace();
            broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.ERROR", name, mergeAndDelete);
            return;
        }
        // The receiver finds the loaded map only by its name.
        AudioCacheService.registerCacheMap(name, map);
        broadcast("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.LOADED", name, mergeAndDelete);
    }

    private void broadcast(String action, String name, boolean mergeAndDelete) {
        // Both request extras go back in every reply, so a receiver can match the reply to its
        // request.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", name);
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
