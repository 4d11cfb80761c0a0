/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread. An empty path list, null entries and files that are already gone all count as
 * success.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            if (path != null) {
                File f = new File(path);
                // A file that is already missing counts as deleted.
                ok &= !f.exists() || f.delete();
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null)
            callback.onResult(ok);
    }

    public interface DeleteCallback {
        void onResult(boolean success);
    }
}
