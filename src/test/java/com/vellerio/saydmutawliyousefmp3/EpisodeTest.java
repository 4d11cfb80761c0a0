/*
 * Drives the podcast list and episode screens under Robolectric against a LocalServer on port 8765
 * serving stubs/podcast, with AudioCacheService and AudioService hosted as bindable services. open
 * clicks a list row and builds the episode activity from the intent the list starts, moving the
 * list through pause and stop around it; leave reverses that order. Tests advance time with idle
 * on the main looper and call host.run() after each click so the services act. They then assert on
 * view text, playback state, positions kept in the cache and downloaded files.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The episode screen, opened from the podcast list, against the stand-in podcast server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Must match the port given to LocalServer in setUp; it is the episode behind row 0.
     */
    private static final String URL = "http://localhost:8765/episode1.wav";
    private LocalServer server;
    private ServiceHost host;
    private ActivityController<Podcast32546> list;
    private ActivityController<Podcast32546_Episode> episode;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8765, new File("stubs/podcast"));
        host = new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        // Streams and downloaded copies alike (a copy's path is made by the cache) last two seconds, as the files do.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        list = Robolectric.buildActivity(Podcast32546.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Chooses the row on the list, as the user does, and shows the episode screen it starts over the list. */
    private Podcast32546_Episode open(int position) {
        PodcastTest.row(list.get(), position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing the list, setting up the episode and then stopping the list runs both screens'
        // callbacks in the order Android uses when one activity starts another.
        list.pause();
        episode = Robolectric.buildActivity(Podcast32546_Episode.class, intent).setup();
        list.stop();
        host.run();
        return episode.get();
    }

    /** Back from the episode screen to the list. */
    private void leave() {
        episode.pause();
        // The list restarts and resumes before the episode is stopped and destroyed, as on a back
        // press.
        list.restart().resume();
        episode.stop().destroy();
        host.run();
    }

    private static String text(Podcast32546_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running the playback and seekbar updates scheduled
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void episodeScreenShowsTitleDateDurationAndDescription() {
        Podcast32546_Episode screen = open(1);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        // Row 1 is the second of two episodes.
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("Dec 3, 2024", text(screen, R.id.date_text));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals("Second test episode.", text(screen, R.id.description_text));
    }

    @Test
    public void streamingPlaysPausesRewindsAndKeepsThePositionInTheCache() {
        Podcast32546_Episode screen = open(0);
        AudioService audio = host.service(AudioService.class);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertTrue(audio.isStreaming());
        idle(1200);
        // After 1.2 s of looper time the seekbar has passed 1000 ms and the elapsed label reads
        // 0:01.
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        int paused = audio.getCurrentPosition();
        idle(1000);
        // While paused, looper time does not move the position.
        assertEquals(paused, audio.getCurrentPosition());
        screen.findViewById(R.id.play).performClick();
        host.run();
        idle(300);
        assertTrue(audio.getCurrentPosition() > paused);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.run();
        assertEquals(0, bar.getProgress());
        // Rewind returns to zero; the 100 ms bound allows for playback moving on before the check.
        assertTrue(audio.getCurrentPosition() < 100);

        idle(800);
        screen.findViewById(R.id.pause).performClick();
        host.run();
        int kept = audio.getCurrentPosition();
        // The position reached after 800 ms is what the cache must hand back when the episode is
        // reopened.
        assertTrue(kept >= 800);
        leave();
        // Stopping from the list ends playback, so the reopened screen can only take its position
        // from the cache.
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        screen = open(0);
        assertEquals(kept, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio.getCurrentPosition() >= kept);
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(1).findViewById(R.id.play).performClick();
        host.run();
        idle(1200);
        leave();
        // The switch to download mode comes after the other episode reached 1.2 s, so a leftover
        // position would show up as 1000 ms or more.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("podcast_player_type", PlayerType.DOWNLOAD.name()).commit();
        open(0).findViewById(R.id.play).performClick();
        host.run();
        // The stored position is this episode's own, not the one the other episode had reached.
        assertEquals(URL, host.service(AudioService.class).getCurrentItem().url);
        int kept = host.service(AudioCacheService.class).getProgress(URL);
        assertTrue(String.valueOf(kept), kept < 1000);
    }

    @Test
    public void downloadThenPlayPlaysTheLocalCopyWhichTheListDeletes() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("podcast_player_type", PlayerType.DOWNLOAD.name()).commit();
        final Podcast32546_Episode screen = open(0);
        final String[] progressText = {null};
        // The downloader's PROGRESS action, with CATEGORY_DEFAULT so the broadcast matches.
        IntentFilter progress = new IntentFilter("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the screen's receiver, so it reads what the screen made of the broadcast.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressText[0] = text(screen, R.id.status_text);
            }
        }, progress);
        screen.findViewById(R.id.play).performClick();
        host.run();
        // The last progress broadcast shows the whole file.
        assertEquals("Downloading 32 kB of 32 kB", progressText[0]);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File copy = new File(cache.getCacheFilePath(URL));
        assertTrue(copy.isFile());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // Playing from the local copy rather than streaming.
        assertFalse(audio.isStreaming());

        leave();
        // Deletion runs on another thread, so the loop below polls for up to about a second.
        assertTrue(PodcastTest.choose(list.get(), 0, "Delete download"));
        for (int i = 0; i < 100 && cache.isCached(URL); i++) {
            Thread.sleep(10);
            host.run();
        }
        assertFalse(copy.exists());
        assertFalse(cache.isCached(URL));

        // A refused download's message shows as the episode's status, and as the list's toast when the list is in front.
        server.handle("/episode2.wav", ex -> LocalServer.answer(ex, 404, "text/plain", "gone".getBytes()));
        Podcast32546_Episode refused = open(1);
        refused.findViewById(R.id.play).performClick();
        host.run();
        // A 404 for episode 2 shows as that episode's status text.
        assertEquals("Error: HTTP 404 Not Found", text(refused, R.id.status_text));
        // Drops the 404 handler before serving HTML at the same path.
        server.server.removeContext("/episode2.wav");
        server.handle("/episode2.wav", ex -> LocalServer.answer(ex, 200, "text/html", "<html/>".getBytes()));
        refused.findViewById(R.id.play).performClick();
        // The click is handled during leave's host.run(), after the list is in front again, so the
        // refusal surfaces as the list's toast.
        leave();
        assertEquals("Unacceptable content type: text/html", ShadowToast.getTextOfLatestToast());
    }
}
