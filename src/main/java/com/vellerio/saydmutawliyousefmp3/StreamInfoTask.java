/*
 * Runs as a TrackInfoTask. doInBackground records the stream URL, fetches /7.html from the same
 * host and port, strips the tags and splits the text into seven fields of TrackMetadata.
 * onPostExecute in the base class then hands the result and the URL to the listener. Every failure
 * returns the shared empty instance.
 */
package com.vellerio.saydmutawliyousefmp3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a Shoutcast server, found at the host and port of the stream
 * URL. The page holds one line: current listeners, status, peak, maximum, unique listeners,
 * bitrate and the song title. Anything unexpected gives TrackMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // url is set before anything can fail, so the listener gets the right URL even with an
        // empty result; no argument gives null, and new URL then throws into the catch.
        url = params.length > 0 ? params[0] : null;
        try {
            URL stream = new URL(url);
            // A stream URL without a port gives -1 here, which makes the new URL use the
            // protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each of connecting and reading gives up after 10 seconds, which ends in the empty
            // result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String body;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return TrackMetadata.empty();
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    // The whole body is buffered before parsing; the page is expected to be a
                    // single short line.
                    body = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The song title is last and may itself contain commas.
            String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) return TrackMetadata.empty();
            TrackMetadata metadata = new TrackMetadata();
            // A non-numeric field makes parseInt throw, which the catch turns into the empty
            // result.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }
}
