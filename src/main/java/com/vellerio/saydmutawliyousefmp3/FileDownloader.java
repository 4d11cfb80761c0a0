/*
 * Runs queued download jobs one at a time on the IntentService worker thread. onHandleIntent reads
 * the request extras, and downloadFile fetches into the target file while holding a wifi lock.
 * Each stage is reported as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED) that carries the request's extras plus the source URI. Cancel requests are
 * intercepted in onStartCommand on the main thread, which compares them to the running job's
 * fromUri and timestamp and raises the cancelled flags on the service and its
 * DownloadProgressListener. The listener's onProgress hands that flag to FileFetcher, and
 * onHandleIntent checks the service flag after the fetch to choose the final broadcast.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener of the job in progress, replaced for every fetch. onStartCommand and onDestroy read
     * it to pass cancellation into it. It is null until the first fetch begins.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on both the main thread and the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and request timestamp of the latest job, set by the worker and compared by
     * onStartCommand against incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or left in place, or null when an argument is null or the fetch
     * throws IOException; in that last case ERROR has already been broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // Normalize path and check parameters
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);

        // If destination filename is unspecified, try to determine it from Uri
        if (toFile.isDirectory()) {
            // Only a directory target triggers the guess; any other path, existing or not, is used
            // as the file name as it stands.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // If overwriting not allowed, exit now if file exists
        if (!overwrite && toFile.exists()) {
            // The existing file is returned without fetching, so onHandleIntent still reports it
            // as DOWNLOADED.
            return toFile;
        }

        // Create a wifi lock in order to keep wifi alive during download
        WifiManager.WifiLock wifiLock;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        // Begin download and broadcast noticifations
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally fully drops the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Ignore and just don't lock
                    e.printStackTrace();
                }
            }

            // Broadcast that we're starting the download
            Intent broadcast = new Intent();
            broadcast.setAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copying the request extras first lets the explicit extras below override
                // same-named ones, so TO_PATH carries the resolved absolute file path rather than
                // the requested directory.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);

            // Fetch the file from server
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag service as having been cancelled so we don't send any miscellaneous broadcasts
        // (like DOWNLOADED, ERROR, etc.) after we've already broadcasted CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request was handled in onStartCommand; only its queued copy arrives here.
        if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Cleared for each job so a cancel that hit the previous job does not mark this one.
        cancelled = false;
        // Get parameters
        fromUri = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.vellerio.saydmutawliyousefmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so omitting the extra fetches again over an existing file.
        boolean overwrite = intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.OVERWRITE", true);

        // Checked here as well so the failure is broadcast; downloadFile would only return null
        // for these inputs.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download and save file
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Broadcast whether file was downloaded
        if (cancelled) {
            // The cancel check comes first, so a job cancelled mid-fetch reports CANCELLED even if
            // a file came back. A null file with no cancel means ERROR was already sent.
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            String downloadedFilePath = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", downloadedFilePath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle CANCEL requests
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.vellerio.saydmutawliyousefmp3.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.TIMESTAMP", 0);
                // A cancel is ignored only when both timestamps are set and the cancel is older
                // than the running job. For example, with a job stamped 200, a cancel stamped 150
                // is ignored, while one stamped 250 or 0 matches.
                boolean matchingTimestamp = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A cancel without FROM_URI cancels whatever job is current, while an empty
                // FROM_URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchingTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Sent immediately with the running job's URI, before the queued copy of the
                    // cancel reaches onHandleIntent.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // Passing every intent to super queues it, including CANCEL requests, which onHandleIntent
        // then drops.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements FileFetcher.FetchListener {
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker reads it in
         * onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int bufferSize() {
            // Larger of 5% of the total size and 2 MiB. For example, 100,000,000 total bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. While totalBytes is
            // still 0 the result is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS is sent, and the returned flag tells FileFetcher
            // whether the job was cancelled.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PROGRESS_BYTES", downloadedBytes);
                broadcast.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
