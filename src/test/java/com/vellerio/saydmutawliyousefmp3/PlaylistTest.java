/*
 * Checks Playlist's navigation and its saved file without any screen. A helper builds a list of
 * plain asset tracks. The tests then set a shuffle or repeat mode, drive next and previous, and
 * read getCurrentIndex after each step, or they write a list with PlaylistLoader and read it back.
 * next takes a Trigger, and the repeat tests show that a manual skip and an automatic skip are
 * treated differently.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The playlist's own moves and its saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of count asset tracks named t0.wav, t1.wav and so on, titled T0, T1, with
     * empty text fields; for count 3 the indexes run from 0 to 2 and no track is current yet.
     */
    private static Playlist tracks(int count) {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio126242/playlist_0";
        for (int i = 0; i < count; i++) {
            playlist.items.add(new AudioItem(AudioItem.TrackType.ASSET, "t" + i + ".wav", "T" + i, "", "", "", "", 0));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        Playlist playlist = tracks(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order visits index 2, then 0, then 1, so each step below can be told apart from
        // plain list order.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // A fresh list (no current track) starts at the first track in play order.
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // Without repeat the play order ends here, at both ends.
        assertFalse(playlist.next(Playlist.Trigger.MANUAL));
        // A refused step leaves the current index where it was.
        assertEquals(1, playlist.getCurrentIndex());
        // Stepping back from 1 goes to 0 and then to 2, the first in play order; a third step back
        // is refused.
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Whatever order shuffle picks must hold each index exactly once; sorting a copy and
        // comparing it with 0, 1, 2 checks this without depending on the random order.
        playlist.shuffle();
        ArrayList<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void allTracksWrapsAndOneTrackRepeatsOnlyAnAutomaticSkip() {
        Playlist playlist = tracks(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index a manual next wraps to 0, and previous then wraps back to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK an automatic skip replays the same track, so the index stays at 1, while
        // a manual skip still moves on.
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK does not wrap a manual skip past the end.
        assertFalse(playlist.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void theSavedFileReadsBackWithTracksModesAndExpansionTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = tracks(1);
        // The second track fills every text field and a duration, so the round trip checks each
        // AudioItem field and not only defaults.
        playlist.items.add(new AudioItem(AudioItem.TrackType.URL, "http://localhost/e.mp3", "Episode", "About it",
                "Host", "Show", "Tue, 02 Jan 2024 10:00:00 GMT", 754));
        playlist.assetFolder = "Audio126242/playlist_0";
        playlist.activityClassName = Audio126242.class.getName();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.timestamp = 1234567890L;
        playlist.setCurrentIndex(1);
        // Writes the tracks, modes, timestamp and current index to an app file; the reader below
        // is a fresh loader, so only the file carries them across.
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load alone already gives the saved timestamp, before read builds the Playlist, and both
        // must equal the written value.
        loader.load(app, "saved.json");
        Playlist read = loader.read(app);
        assertEquals(1234567890L, loader.timestamp);
        assertEquals(1234567890L, read.timestamp);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        // The read copy must count as the same list as the one that was written.
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals("Audio126242/playlist_0", read.assetFolder);
        assertEquals(Audio126242.class.getName(), read.activityClassName);
        assertEquals(AudioItem.TrackType.ASSET, read.getItem(0).trackType);
        AudioItem episode = read.getItem(1);
        assertArrayEquals(new Object[]{AudioItem.TrackType.URL, "http://localhost/e.mp3", "Episode", "About it", "Host",
                        "Show", "Tue, 02 Jan 2024 10:00:00 GMT", 754},
                new Object[]{episode.trackType, episode.url, episode.title, episode.description, episode.artist,
                        episode.album, episode.pubDate, episode.duration});
    }
}
