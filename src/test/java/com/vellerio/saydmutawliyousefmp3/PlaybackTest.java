/*
 * Exercises AudioService through the Audio126242 screen and through its notification. setUp
 * registers both bundled tracks as 65000 ms media and makes the two services bindable through a
 * ServiceHost. It also keeps the AudioService instance so the tests can read its state and
 * position. Each helper that acts on the screen ends with host.run(), and the tests read the
 * service only after that. advance() moves the main looper's clock, and with it the shadow
 * player's position. record() collects the service's state and error broadcasts in the order they
 * arrive.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback on the audio screen. Robolectric's MediaPlayer decodes nothing: it plays the media info registered for a
 * data source. A data source given as a file descriptor is keyed by the descriptor's text, which differs per openFd,
 * so the shadow's documented transform keys it by the asset's offset in the package instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 65000 ms, shown as 1:05; advancing by this much carries a track from its start to its end.
     */
    static final int LENGTH = 65000;
    static final String PK = "com.vellerio.saydmutawliyousefmp3";

    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio126242> controller;
    private Audio126242 screen;

    /** Keys asset data sources by their offset; returns the key of a bundled track. */
    static DataSource assetSource(String name) throws Exception {
        // The transform is static and applies to every later conversion, so the key depends only
        // on the asset's start offset; each openFd of the same track yields the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio126242/playlist_0/" + name)) {
            // The key is a string built from the offset, so it outlives the descriptor closed
            // here.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** The screen's own playlist id, so the screen adopts this list from the service. */
    static Playlist playlist(AudioItem... items) {
        Playlist playlist = new Playlist();
        // Both the id and the asset folder are the screen's own folder, so the screen treats this
        // list as its own.
        playlist.playlistId = playlist.assetFolder = "Audio126242/playlist_0";
        playlist.activityClassName = Audio126242.class.getName();
        playlist.items.addAll(Arrays.asList(items));
        return playlist;
    }

    @Before
    public void setUp() throws Exception {
        // Both tracks last LENGTH ms, and the second argument, 0, is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(assetSource("track1.wav"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addMediaInfo(assetSource("track2.wav"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        host = new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        service = host.service(AudioService.class);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio126242.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row must already be laid out for its view holder to exist; clicking it plays that
        // track.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void advance(long ms) {
        // idleFor moves the clock forward and runs everything that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** The service's state and error broadcasts, in order. */
    private List<String> record() {
        final List<String> events = new ArrayList<>();
        // One filter takes both actions; the receiver tells them apart by whether a STATE extra is
        // present.
        IntentFilter filter = new IntentFilter(PK + ".broadcast.STATE_CHANGED");
        filter.addAction(PK + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PK + ".extra.STATE");
                // An error broadcast has no STATE extra, so it is recorded as "ERROR " followed by
                // its message.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(PK + ".extra.ERROR_MESSAGE"));
            }
        }, filter);
        return events;
    }

    @Test
    public void tappingATrackPlaysItAndTheMiniPlayerControlsIt() {
        open();
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 1", text(R.id.track_title));
        // 65000 ms reads as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        advance(3500);
        // 3500 ms reads 0:03, so seconds are cut off rather than rounded.
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        // Taken right after pausing; two more seconds of clock must leave it unchanged.
        int pausedAt = service.getCurrentPosition();
        advance(2000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(pausedAt, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        advance(1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() > pausedAt);

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        // Under a second means the next track starts from its beginning.
        assertTrue(service.getCurrentPosition() < 1000);
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A D-pad right moves the bar by its key increment, and the screen seeks the service to
        // the new progress.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        assertTrue(service.getCurrentPosition() >= bar.getKeyProgressIncrement());
        // The time shown follows the bar's progress.
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatDecideWhatFollowsAndOutliveTheScreen() {
        open();
        // Two taps on the repeat indicator leave repeat-all on, which the menu check after
        // reopening confirms.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // With two tracks only the order [1, 0] tells shuffle from sequence; shuffle again until it comes up.
        for (int i = 0; i < 40 && !Arrays.asList(1, 0).equals(service.getPlaylist().shuffleOrder); i++) {
            menu(R.id.shuffle_mode_off);
            menu(R.id.shuffle_mode_on);
        }
        assertEquals(Arrays.asList(1, 0), service.getPlaylist().shuffleOrder);

        // Destroying the screen and opening a new one shows that both modes are held by the
        // service, not the screen.
        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the service's current
        // modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());

        tapRow(0);
        // Order [1, 0] puts track 1 (index 0) last, so with repeat-all its end wraps to track 2;
        // with repeat off, track 2 leads to track 1, whose end stops playback.
        advance(LENGTH);
        assertEquals("Track 2", text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        advance(LENGTH);
        assertEquals("Track 1", text(R.id.track_title));
        advance(LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to " followed by the title.
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationShowsTheTrackAndItsControlsCommandTheService() throws Exception {
        open();
        tapRow(0);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", shown.extras.getString(Notification.EXTRA_TITLE));
        // Four actions, used below as previous, play/pause, next and stop for actions 0 to 3.
        assertEquals(4, shown.actions.length);
        // Tapping the notification itself opens the audio screen.
        assertEquals(Audio126242.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        shown.actions[1].actionIntent.send();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // The second press uses play/pause from the notification shown after pausing, not the
        // first one.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shown.actions[2].actionIntent.send();
        host.run();
        assertEquals("Track 2", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shown.actions[0].actionIntent.send();
        host.run();
        assertEquals("Track 1", text(R.id.track_title));
        shown.actions[3].actionIntent.send();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnplayableItemEndsInStoppedThenErrorAndTheScreenShowsIt() {
        // An asset that the package does not hold; it is set before open so the screen adopts this
        // one-item list.
        service.setPlaylist(playlist(new AudioItem(AudioItem.TrackType.ASSET, "missing.wav", "Missing", "", "", "", "", 0)));
        open();
        List<String> events = record();
        tapRow(0);
        // Exactly two broadcasts: Stopped, then the error.
        assertEquals(2, events.size());
        assertEquals("Stopped", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("ERROR ") && events.get(1).contains("missing.wav"));
        // substring(6) drops "ERROR ", since the title shows the bare error message.
        assertEquals(events.get(1).substring(6), text(R.id.track_title));
    }

    @Test
    public void aDecodeErrorInPlayAndAPlayWithoutPlaylistAlsoEndInStoppedThenError() throws Exception {
        List<String> events = record();
        // PLAY goes straight to the service before any screen has given it a playlist.
        RuntimeEnvironment.getApplication().startService(new Intent(PK + ".audio.action.PLAY", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        host.run();
        assertEquals(Arrays.asList("Stopped", "ERROR No playlist is loaded"), events);

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // At 1000 ms the player reports what MEDIA_ERROR_UNKNOWN (1) with extra
        // MEDIA_ERROR_MALFORMED (-1007), which the service turns into "Error: MediaPlayer
        // 1/-1007".
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        // Replaces the info setUp registered for track2, since the key is the same.
        ShadowMediaPlayer.addMediaInfo(assetSource("track2.wav"), broken);
        open();
        tapRow(1);
        // Clears the events from starting playback, so only those caused by the error remain.
        events.clear();
        advance(2000);
        assertEquals(Arrays.asList("Stopped", "ERROR Error: MediaPlayer 1/-1007"), events);
        assertEquals("Error: MediaPlayer 1/-1007", text(R.id.track_title));
    }

    @Test
    public void repeatOneReplaysTheTrackWhileTheButtonsStillMoveAndStopAtTheEnds() {
        open();
        menu(R.id.repeat_mode_single);
        tapRow(0);
        // 500 ms past the end; repeat-one restarts the track instead of moving on.
        advance(LENGTH + 500);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() < 1000);
        // Next still moves on under repeat-one.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));

        menu(R.id.repeat_mode_off);
        // With repeat off, next on the last track stays there, and prev twice stops at the first
        // track while playback goes on.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void timesReadMinutesSecondsHoursAndZeroForNone() {
        // 59999 ms is cut to 0:59; 3723000 ms is 1 h 2 min 3 s, which adds an hours field; -1
        // reads 0:00.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
