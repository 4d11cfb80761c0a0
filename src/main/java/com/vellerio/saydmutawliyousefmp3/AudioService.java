/*
 * Playback engine driven by intents. onStartCommand dispatches PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS. Every state change goes through setState, which mirrors it into the playlist,
 * broadcasts it and updates the foreground notification. A PLAY for a playlist that is not loaded
 * yet waits in the pending fields until the playlist manager delivers it through the static hooks,
 * which post to the main thread. Tracks are prepared asynchronously, onPrepared applies the
 * waiting seek, and onCompletion asks the playlist for the next item. With cache tracking on, the
 * playback position is stored in the bound AudioCacheService.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with one MediaPlayer. The screens bind it to read its state and
 * send it commands with startService; it answers with local broadcasts. While a track is
 * prepared, playing or paused it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE_NAME = "com.vellerio.saydmutawliyousefmp3";
    private static final String ACTION_PLAY = "com.vellerio.saydmutawliyousefmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.vellerio.saydmutawliyousefmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.vellerio.saydmutawliyousefmp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.vellerio.saydmutawliyousefmp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.vellerio.saydmutawliyousefmp3.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.vellerio.saydmutawliyousefmp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.vellerio.saydmutawliyousefmp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.vellerio.saydmutawliyousefmp3.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.vellerio.saydmutawliyousefmp3.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.vellerio.saydmutawliyousefmp3.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.vellerio.saydmutawliyousefmp3.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.vellerio.saydmutawliyousefmp3.extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.vellerio.saydmutawliyousefmp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE";

    /**
     * Channel for the player notification, created in onCreate on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers' static hooks. Set and cleared on the main
     * thread.
     */
    private static AudioService instance;
    /**
     * Lets the static hooks, called on worker threads, run their work on the main thread, where
     * all the service state is touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlaybackState state = PlaybackState.Stopped;
    /**
     * Feature type of the client: 0 for the audio playlist, 2 for the podcast screens.
     */
    int playerType;
    /**
     * Where the next prepared track starts when PLAY gives no SEEK_TO, in ms. Reset after use.
     */
    int startPosition;
    /**
     * Index of the current item in the playlist, -1 when there is none.
     */
    int trackIndex = -1;

    /**
     * The queue; setState and setRepeatMode keep its state and repeat mode in step with this
     * service.
     */
    private Playlist playlist;
    /**
     * The item being prepared or played. It is kept apart from the playlist, so it survives a
     * setPlaylist swap.
     */
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean cacheTracking;
    /**
     * Set by setDataSource for every track and false until the first one.
     */
    private boolean streaming;
    /**
     * Null while no track is loaded; a new player is made for every track and released before the
     * next.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Start point of the track being prepared, -1 for none.
     */
    private int seekOnPrepare = -1;

    // A PLAY waiting for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;

    /**
     * Null until the binding to AudioCacheService connects, and again after a disconnect.
     * Meanwhile remote items always stream and no progress is saved.
     */
    private AudioCacheService cacheService;
    /**
     * Binds minus unbinds; the service stops itself on unbind only when this is zero or less and
     * playback is stopped.
     */
    private int boundClients;
    /**
     * Fixed for the life of the service, so each notification update replaces the previous one.
     */
    private int notificationId;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the cache service through the reference the ServiceBinder holds.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the static playlist hooks can reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.next();
        // NotificationChannel exists only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The START action matches nothing in onStartCommand. Binding creates the cache service if
        // needed and keeps it alive while this service stays bound.
        bindService(new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the player is released, because saveProgress reads the position
        // from the prepared player.
        saveProgress();
        releasePlayer();
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        stopForeground(true);
        unbindService(cacheConnection);
        cacheService = null;
        // Cleared only if it is still this instance, so a newer service that already registered is
        // not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Binding never acts on the intent: a PLAY used for binding also arrives through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        boundClients++;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients--;
        if (boundClients <= 0 && state == PlaybackState.Stopped) stopSelf();
        // Returning true makes the system call onRebind for later binds, which keeps boundClients
        // balanced with onUnbind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no command.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // START is only used for binding; it does nothing as a command.
        return START_NOT_STICKY;
    }

    //--------------------------------------------------------------------------------------------------
    // Called by the playlist managers on their worker thread.

    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Plays the waiting PLAY once the playlist it names has arrived. Any other playlist is left to
     * the screens.
     */
    private static void deliverPlaylist(final Playlist loaded) {
        // A null playlist is dropped here, before anything is posted.
        if (loaded == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.playlistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The index and seek are the ones the waiting PLAY carried.
                    service.play(service.pendingIndex, service.pendingSeek);
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------------------
    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the queue without starting or stopping playback. The list that leaves reads Stopped and
     * the new one takes the current state.
     */
    void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) this.playlist.state = PlaybackState.Stopped;
        this.playlist = playlist;
        if (playlist != null) playlist.state = state;
        // The index comes from the new playlist, while currentItem still holds the old track until
        // the next prepare.
        trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
    }

    int getPlayerType() {
        return playerType;
    }

    /**
     * While on, the position of the current item is saved in the cache on pause, stop and track
     * change, and reset to 0 when the track completes.
     */
    void setCacheTracking(boolean on) {
        cacheTracking = on;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The player holds a prepared track: playing or paused.
     */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current track comes from the network rather than an asset, a local file or a
     * cached copy.
     */
    boolean isStreaming() {
        return streaming;
    }

    int getCurrentPosition() {
        // -1 while stopped or preparing; the player is asked only once it holds a prepared track.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    void seekTo(int millis) {
        // While preparing, the seek waits in seekOnPrepare for onPrepared; while stopped, it is
        // dropped.
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            sendPositionChanged(millis);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepare = millis;
        }
    }

    String getNowPlayingText() {
        // While a PLAY waits for its playlist, the title it carried is shown.
        if (pendingPlaylistId != null && pendingTitle != null) return pendingTitle;
        if (currentItem == null) return getString(R.string.no_track);
        // Example: an item with an empty title shows its url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * Never null: AudioItem.empty() stands for no item.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the stored field is used only when there is no playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //--------------------------------------------------------------------------------------------------
    // Commands

    /**
     * A PLAY naming a playlist that is not the queue waits for that playlist: its load intent is
     * sent and the playlist manager hands the list over through onPlaylistLoaded.
     */
    private void onPlayCommand(Intent intent) {
        // Missing extras keep the previous player type and default the index to the playlist's
        // current index, or to -1 with no playlist.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        // Example: SEEK_TO 30000 gives a seek of 30000; no SEEK_TO extra gives -1, so onPrepared
        // falls back to startPosition.
        int seek = intent.hasExtra(EXTRA_SEEK_TO) ? intent.getIntExtra(EXTRA_SEEK_TO, 0) : -1;
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any earlier waiting PLAY is dropped first, so only the latest one can be completed.
        pendingPlaylistId = null;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seek;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                // The screens show the carried title while the playlist loads.
                sendNowPlayingText(getNowPlayingText());
                try {
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent falls through and plays on whatever queue is loaded.
                    pendingPlaylistId = null;
                }
            }
        }
        // Reached with no playlist id, the id of the loaded playlist, a missing load intent or a
        // cancelled one.
        play(index, seek);
    }

    /**
     * Plays the item at index; -1 or an index past the end plays the first item. The current item
     * resumes or seeks instead of starting over. seek is the start point in ms, -1 for none.
     */
    private void play(int index, int seek) {
        if (playlist == null || playlist.size() == 0) {
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // An index the playlist rejects falls back to the first item.
        if (!playlist.isValidIndex(index)) index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // For the same url as the current item while not stopped, the player is kept rather than
        // prepared again.
        if (state != PlaybackState.Stopped && item.isSameItem(currentItem)) {
            trackIndex = index;
            if (state == PlaybackState.Preparing) {
                // While preparing, only a new seek is noted; a seek of -1 keeps the one already
                // waiting.
                if (seek >= 0) seekOnPrepare = seek;
                return;
            }
            if (seek >= 0) seekTo(seek);
            if (state == PlaybackState.Paused) {
                // A paused player resumes where it was, after any seek above; a playing one only
                // seeks.
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(index, item, seek);
    }

    private void prepare(int index, AudioItem item, int seek) {
        // The outgoing track's position is saved before its player is released, since saveProgress
        // needs the player prepared.
        saveProgress();
        releasePlayer();
        // currentItem and trackIndex change before the broadcasts, so those carry the new track.
        currentItem = item;
        trackIndex = index;
        sendTrackChanged();
        sendNowPlayingText(getNowPlayingText());
        seekOnPrepare = seek;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running with the screen off; the player holds it
        // only while playing.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Listeners are set before preparing; the callbacks arrive on the looper this player was
        // created on, the main thread.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(item);
            // The state turns Preparing only after the data source is accepted, so a bad source
            // goes straight to Stopped through fail, with no Preparing broadcast.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // An exception without a message is reported by its toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Assets open from the playlist's asset folder, local files from their path, remote items from
     * their cached copy when there is one and otherwise from the network.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String url = item.url;
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.assetFolder : null;
            // Example: asset folder "audio" and url "a.mp3" open "audio/a.mp3"; with no folder,
            // "a.mp3" is opened.
            AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + url : url);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            }
        } else if (item.isLocalFile()) {
            mediaPlayer.setDataSource(url);
        } else if (cacheService != null && cacheService.isCached(url)
                && new File(cacheService.getCacheFilePath(url)).exists()) {
            mediaPlayer.setDataSource(cacheService.getCacheFilePath(url));
        } else {
            streaming = true;
            mediaPlayer.setDataSource(url);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // The position is saved while the player still reads as Playing.
            saveProgress();
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            sendPositionChanged(mediaPlayer.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            // A track still preparing is abandoned instead: the player is released and the state
            // goes to Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Stops and releases the player but keeps the current item, which the Stopped broadcast still
     * carries.
     */
    private void stop() {
        saveProgress();
        releasePlayer();
        // A waiting PLAY is dropped, so a playlist that arrives later does not restart playback.
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
        // While screens are bound the service stays, and onUnbind stops it once the last one
        // leaves.
        if (boundClients <= 0) stopSelf();
    }

    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // At either end without ALL_TRACKS the playlist does not move, and neither does playback.
        if (forward ? playlist.next(Playlist.Trigger.MANUAL) : playlist.previous()) {
            // The new track starts at 0; if the playlist lands on the current item again, play
            // only seeks it to 0.
            play(playlist.getCurrentIndex(), 0);
        }
    }

    //--------------------------------------------------------------------------------------------------
    // MediaPlayer callbacks, on the main thread

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != mediaPlayer) return;
        // Example: seekOnPrepare -1 with startPosition 12000 starts at 12000, while a
        // seekOnPrepare of 5000 wins over startPosition. Both are reset, so the next track starts
        // at 0 unless told otherwise.
        int start = seekOnPrepare >= 0 ? seekOnPrepare : startPosition;
        seekOnPrepare = -1;
        startPosition = 0;
        if (start > 0) mp.seekTo(start);
        mp.start();
        setState(PlaybackState.Playing);
        // The position broadcast follows the Playing broadcast, and only for a real seek.
        if (start > 0) sendPositionChanged(start);
    }

    /**
     * ONE_TRACK repeats the track. Otherwise the playlist picks the next item, which applies
     * ALL_TRACKS and the shuffle order; with none left playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) return;
        if (cacheTracking && cacheService != null && currentItem != null) {
            // A finished track's saved position goes back to 0, so it does not resume near its
            // end.
            cacheService.setProgress(currentItem.url, 0);
        }
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // The same player loops; the state stays Playing and no broadcast is sent.
            mp.seekTo(0);
            mp.start();
            return;
        }
        // The finished player goes first, so its end position is not saved over the 0.
        releasePlayer();
        // prepare is called directly: the state still reads Playing, so play would treat the same
        // url as the loaded track and reach for the released player.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            int next = playlist.getCurrentIndex();
            prepare(next, playlist.getItem(next), 0);
            return;
        }
        // With no next item, currentItem stays, so the Stopped broadcast still names the finished
        // track.
        setState(PlaybackState.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        if (mp != mediaPlayer) return true;
        // Example: what 1 and extra -5 go into the error string as "MediaPlayer 1/-5".
        fail(getString(R.string.error_message, "MediaPlayer " + what + "/" + extra));
        return true;
    }

    //--------------------------------------------------------------------------------------------------
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A seek waiting for a released player must not carry over to the next track.
        seekOnPrepare = -1;
    }

    private void saveProgress() {
        // Nothing is saved while preparing or stopped, when there is no prepared player to read.
        if (cacheTracking && cacheService != null && currentItem != null && mediaPlayer != null && isPrepared()) {
            cacheService.setProgress(currentItem.url, mediaPlayer.getCurrentPosition());
        }
    }

    /**
     * The one place the state changes. The queue's state follows it, the screens are told, and
     * the notification is updated.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        // A broadcast goes out on every call, even when the state is unchanged.
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item travels as a Parcelable and is AudioItem.empty() when there is none.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendPositionChanged(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, getCurrentItem().url);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------------------------------
    // Notification

    /**
     * In the foreground while preparing or playing; paused, the notification stays but can be
     * dismissed; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // startForeground is called on every update to post the rebuilt notification, whose
        // buttons follow the state.
        startForeground(notificationId, buildNotification());
        // Paused leaves the foreground but keeps the notification, which is then not ongoing and
        // can be swiped away.
        if (state == PlaybackState.Paused) stopForeground(false);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.notification_previous), commandIntent(ACTION_PREVIOUS, 1));
        // Play and pause share request code 2 but differ by action, so each button gets its own
        // PendingIntent; the other buttons use 1, 3 and 4.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_context_menu_play),
                    commandIntent(ACTION_PLAY, 2));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause),
                    commandIntent(ACTION_PAUSE, 2));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), commandIntent(ACTION_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop),
                        commandIntent(ACTION_STOP, 4));
        PendingIntent contentIntent = ownerIntent();
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder.build();
    }

    private PendingIntent commandIntent(String action, int requestCode) {
        // Each tap arrives as a start command in onStartCommand, which dispatches it by action.
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class), 0);
    }

    /**
     * Opens the screen that owns the playlist: its activityClassName, else the screen named by its
     * tag.
     */
    private PendingIntent ownerIntent() {
        if (playlist == null) return null;
        String className = playlist.activityClassName;
        // Example: with no activityClassName and the tag "PlayerScreen",
        // com.vellerio.saydmutawliyousefmp3.PlayerScreen is opened.
        if ((className == null || className.isEmpty()) && playlist.activityTag != null && !playlist.activityTag.isEmpty()) {
            className = PACKAGE_NAME + "." + playlist.activityTag;
        }
        if (className == null || className.isEmpty()) return null;
        Intent intent = new Intent();
        intent.setClassName(this, className);
        // SINGLE_TOP with CLEAR_TOP reuses a running copy of the screen and clears what lies above
        // it instead of opening another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromNotification", true);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras each
        // rebuild overwrites, so it always carries the latest track index.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
