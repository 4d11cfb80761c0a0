/*
 * Checks the audio screen's track info and its set-as-sound actions. Each test creates the two
 * services through ServiceHost and runs a local server whose /7.html answers a status line. open
 * hands the service a playlist of one bundled track and one live stream on that server, then
 * builds the screen. trackMenu fires an entry of a row's context menu, trackInfo waits for the
 * info dialog, and assertSound follows the default sound URI back into the media store to check
 * the copied file. The info tasks are also called directly to check their fallbacks and failure
 * results.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info and "set as" sounds from the audio screen's track menu. Robolectric reads no tags from a file: the tags
 * are those its MediaMetadataRetriever shadow is given for the data source. The media store is Robolectric's
 * FakeMediaProvider, which keeps its files under the emulated external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackToolsTest {
    /**
     * The test application, used for permissions, app ops, preferences and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio126242 screen;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        // Port 0 takes a free port, which the tests reach through server.url().
        server = new LocalServer(0, new File("target"));
        // The status line is comma separated: the test below expects 5 as listeners, 4 as unique
        // listeners and 128 as bitrate, and a title that keeps the comma in "Song, part two".
        server.handle("/7.html", exchange -> LocalServer.answer(exchange, 200, "text/html", "<html><body>5,1,10,100,4,128,Song, part two</body></html>".getBytes()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the screen on the bundled first track and a live stream entry handed to the service. */
    private void open() {
        // The playlist goes to the service before the screen is built, so the screen's first bind
        // finds it.
        host.service(AudioService.class).setPlaylist(PlaybackTest.playlist(
                new AudioItem(AudioItem.TrackType.ASSET, "track1.wav", "Track 1", "", "", "", "", 0),
                new AudioItem(AudioItem.TrackType.STREAM, server.url() + "/live", "Radio", "On air", "", "", "", 0)));
        screen = Robolectric.buildActivity(Audio126242.class).setup().get();
        // Lets the screen's started services and loopers settle so its rows are bound.
        host.run();
    }

    /** Picks an entry of a row's context menu, as a long press and a tap on the entry would. */
    private void trackMenu(int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A ContextMenuBuilder is filled from the row's view as a long press would fill it; the
        // row must already be bound, which open's host.run provides.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown title, taken from the string resource.
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // A missing entry fails the test rather than passing silently.
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** Waits (bounded) for the info task on its background thread, then returns the info dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        trackMenu(row, R.string.audio_context_menu_track_info);
        host.run();
        // Polls for up to 500 × 10 ms = 5 s: the sleep gives the background thread time to finish,
        // and idling the main looper delivers its result to the screen.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfATrackAndTheStatusOfALiveStream() throws Exception {
        DataSource track = PlaybackTest.assetSource("track1.wav");
        // Robolectric's retriever returns these tags for the asset's data source.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sayd");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        Dialog info = trackInfo(0);
        assertEquals("Dawn", text(info, R.id.title_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("Sayd", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));

        // Robolectric's showDialog prepares a managed dialog only when it creates it (Android prepares it on
        // every show), so the stream's info is asked for on a new screen.
        open();
        info = trackInfo(1);
        String status = text(info, R.id.shoutcast_text);
        // The status text must hold the stream state, listeners with unique listeners, and the
        // bitrate; on failure the message shows the whole text.
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Bitrate: 128 kbps"));
        // The title ends with the song field of the status line, comma included.
        assertTrue(text(info, R.id.title_text).endsWith("Song, part two"));
    }

    @Test
    public void aLiveStreamWhoseStatusPageGivesNothingIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Replaces the 200 handler from setUp with one that counts each request and answers 404.
        server.server.removeContext("/7.html");
        server.handle("/7.html", exchange -> {
            asked.incrementAndGet();
            LocalServer.answer(exchange, 404, "text/plain", "gone".getBytes());
        });
        open();
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(1);
            // With no status, the title falls back to the playlist entry's title.
            assertEquals("Radio", text(info, R.id.title_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Two info requests but one status fetch: the empty result is kept for this stream.
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoAskedForBeforeARecreationShowsWhileTheListIsStillLoading() throws Exception {
        ActivityController<Audio126242> controller = Robolectric.buildActivity(Audio126242.class).setup();
        screen = controller.get();
        // Track info is asked for on the first screen, and that screen's state is saved before it
        // is destroyed.
        host.run();
        trackMenu(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // The playlist manager is reading the saved list (the status it records meanwhile), so the new screen waits for it.
        app.getSharedPreferences("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistManagerStatus.LOADING.name()).commit();
        // The saved state goes to the new screen while the stored status still says the list is
        // loading.
        screen = Robolectric.buildActivity(Audio126242.class).setup(state).get();
        // Android restores the spinner that was showing by creating and preparing it again. Robolectric keeps managed
        // dialogs in its shadow and saves none, so the test shows it.
        screen.showDialog(3);
        // Same bounded wait as trackInfo: the info shows once the screen has its list, for the
        // track picked on the first screen.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.showingTrackInfo);
        assertEquals("Track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void infoTasksFallBackOnOtherTagsAndGiveNothingForABadStatusPageOrFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_DATE, "2001");
        TrackMetadata tags = new LocalInfoTask(null).doInBackground("file:///sdcard/a.mp3");
        assertEquals("Band", tags.artist);
        assertEquals("2001", tags.year);
        // A missing title becomes an empty string, not null.
        assertEquals("", tags.title);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/b.mp3"), new IllegalArgumentException());
        // A retriever that throws makes the task return null.
        assertNull(new LocalInfoTask(null).doInBackground("/sdcard/b.mp3"));

        try (LocalServer bad = new LocalServer(0, new File("target"))) {
            // No /7.html handler yet, so the result is the shared TrackMetadata.empty() instance
            // itself.
            assertSame(TrackMetadata.empty(), new StreamInfoTask(null).doInBackground(bad.url() + "/live"));
            bad.handle("/7.html", exchange -> LocalServer.answer(exchange, 200, "text/html", "5,1,10".getBytes()));
            // A status line of only three fields is too short and gives the same empty instance.
            assertSame(TrackMetadata.empty(), new StreamInfoTask(null).doInBackground(bad.url() + "/live"));
        }
    }

    @Test
    public void setAsSoundCopiesTheTrackToItsFolderAndMakesItTheDefaultAfterAskingForWriteSettings() {
        // The media store authority is served by MediaStoreStandIn, which can also delete by
        // selection.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // External storage is mounted and writable, so the copy has somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write settings start out denied, so the app has to ask before it can change a default
        // sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        trackMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is allowed before the result comes back, so the sound can be set once it does.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);

        // Write settings are allowed from here on, so notification and alarm are set with no
        // further prompt; assertSound runs the host itself.
        trackMenu(0, R.string.audio_context_menu_notification_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        trackMenu(0, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void setAsSoundRefusesALiveStreamAsksForStorageAndFailsWithoutWriteSettings() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> answers = new ArrayList<>();
        // Collects the service's error and success broadcasts.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_ERROR);
        filter.addAction(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so the error broadcast is recorded as ERROR.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        open();

        // The storage permission is asked for at once, before the stream is refused.
        trackMenu(1, R.string.audio_context_menu_alarm_sound);
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries the granted permission in the form Robolectric delivers for a
        // permission request.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        host.run();
        // A live stream is refused with a toast, and neither broadcast is sent.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", answers.toString());

        trackMenu(0, R.string.audio_context_menu_alarm_sound);
        // Denied after the menu pick but before host.run delivers the work, so the service sees
        // the denial.
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.run();
        assertEquals("[ERROR]", answers.toString());
        // No default alarm sound was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundTakesARemoteTrackFromItsDownloadedCopy() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://localhost:1/episode.wav"; // nothing answers there: only the downloaded copy can be read
        // A copy of the bundled track under the app's files is the only place this audio can be
        // read from.
        File download = new File(app.getFilesDir(), "episode.wav");
        Files.copy(new File("src/main/assets/Audio126242/playlist_0/track1.wav").toPath(), download.toPath());
        AudioCacheMap cache = new AudioCacheMap(1, null);
        // Marks the URL as cached at that path.
        cache.setPath(url, download.getPath());
        cache.setCached(url, true);
        // Registered by name with AudioCacheService; the ServiceHost constructor clears these maps
        // for each test.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Starts the service directly with the type and item extras; the host.run inside
        // assertSound delivers the intent.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(AudioItem.TrackType.URL, url, "Episode", "", "", "", "", 0)));
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this process's uid and package, which is what the app
        // reads as granted or denied.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void assertSound(int type, String folder) {
        // Runs the host first, so any started work finishes before the default is read.
        host.run();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default sound URI must point to a media store row whose data column holds the copied
        // file's path; try-with-resources closes the cursor.
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // Android's public folders lie in the external storage root (Robolectric's public folders do not).
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
            // The copy must be complete, with the byte length the test expects.
            assertEquals(16044, copy.length());
        }
    }

    /** Robolectric's FakeMediaProvider deletes one row by its uri only; Android's media store also deletes a selection. */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Holds the rows; every call except delete and update is passed to it unchanged.
         */
        private FakeMediaProvider rows;

        @Override
        public boolean onCreate() {
            // Set up from onCreate, so the rows are ready as soon as the provider exists.
            rows = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
            return true;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int count = 0;
            // Finds the ids matched by the selection, then deletes each row by its own uri, the
            // only form FakeMediaProvider deletes; the result is the sum of those deletes.
            try (Cursor found = rows.query(uri, new String[] {BaseColumns._ID}, where, args, null)) {
                while (found.moveToNext()) count += rows.delete(ContentUris.withAppendedId(uri, found.getLong(0)), null, null);
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return rows.query(uri, columns, where, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return rows.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return rows.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Updates are not supported, and a call fails with UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return rows.openFile(uri, mode);
        }
    }
}
