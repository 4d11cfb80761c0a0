/*
 * Robolectric tests for the audio screen and Audio126242_PlaylistManager. The manager is driven by
 * start intents built with the extras prefix EXTRA. Its answers are caught by a local broadcast
 * receiver into heard, and its persisted status is read with readStatus. Each send clears heard,
 * starts the service and lets ServiceHost run it to completion, so the assertions see only the
 * broadcasts for that one intent. Playlists are saved to and read from the app's private files
 * under FILE.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio screen's list and its playlist manager, driven by the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    private static final String FILE = "Audio126242_playlist.json";
    /**
     * Prefix of the manager's extra names; the tests append FILENAME, STATUS, MAX_AGE_MILLISECS
     * and the resource id keys to it.
     */
    private static final String EXTRA = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the maximum age passed to load in these tests.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last send, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final ServiceHost host = new ServiceHost();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Audio126242_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio126242_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio126242_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio126242_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio126242_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Without this category the filter would not match broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test, so every receiver leaves with it. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void screenListsTheBundledTracksInResourceOrder() {
        // The screen binds to these two services while it is set up, so host is told about them
        // before the activity is built.
        host.bindable(AudioCacheService.class, AudioService.class);
        ActivityController<Audio126242> controller = Robolectric.buildActivity(Audio126242.class).setup();
        Audio126242 screen = controller.get();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The bundled playlist has two tracks, so the list shows exactly two rows.
        assertEquals(2, list.getChildCount());
        String[][] rows = {{"Track 1", "First bundled track"}, {"Track 2", "Second bundled track"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.description_text)).getText().toString());
        }
        // Checks the adapter's data as well as the text shown in the row.
        assertEquals("track2.wav", ((PlaylistAdapter) list.getAdapter()).getItem(1).url);
        controller.pause().stop().destroy();
    }

    @Test
    public void loadHandsOverAFreshListAndRefusesAStaleMissingOrUnreadableOne() throws Exception {
        // Saved one second ago and loaded with a one-day maximum age, so the list is fresh.
        save(list(System.currentTimeMillis() - 1000), FILE);
        send(load(DAY));
        assertEquals(Audio126242_PlaylistManager.BROADCAST_PLAYLIST_LOADED, only().getAction());
        assertEquals("Audio126242/playlist_0", Audio126242_PlaylistManager.getLoadedPlaylist().playlistId);
        assertEquals("b.wav", Audio126242_PlaylistManager.getLoadedPlaylist().getUrl(1));
        assertEquals(PlaylistManagerStatus.FRESH, Audio126242_PlaylistManager.readStatus(app));

        // Two days old against a one-day maximum gives STALE.
        save(list(System.currentTimeMillis() - 2 * DAY), FILE);
        send(load(DAY));
        assertNotLoaded("STALE");
        // createLoadIntent asks for any age.
        send(Audio126242_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Audio126242_PlaylistManager.BROADCAST_PLAYLIST_LOADED, only().getAction());

        app.deleteFile(FILE);
        send(load(DAY));
        assertNotLoaded("NOT_FOUND");

        // A truncated JSON body makes reading fail with ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": 1".getBytes("UTF-8"));
        }
        send(load(DAY));
        assertNotLoaded("ERROR_LOADING");
    }

    @Test
    public void expandBuildsTheListFromTheArraysThenSavesIt() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.assetFolder = "Audio126242/playlist_0";
        // The pending template carries only the asset folder; expanding fills in the tracks from
        // the four string arrays.
        Audio126242_PlaylistManager.setPendingPlaylist(template.build());
        send(expand().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Expanding with SAVE_AFTER_EXPANDING sends two broadcasts, EXPANDED and then SAVED, and
        // the saved status is what remains.
        assertEquals(statuses(), 2, heard.size());
        assertEquals(Audio126242_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, heard.get(0).getAction());
        assertEquals(Audio126242_PlaylistManager.BROADCAST_PLAYLIST_SAVED, heard.get(1).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, Audio126242_PlaylistManager.readStatus(app));
        Playlist expanded = Audio126242_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio126242/playlist_0", expanded.playlistId);
        assertEquals("Track 1", expanded.getItem(0).title);
        assertEquals("Second bundled track", expanded.getItem(1).description);
        assertTrue(expanded.timestamp > 0);

        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, FILE);
        // The file written by the save keeps the timestamp set when expanding.
        assertEquals(expanded.timestamp, saved.timestamp);
        assertEquals("track2.wav", saved.read(app).getUrl(1));
    }

    @Test
    public void saveWithoutListOrFileNameAndExpandWithoutTemplateAreErrors() {
        // With no pending list, a save fails even though a file name is given.
        Audio126242_PlaylistManager.setPendingPlaylist(null);
        send(new Intent(Audio126242_PlaylistManager.ACTION_SAVE, null, app, Audio126242_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertError("ERROR_SAVING");
        send(expand());
        assertError("ERROR_EXPANDING");

        // With a pending list but no file name, the save also fails and writes no file.
        Audio126242_PlaylistManager.setPendingPlaylist(list(1L));
        send(new Intent(Audio126242_PlaylistManager.ACTION_SAVE, null, app, Audio126242_PlaylistManager.class));
        assertError("ERROR_SAVING");
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio126242_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsTheLoadInProgressAndTheExpansionAfterIt() throws Exception {
        // A named pipe holds the worker in the middle of reading the saved file.
        File fifo = new File(app.getFilesDir(), FILE);
        // Needs the mkfifo command on the machine that runs the tests; opening a named pipe for
        // reading blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        save(list(System.currentTimeMillis()), "fresh.json");
        final byte[] fresh = Files.readAllBytes(new File(app.getFilesDir(), "fresh.json").toPath());
        Audio126242_PlaylistManager.setPendingPlaylist(list(1L));

        // The system hands each intent to onStartCommand on the main thread while the worker is busy;
        // ServiceHost.run() would first wait for the worker, so these three are handed over here.
        Audio126242_PlaylistManager manager = host.service(Audio126242_PlaylistManager.class);
        manager.onStartCommand(load(DAY), 0, 1);
        // Waits up to 500 × 10 ms, about 5 seconds, for the worker to report LOADING, which means
        // it is blocked on the pipe.
        for (int i = 0; i < 500 && Audio126242_PlaylistManager.readStatus(app) != PlaylistManagerStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        assertTrue(Audio126242_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio126242_PlaylistManager.isExpanding(app));
        assertFalse(Audio126242_PlaylistManager.isSavingOrExpanding(app));
        // Queued behind the blocked load; the cancel that follows should end both.
        manager.onStartCommand(expand(), 0, 2);
        manager.onStartCommand(new Intent(Audio126242_PlaylistManager.ACTION_CANCEL, null, app,
                Audio126242_PlaylistManager.class), 0, 3);

        // Writing a fresh list unblocks the worker's read, so the load can observe the cancel and
        // finish.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                out.write(fresh);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread does not keep the test JVM alive if the pipe is never read.
        writer.setDaemon(true);
        writer.start();
        host.run();

        // Exactly one cancelled broadcast each for the load and the queued expansion, with
        // CANCELLED_EXPANDING as the final status.
        assertEquals(statuses(), 2, heard.size());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio126242_PlaylistManager.readStatus(app));
    }

    private void send(Intent intent) {
        // Clearing first is what lets only() and the assertions count just this intent's
        // broadcasts.
        heard.clear();
        app.startService(intent);
        host.run();
    }

    /**
     * Lists every heard action with its extras, used as the failure message of count assertions.
     */
    private String statuses() {
        StringBuilder b = new StringBuilder();
        for (Intent i : heard) b.append(i.getAction()).append(i.getExtras()).append("\n");
        return b.toString();
    }

    private Intent only() {
        assertEquals(statuses(), 1, heard.size());
        return heard.get(0);
    }

    private void assertNotLoaded(String status) {
        assertEquals(Audio126242_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, only().getAction());
        assertEquals(status, heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private void assertError(String status) {
        assertEquals(Audio126242_PlaylistManager.BROADCAST_ERROR, only().getAction());
        assertEquals(status, heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent load(long maxAge) {
        return new Intent(Audio126242_PlaylistManager.ACTION_LOAD, null, app, Audio126242_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return new Intent(Audio126242_PlaylistManager.ACTION_EXPAND, null, app, Audio126242_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio126242_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio126242_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio126242_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio126242_track_types);
    }

    /**
     * expanded becomes the playlist timestamp, which the load tests compare against the maximum
     * age.
     */
    private static Playlist list(long expanded) {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio126242/playlist_0";
        playlist.timestamp = expanded;
        playlist.items.add(new AudioItem(AudioItem.TrackType.ASSET, "a.wav", "A", "", "", "", "", 0));
        playlist.items.add(new AudioItem(AudioItem.TrackType.ASSET, "b.wav", "B", "", "", "", "", 0));
        return playlist;
    }

    /**
     * Writes through the same loader the manager reads with, into the app's private files.
     */
    private void save(Playlist playlist, String name) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, name);
    }
}
