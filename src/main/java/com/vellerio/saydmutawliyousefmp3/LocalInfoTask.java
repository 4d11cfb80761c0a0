/*
 * Reads the title, album, artist and year tags of one track in the background with
 * MediaMetadataRetriever, and returns them through the TrackInfoTask base class. doInBackground
 * picks the form of data source by scheme. read() turns the tags into a TrackMetadata with "" for
 * gaps. release() frees the retriever on every path.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, local or at an http(s) URL. Gives null when the file cannot be
 * read.
 */
public class LocalInfoTask extends TrackInfoTask<String> {

    public LocalInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // The path is also kept in the inherited url field. With no parameter, url is null, the
        // check below throws, and the catch turns that into a null result.
        url = params.length > 0 ? params[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Remote sources use the map form of setDataSource, here with no extra request
                // headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
            }
            return read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is freed before the result or
            // null is returned.
            release(retriever);
        }
    }

    /**
     * Title, album, artist (else album artist) and year (else date); a missing tag becomes "".
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, -1);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, -1);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR,
                MediaMetadataRetriever.METADATA_KEY_DATE);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key, int fallbackKey) {
        String value = retriever.extractMetadata(key);
        // -1 means no fallback key. For the artist, a missing ARTIST tag falls back to
        // ALBUMARTIST, and when both are missing the value is "".
        if (value == null && fallbackKey != -1) value = retriever.extractMetadata(fallbackKey);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so a cleanup failure never replaces the
            // result.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
