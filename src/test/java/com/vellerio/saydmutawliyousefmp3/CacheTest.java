/*
 * Exercises the audio cache end to end under Robolectric. setUp serves two identical WAV byte
 * arrays from a LocalServer, hosts AudioCacheService through ServiceHost and records every cache
 * and downloader broadcast in received. Each test starts work through the service's methods or
 * through raw intents, then calls host.run() so the hosted services handle it. Only then does it
 * assert on cache state, the files in the cache directory, the download notification and the
 * recorded broadcasts. Deletions run on real threads, so those results are polled for with await,
 * and tearDown closes the server after every test.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.vellerio.saydmutawliyousefmp3.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads, cancel, delete, the cache index and eviction, driven through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix shared by every broadcast action the tests match; last() adds it and
     * actions() strips it, so the assertions name actions without it.
     */
    private static final String P = "com.vellerio.saydmutawliyousefmp3.";
    /**
     * Prefix for intent extra keys, so E + "FROM_URI" gives the full package-qualified extra name
     * the service reads and writes.
     */
    private static final String E = P + "extra.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast that matched the filter in setUp, in arrival order; last() scans the whole
     * list, so a later match replaces an earlier one.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The download notification as it stood at each PROGRESS broadcast, captured at that moment
     * because it is gone once the download ends.
     */
    private final List<Notification> shownAtProgress = new ArrayList<>();
    private LocalServer server;
    private ServiceHost host;
    private AudioCacheService service;
    /**
     * Bytes served as both a.wav and b.wav, kept so the cached copy can be compared byte for byte.
     */
    private byte[] wav;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted so app.getExternalFilesDir, where downloads are
        // expected to land, is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = tmp.newFolder("www");
        // 1044 bytes, all zero except for a RIFF tag at offset 0 and WAVEfmt at offset 8, so the
        // file starts like a WAV header.
        wav = new byte[1044];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        Files.write(new File(folder, "a.wav").toPath(), wav);
        Files.write(new File(folder, "b.wav").toPath(), wav);
        // Port 0 asks for any free port, so the tests build URLs from server.url() rather than
        // from a fixed number.
        server = new LocalServer(0, folder);
        host = new ServiceHost();
        // The instance whose methods the tests call directly; intents passed to startService reach
        // it when host.run() processes them.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Lists every AudioCache and FileDownloader broadcast the tests inspect; an action left
        // out here never reaches received.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[] {"PROGRESS", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent with no category matches
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees what they have done.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // Reads the notification inside the PROGRESS callback, since checking after
                // host.run() would only see it already removed.
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
                    shownAtProgress.add(notifications().getNotification(R.id.audio_download_notification));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The last broadcast of the action (without the package prefix), or null. */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received)
            if (i.getAction().equals(P + action))
                found = i;
        return found;
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : received)
            list.add(i.getAction().substring(P.length()));
        return list;
    }

    private String[] downloadDir() {
        // File names now in the cache directory, used to show that failed or cancelled downloads
        // leave nothing behind.
        return new File(service.getCacheDirPath()).list();
    }

    /** Runs the hosted services until cond holds; background tasks (FileDeleter) run on real threads. */
    private void await(Callable<Boolean> cond) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, each letting the hosted services handle
        // what the background thread has sent; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !cond.call(); i++) {
            Thread.sleep(10);
            host.run();
        }
        assertTrue(cond.call());
    }

    private String downloaded(String url) {
        // Downloads without autoplay and lets the download finish, so callers get the path of a
        // cached copy.
        service.downloadAutoplay(url, false);
        host.run();
        assertTrue(service.isCached(url));
        return service.getCacheFilePath(url);
    }

    @Test
    public void downloadStoresFilePinsItemAndAutoplays() throws Exception {
        String url = server.url() + "/a.wav";
        // An immutable PendingIntent that the service fires on completion; its test.PLAY broadcast
        // is how autoplay is observed.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Uses a raw DOWNLOAD intent with AUTOPLAY set, the same route an outside caller takes.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(E + "FROM_URI", url).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play));
        host.run();

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        File file = new File(item.fileName);
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        // getCacheFilePath also accepts a path it produced and returns it unchanged.
        assertEquals(item.fileName, service.getCacheFilePath(item.fileName));
        assertEquals(1, downloadDir().length);
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "FROM_URI"));
        assertTrue(actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS")));
        // The first snapshot: its max and current progress both equal wav.length, 1044, and its
        // text is the file's name.
        Notification progress = shownAtProgress.get(0);
        assertEquals(wav.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(wav.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // Autoplay fired the PendingIntent once the file was ready.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusalsEndInErrorWithoutFileAndCachedIsNotFetchedAgain() throws Exception {
        // Serves HTML under a .wav path, so the downloader's content-type check is what refuses
        // it.
        server.handle("/page.wav", ex -> LocalServer.answer(ex, 200, "text/html; charset=UTF-8", "<html></html>".getBytes()));
        String[] urls = {server.url() + "/missing.wav", server.url() + "/page.wav"};
        String[] messages = {"HTTP 404 Not Found", "Unacceptable content type: text/html"};
        for (int i = 0; i < urls.length; i++) {
            service.downloadAutoplay(urls[i], false);
            host.run();
            // The downloader's message must appear unchanged in the cache's own ERROR broadcast as
            // well.
            assertEquals(messages[i], last("FileDownloader.broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE"));
            assertEquals(messages[i], last("AudioCache.broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE"));
            assertEquals(urls[i], last("AudioCache.broadcast.ERROR").getStringExtra(E + "FROM_URI"));
            assertEquals(CacheStatus.ERROR, service.getState(urls[i]));
            assertFalse(service.isCached(urls[i]));
        }
        // Neither refusal left a partial file behind.
        assertEquals(0, downloadDir().length);
        File target = new File(service.getCacheDirPath(), "x.wav");
        // A FileDownloader intent with TO_PATH but no source is refused with the
        // invalid-parameters string and writes nothing.
        app.startService(new Intent(app, FileDownloader.class).putExtra(E + "TO_PATH", target.getPath()));
        host.run();
        assertEquals(app.getString(R.string.error_invalid_parameters), last("FileDownloader.broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertFalse(target.exists());

        String url = server.url() + "/a.wav";
        String path = downloaded(url);
        service.downloadAutoplay(url, false);
        // A second request for a cached URL starts no service; the ALREADY_IN_CACHE answer only
        // arrives once host.run() runs.
        assertNull(shadowOf(app).peekNextStartedService());
        host.run();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // After that answer the state reads READY, not DOWNLOADED.
        assertEquals(CacheStatus.READY, service.getState(url));
        assertNull(notifications().getNotification(R.id.audio_download_notification));

        // Asked to overwrite, it fetches the file again.
        final byte[] newer = wav.clone();
        // Changing only the last byte makes the new fetch distinguishable from the first copy.
        newer[wav.length - 1] = 1;
        server.handle("/a.wav", ex -> LocalServer.answer(ex, 200, "audio/x-wav", newer));
        // OVERWRITE makes the service fetch again although the URL is cached, and the new bytes
        // replace the file at the same path.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(E + "FROM_URI", url).putExtra(E + "OVERWRITE", true));
        host.run();
        assertArrayEquals(newer, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        // requested opens after the ninth chunk is written; cancelled then holds the server there
        // until the test has sent the cancel.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        server.handle("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Announces 8 MiB, which is 128 chunks of 64 KiB, so the transfer is far from finished
            // when it pauses.
            ex.sendResponseHeaders(200, 8 << 20);
            OutputStream out = ex.getResponseBody();
            byte[] chunk = new byte[64 << 10];
            try {
                for (int i = 0; i < 128; i++) {
                    out.write(chunk);
                    // After nine chunks, 576 KiB, the handler signals and then blocks for up to
                    // ten seconds.
                    if (i == 8) {
                        requested.countDown();
                        cancelled.await(10, TimeUnit.SECONDS);
                    }
                }
                out.close();
            } catch (Exception e) {
                // The client has hung up.
            }
        });
        String url = server.url() + "/slow.wav";
        service.downloadAutoplay(url, false);
        // Handed over without waiting for the worker, so the cancel reaches a running download.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Passes the intent the cache started straight to onStartCommand with start id 1, so the
        // download runs without host.run() and is still going when the cancel arrives.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // cancelDownload starts a second intent for the same FileDownloader, delivered as start id
        // 2 while the first is still in progress.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the server so its blocked handler can finish once the client has dropped the
        // connection.
        cancelled.countDown();
        host.run();

        assertEquals(url, last("FileDownloader.broadcast.CANCELLED").getStringExtra(E + "FROM_URI"));
        // A cancel is reported as CANCELLED and never as ERROR.
        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheStatus.CANCELLED, service.getState(url));
        assertFalse(service.isCached(url));
        assertEquals(0, downloadDir().length);
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The same downloader takes the next download.
        downloaded(server.url() + "/a.wav");
    }

    @Test
    public void deleteRemovesFileAndUnpins() throws Exception {
        String url = server.url() + "/a.wav";
        String path = downloaded(url);
        assertTrue(service.deleteCachedFile(url));
        // Deletion runs on a FileDeleter thread, so the DELETED broadcast is polled for.
        await(() -> last("AudioCache.broadcast.DELETED") != null);

        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        // The item stays tracked but is unpinned, with state READY.
        assertFalse(service.getCacheItem(url).pinned);
        assertEquals(CacheStatus.READY, service.getState(url));
    }

    @Test
    public void indexIsSavedLoadedAfterRestartAndUpdatedForAnotherFile() throws Exception {
        String url = server.url() + "/a.wav";
        // Makes index.dat the active map and lets the service process the switch before any
        // entries are added.
        service.setCurrentFile("index.dat");
        host.run();
        // Progress and state for keys that have no file, to check that both survive saving.
        service.setProgress("k1", 1234);
        service.setState("k2", CacheStatus.DOWNLOADING);
        service.downloadAutoplay(url, false);
        // The download finishes after a switch to another file, so the updater records it in index.dat.
        service.setCurrentFile("other.dat");
        host.run();
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        // other.dat, now active, does not track the URL, yet the completion was saved.
        assertFalse(service.isTracked(url));

        // A restart: a new service instance, and no map left in memory.
        service.onDestroy();
        // Clearing the registered map for index.dat forces the new instance to read the file from
        // disk.
        AudioCacheService.registerCacheMap("index.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("index.dat");
        // Set before host.run() loads the file, and it must survive the load.
        restarted.setState("k3", CacheStatus.QUEUED);
        host.run();
        assertEquals("index.dat", last("AudioCache.broadcast.LOADED").getStringExtra(E + "FILENAME"));
        assertEquals(1234, restarted.getProgress("k1"));
        assertTrue(restarted.isTracked("k2"));
        // k2 was saved as DOWNLOADING but comes back tracked as NONE, so an in-flight state is not
        // restored after a restart.
        assertEquals(CacheStatus.NONE, restarted.getState("k2"));
        assertEquals(CacheStatus.QUEUED, restarted.getState("k3"));
        CacheItem item = restarted.getCacheItem(url);
        // The download recorded into index.dat while other.dat was active is there, pinned and
        // DOWNLOADED, and its file still exists.
        assertTrue(item.pinned);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(new File(item.fileName).exists());
    }

    @Test
    public void anAutoplayDownloadForAnotherFileThatTheActiveFileTracksPlaysAndIsAnnouncedOnce() throws Exception {
        String url = server.url() + "/a.wav";
        service.setCurrentFile("index.dat");
        host.run();
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.download(url, false, true, play);
        // The download finishes after a switch to another file that tracks the key too.
        service.setCurrentFile("other.dat");
        // other.dat now tracks the same URL as QUEUED, so both maps take the completion.
        service.setState(url, CacheStatus.QUEUED);
        host.run();

        assertTrue(service.isCached(url));
        assertTrue(AudioCacheService.findCacheMap("index.dat").isCached(url));
        // Two maps record the download, yet the PendingIntent fires once and DOWNLOADED is
        // broadcast once.
        int plays = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("test.PLAY".equals(sent.getAction()))
                plays++;
        assertEquals(1, plays);
        int announced = 0;
        for (String action : actions())
            if (action.equals("AudioCache.broadcast.DOWNLOADED"))
                announced++;
        assertEquals(1, announced);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemAndItsFileAreDropped() throws Exception {
        String url = server.url() + "/a.wav";
        String path = downloaded(url);
        service.setState("first", CacheStatus.QUEUED);
        // Touching the URL makes it more recently used, so "first" becomes the oldest entry.
        service.getState(url);
        // With capacity N, the URL and "first" plus k2..kN make N+1 entries, so exactly one is
        // evicted: "first", the least recently used.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++)
            service.setState("k" + i, CacheStatus.QUEUED);
        assertFalse(service.isTracked("first"));
        assertTrue(service.isTracked(url));
        // One more entry evicts the URL, and since it had a file, the eviction also deletes that
        // file on a background thread.
        service.setState("last", CacheStatus.QUEUED);
        assertFalse(service.isTracked(url));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
