/*
 * Reads the track tags of an asset in the background. The asset's descriptor, offset and length
 * feed a MediaMetadataRetriever, and LocalInfoTask's read and release do the rest.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset track, as LocalInfoTask does for files. The descriptor is
 * closed afterwards. Gives null when the asset cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        url = null;
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the shared
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return LocalInfoTask.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed even when null is returned.
            LocalInfoTask.release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
