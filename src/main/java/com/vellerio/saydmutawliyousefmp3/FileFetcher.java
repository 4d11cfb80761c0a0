/*
 * Downloads one HTTP(S) resource into a file, following redirects by hand, checking the status and
 * content type, and reporting progress at a set interval. fetch() drives the whole path: it
 * connects and follows redirects, checks the response and reads its length, then streams chunks
 * into a ".part" sibling and renames it into place. FetchListener is the only contact with the
 * caller. setTotalBytes comes first, bufferSize is then read once to fix the report interval, and
 * onProgress both reports and cancels. The finally block always releases the streams and the last
 * connection, whatever the outcome.
 */
package com.vellerio.saydmutawliyousefmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file over HTTP. Blocks; runs on FileDownloader's worker thread.
 */
public final class FileFetcher {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final int CHUNK_SIZE = 16 * 1024;

    /**
     * Fetches fromUri into toFile. The data goes to toFile + ".part" first, which is renamed to
     * toFile only when the download is complete, so a partial file is never left at toFile. A
     * response outside 2xx or of an unacceptable content type is refused before anything is
     * written. The listener gets the total size (0 when unknown) first, then the byte count every
     * bufferSize() bytes and once at the end; when onProgress answers true the download stops,
     * the partial file is deleted and the method returns normally.
     */
    static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener)
            throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            // Redirects are followed by hand, because HttpURLConnection does not follow them
            // between http and https.
            URL url = new URL(fromUri);
            int redirects = 0;
            int code;
            while (true) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setInstanceFollowRedirects(false);
                if (acceptHeader != null && acceptHeader.length() > 0)
                    connection.setRequestProperty("Accept", acceptHeader);
                // No compression, so Content-Length is the number of bytes received.
                connection.setRequestProperty("Accept-Encoding", "identity");
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // When MAX_REDIRECTS is reached, or a 3xx carries no Location, the loop ends with
                // that 3xx code, and the status check below rejects it. So at most five hops are
                // followed. Location is resolved against the current URL, so relative targets
                // work.
                if (isRedirect(code) && location != null && redirects < MAX_REDIRECTS) {
                    url = new URL(url, location);
                    // Each redirected connection is closed and nulled here, so finally only has
                    // the last one to disconnect.
                    connection.disconnect();
                    connection = null;
                    redirects++;
                    continue;
                }
                break;
            }
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int semicolon = contentType.indexOf(';');
                // Parameters after ';' are dropped and the type is trimmed and lower-cased, so
                // "Text/HTML; charset=utf-8" compares as "text/html". List entries are matched
                // ignoring case.
                String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type: " + type);
                }
            }

            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A negative or unparsable Content-Length becomes 0, which both the listener
                    // and the completeness check below treat as an unknown size.
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }
            // bufferSize() depends on the total, so the total is set first.
            listener.setTotalBytes(total);
            long interval = listener.bufferSize();

            File dir = partFile.getParentFile();
            if (dir != null)
                dir.mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[CHUNK_SIZE];
            long count = 0;
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
                // A report goes out once at least interval bytes have arrived since the last one.
                // With an interval of 65536 and full 16 KiB reads, that is every fourth chunk; an
                // interval of 0 or less reports after every read.
                if (count - reported >= interval) {
                    reported = count;
                    // Cancelled: the partial file is deleted in finally.
                    if (listener.onProgress(count))
                        return;
                }
            }
            // The final report always comes, even if the same count was just reported, so the
            // listener sees the exact total. A cancel answered here still discards the part file.
            if (listener.onProgress(count))
                return;
            // Only a short body fails. With Content-Length 1000 and 900 bytes read this throws,
            // while an unknown size (0) or a longer body passes.
            if (total > 0 && count < total)
                throw new IOException("incomplete download");

            // Closed before the rename so all bytes are written out, and nulled so finally does
            // not close it twice.
            out.close();
            out = null;
            // An older file at toFile is removed first, so the rename moves the part file into an
            // empty slot.
            if (toFile.exists())
                toFile.delete();
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to rename " + partFile.getPath() + " to " + toFile.getPath());
            complete = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Any exit before the rename succeeded removes the part file: an exception, a refused
            // status or type, or a cancel.
            if (!complete)
                partFile.delete();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The 3xx codes whose Location is followed; 300 and 304 are not among them and end up as HTTP
     * errors.
     */
    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more to do with a stream that is being dropped.
            }
        }
    }

    /** Told of the size and progress of a fetch; onProgress answers true to cancel. */
    interface FetchListener {
        /** The number of bytes between two progress reports. */
        int bufferSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }
}
