/*
 * Base for background tasks that produce TrackMetadata. A subclass computes the result in
 * doInBackground and sets url there; onPostExecute then passes both to the listener on the main
 * thread.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background. The listener is called on the main
 * thread with the URL the task ran for (null for an asset) and the result; a cancelled task does
 * not call back.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onFetchStreamMetadataComplete(String url, TrackMetadata info);
    }

    private final Listener listener;
    /**
     * The URL the task was executed with.
     */
    String url;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) listener.onFetchStreamMetadataComplete(url, result);
    }
}
