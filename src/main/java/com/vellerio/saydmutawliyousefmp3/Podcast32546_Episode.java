package com.vellerio.saydmutawliyousefmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerio.saydmutawliyousefmp3.AudioService.PlaybackState;

import java.util.Date;

/**
 * Most helpers below read trackIndex, playlist, audioService and cacheService directly instead of
 * taking parameters, so what each helper sees depends on the order in which the lifecycle methods
 * and service callbacks set these fields.
 */
public class Podcast32546_Episode extends AndromoActivity {

    // Static members
    private static boolean downloadsEnabled;
    /**
     * One static checker shared by all instances; isParentReachable passes it this activity and a
     * fixed style key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Private members
    int parentIndex = -1;
    /**
     * Index of the displayed item in playlist, or -1 before any track is loaded. loadTrack sets it
     * only after the playlist yields an item at the requested index, and onCreate restores it from
     * the Track key written by onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Obtained from Podcast32546_PlaylistManager or from the bound audio service. When the service
     * already holds the same playlist, the service's instance replaces this one, so both sides see
     * the same current index and state.
     */
    private Playlist playlist;
    /**
     * Captured from the inflated options menu in onCreateOptionsMenu; it stays null until the menu
     * exists, and every reader checks for that.
     */
    private MenuItem gotoCurrentItem;
    /**
     * When false, onCreateOptionsMenu removes the share entry; when true it pins that entry to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = false;
    /**
     * Set when the audio connection reports the bound instance, and cleared on disconnect and in
     * onStop. A null value means no usable playback service, and callers then skip the call or
     * fall back to intents.
     */
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop;
     * startAudioService uses it to decide whether another bindService call is needed.
     */
    private boolean audioServiceBound;
    /**
     * Set before bindService is called so that onStart does not issue a second bind while the
     * first is still pending. onStop unbinds when either this flag or audioServiceBound is set,
     * then clears both.
     */
    private boolean audioBindRequested;
    /**
     * Fetched in onCreate. onStart and onStop register and unregister the receivers with it, so
     * onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it to null. Repeated start and stop cycles therefore never
     * register it twice.
     */
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Follows the same registration rule as downloadReceiver, for state, position, track,
     * now-playing text and error broadcasts from the audio service.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound cache service, used for cache state, cached-file checks, downloads and saved playback
     * positions per URL; null until connected and again after onStop.
     */
    private AudioCacheService cacheService;
    /**
     * Set true in onServiceConnected even when the reference inside the binder yields null, so
     * callers still check cacheService itself.
     */
    private boolean cacheServiceConnected;
    /**
     * Pending-bind flag for the cache service, used the same way as audioBindRequested.
     */
    private boolean cacheBindRequested;
    /**
     * Follows the same registration rule as downloadReceiver, for cache broadcasts such as LOADED,
     * DOWNLOADED, DELETED and STATUS_CHANGE.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences. The play button and the
     * context-menu Play entry pass it to playTrack, while the Stream entry always passes STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached view lookups. statusText and seekBar are nulled in onStop so the next use finds them
     * again; timeCurrentText, timeTotalText and downloadProgress are filled lazily by the methods
     * that use them.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Phase of the paused-time blink: the blink runnable applies it to timeCurrentText and then
     * flips it.
     */
    private boolean timeVisible;
    private ProgressBar downloadProgress;
    /**
     * Found in onCreate, or lazily in updatePlayControls; one of the two buttons is shown and the
     * other hidden, depending on whether this track is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons. Its click listener is swapped between the play
     * and pause listeners, so a tap anywhere on it does what the visible button would do.
     */
    private View buttonsView;
    /**
     * Options menu items captured in onCreateOptionsMenu and toggled by updateMenuItems and
     * onPrepareOptionsMenu from the cache state of the displayed file.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * status reset after a deletion, run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint for the bottom controls and texts. applyToolbarColor replaces it with the given colour
     * or the toolbar theme's title colour, and this starting value remains only when neither is
     * available.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Background colour from the toolbar swatch, applied to the controls bar and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Each tick shows or hides the current time according to timeVisible and then inverts it, so
     * consecutive ticks alternate. It runs while playback is paused and is stopped by
     * stopTimeBlink, which forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
    } });
    /**
     * Single listener instances, so updatePlayControls can hand the same objects to buttonsView as
     * the play state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Polls the service once a second while it plays. When the service is on this playlist and
     * this track, the bar and the current-time text follow getCurrentPosition in milliseconds. The
     * runnable reposts itself only while isPlaying holds, so pausing or stopping ends the loop
     * until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() { @Override public final void run() {
        // Update the seek bar
        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
            // The service may be playing another playlist, or another track of this one; the bar
            // is then left alone, but the loop still continues while the service plays.
            boolean isCurrentItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex);
            if (isCurrentItem) {
                // Get current position (in milliseconds)
                int currentPosition = audioService.getCurrentPosition();
                // A position of 0 or less shows 0:00 and an empty bar. A positive value such as
                // 83500 sets the bar directly and goes through TimeFormat.format for the text,
                // since the bar's max is in milliseconds too.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Call this method continuously
            if (audioService.isPlaying()) {
                // Posted through the seek bar's message queue, so the next tick runs 1000 ms later
                // on the UI thread.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    } };

    // Audio service listeners
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Unwraps the service from the binder, then reconciles playlists: either this screen's
        // playlist is pushed to the service, or the service's playlist is adopted. The menu and
        // the time display are refreshed afterwards.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null. The method then returns with audioServiceBound
            // still false, so startAudioService will bind again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            // Audio service is now bound
            audioServiceBound = true;
            // Make sure the SeekBar is set up
            updateSeekBar();
            // Check if the playlist is currently loaded
            if (playlist != null) {
                // Get the audio service's playlist
                Playlist loaded = audioService.getPlaylist();
                // Check if the audio service has a playlist loaded
                if (loaded == null || loaded.size() == 0) {
                    // Start loading the selected playlist
                    audioService.setPlaylist(playlist);
                    // The service had no playlist, so this screen's playlist is loaded into it.
                    // Its playerType field is set to 2, the value that getPlayerType() is compared
                    // with in the else branch below.
                    audioService.playerType = 2;
                } else {
                    // Check if the loaded playlist is the same
                    if (playlist.isSamePlaylist(loaded)) {
                        // Use the same playlist instance instead, so that changes are applied
                        playlist = loaded;
                    } else {
                        // Check if we should load the selected playlist
                        if (loaded.state != AudioService.PlaybackState.Preparing &&
                                loaded.state != AudioService.PlaybackState.Playing && loaded.state != AudioService.PlaybackState.Paused) {
                            // Load the selected playlist instead
                            audioService.setPlaylist(playlist);
                            // Reached only when the service holds a different playlist that is not
                            // Preparing, Playing or Paused. A playback already in progress
                            // elsewhere is therefore left running, and this screen keeps its own
                            // playlist instance.
                            audioService.playerType = 2;
                        }
                    }
                }
                // Refresh the options menu
                supportInvalidateOptionsMenu();
                // Check if this track is currently selected
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Check if the audio service is currently paused
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // Get the currently loaded item
                        AudioItem currentItem = playlist.getCurrentItem();
                        // Check if the currently loaded item is this track
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            // Update time UI
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // No playlist is held yet. The service's playlist is adopted if it is non-empty,
                // its player type is 2, and its stored activity class name equals this class or
                // its tag occurs in this class name; its current track is then shown.
                Playlist loaded = audioService.getPlaylist();
                if (loaded != null && loaded.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    // Example: a playlist whose activityTag is a substring of this class's full
                    // name matches through contains, even when activityClassName names another
                    // class.
                    if (activityClassName.equals(loaded.activityClassName) || activityClassName.contains(loaded.activityTag)) {
                        playlist = loaded;
                        // loadTrack sets trackIndex from the service playlist's current index, so
                        // the screen follows what the service has selected.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away unexpectedly. audioBindRequested stays
            // set, so onStart does not bind again, but onStop still calls unbindService.
            audioServiceBound = false;
            audioService = null;
        }
    };

    // Audio cache service listeners
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As with the audio connection, the reference inside the binder may be null, and
            // nothing is loaded in that case.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceConnected = true;
            if (cacheService != null) {
                // Load cache
                cacheService.setCurrentFile("audio_cache.dat");
                // mergeAndDelete receives the per-feed cache file name after setCurrentFile has
                // selected the shared file. onStart repeats the same pair when the service is
                // already connected, and the LOADED broadcast handler recognises both names.
                cacheService.mergeAndDelete("Podcast32546_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Restores the status line from the cache state of the displayed URL now
                        // that the cache can be read. loadTrack may have run before the
                        // connection, when updateStatus could do nothing.
                        updateStatus(item.url);
                        // Check if the currently playing track is this track
                        boolean isCurrentTrack = (audioService != null && audioService.isPrepared() && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // When the service is prepared on this very track, the bar already shows
                        // the live position from updateSeekBar. Only an idle track gets its saved
                        // position from the cache.
                        if (!isCurrentTrack) {
                            updateSeekFromCache(item.url);
                        }
                    }
                    // Menu visibility depends on cache state, which can only be read once this
                    // connection exists.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Lazy lookup for places where onStop may have cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * A backgroundColor of -1 means there is no swatch colour, and the backgrounds stay unchanged.
     * The text colour is passed on, where -1 selects the toolbar theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bottomTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(bottomTextColor);
    }

    /**
     * Resolves the tint and applies it to the seven bottom views. Views that are not found are
     * skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Get the toolbar theme's default font color
            int themeResID = ThemeAttrs.resolveAttrResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the toolbar_theme attribute did not resolve, and themeColor
            // keeps its earlier value.
            if (themeResID != 0) {
                color = ThemeAttrs.getTitleColor(ThemeAttrs.wrapTheme(this, themeResID));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // Update bottom controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the tint only where the icon has pixels, so the icon keeps its shape and
        // only its colour changes.
        if (playButton != null) playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(themeColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(themeColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(themeColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(themeColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(themeColor);
    }

    /**
     * Adds an item only when its id is not already in the menu, so branches that offer the same
     * action cannot produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResource);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Podcast32546_activity_title);

	    // Wire up buttons
        // Stub initialization
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls bar is a ViewStub inflated with episode_controls. NO_ID as the inflated id
        // lets the inflated root keep the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // The buttons are looked up after the stub is inflated, so views from episode_controls can
        // be found. Registering them for a context menu makes a long press open
        // onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get activity index
        if (parentIndex == -1) {
            // With depth 0 the outer loop runs once, over the single array activity_000_classes.
            int depth = 0;
            for (int i = 0; i <= depth; i++) {
                int resId = new int[] { R.array.activity_000_classes }[i];
                // Get parent class names
                String[] classNames = getResources().getStringArray(resId);
                // Now compare class name with ours
                String activityClass = "com.vellerio.saydmutawliyousefmp3.Podcast32546";
                // Package prefix of the array entries
                String packagePrefix = getPackageName() + ".";
                // classIndex is the position of this class in the array. It becomes parentIndex,
                // which is used to look up the parent title.
                int classIndex = 0;
                // Each entry is a class name relative to the package. The package name and a dot
                // are prefixed before comparing with the podcast list class, not this episode
                // class. Example: entries Main and Podcast32546 make the second match, giving
                // parentIndex 1, which loadTrack passes to ThemeResolver.getParentTitle.
                for (String className : classNames) {
                    // Get full class name
                    String fullClassName = packagePrefix + className;
                    // Check if this class matches our class
                    if (activityClass.equals(fullClassName)) {
                        // The first match wins; with no match, parentIndex stays -1.
                        parentIndex = classIndex;
                        break;
                    }
                    // Go to next item
                    classIndex++;
                }
                // Check if we're done
                if (parentIndex != -1) break;
            }
        }

        // Check if we have a saved instance state
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. On a fresh instance playlist is
            // still null here, so the track itself is shown later by onStart, which loads
            // trackIndex once the playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Reached only when a playlist is already set and no track was restored. The TRACK_INDEX
        // extra picks the track, and loadTrack ignores an index at which the playlist has no item.
        if (playlist != null && trackIndex == -1) {
            // Load the given track
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex_ = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32546_PlaylistManager.getPlaylist();
                loadTrack(trackIndex_);
            }
        }

        // Ads
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set toolbar color
        applyToolbarColor(-1);
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * A bind with the same intent is made only when no connection exists yet; otherwise the seek
     * bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // If the audio connection hasn't been established, now it is the time
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // We're already connected, so just update the UI
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the line; every other status shows its own label from getLabel.
     */
    private void setStatus(final CacheItem.CacheStatus status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // If stopped or ready then we should show no message on the status text
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Prefers the cache's state for the file and falls back to currentStatus when the cache is
     * unbound or reports NONE. Example: a playing file that the cache knows as DOWNLOADED returns
     * DOWNLOADED rather than the PLAYING fallback.
     */
    private CacheItem.CacheStatus getCacheStatus(String file, CacheItem.CacheStatus currentStatus) {
        CacheItem.CacheStatus state = (cacheService != null) ?
                cacheService.getState(file) : CacheItem.CacheStatus.NONE;
        if (state != CacheItem.CacheStatus.NONE) currentStatus = state;
        return currentStatus;
    }

    /**
     * Starts playback of the displayed track by one of three routes. Local or asset files and
     * already cached remote files play at once. Uncached remote files are streamed when
     * playerType_ is STREAM, and otherwise downloaded with a pending intent that plays them when
     * done. Nothing happens for an invalid index.
     */
    private void playTrack(PlayerType playerType_) {
        // Check if we have a playlist
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hand the playlist to the audio service
            if (audioService != null) {
                // The service gets this playlist first, so the TRACK_INDEX sent next refers to it;
                // playerType is set to 2 as in onServiceConnected.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheTracking(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                // Local and asset items need no cache service, so this route works before the
                // cache is bound; the seek position is still saved when the cache is bound.
                if (item.isAsset() || item.isLocalFile()) {

                    // Play the local file directly
                    Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
                    // The seek bar value, in milliseconds, becomes SEEK_TO, so playback resumes
                    // where the bar shows, for example at the saved position restored by
                    // updateSeekFromCache.
                    int progress = getSeekPosition();
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, progress);
                    }
                    // PLAYING is shown before the service confirms; later STATE_CHANGED broadcasts
                    // replace it.
                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(i);

                } else if (!item.isEmbedded() && item.isRemote()) {

                    // Remote items need the cache service to know whether a local copy exists;
                    // without it, the toast at the end is shown and nothing plays. Embedded items
                    // that are neither local nor assets take none of these routes.
                    if (cacheService != null) {
                        // Is the item currently cached?
                        if (cacheService.isCached(item.url)) {
                            // Play the item.
                            Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.url, progress);
                            // The label reads STREAMING when the service's current item has this
                            // URL and the service reports streaming; otherwise it reads PLAYING.
                            boolean currentTrackIsStreaming =
                                    audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
                            setStatus(currentTrackIsStreaming ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudioService(i);
                        } else {
                            // Should we stream or download the item?
                            if (playerType_ == PlayerType.STREAM) {
                                // Stream the item.
                                Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_TO", progress);
                                cacheService.setProgress(item.url, progress);
                                // The mirror of the cached case: PLAYING when the service is
                                // already playing this URL from a non-streaming source, otherwise
                                // STREAMING.
                                boolean currentTrackIsLocal =
                                        audioService != null && isCurrentFile(audioService.getCurrentItem().url) && !audioService.isStreaming();
                                setStatus(currentTrackIsLocal ?
                                        CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(i);
                            } else {
                                // Download and then play the item.
                                // Check if the item can be downloaded
                                if (isDownloadable(item.url)) {
                                    final String file = item.url;
                                    // An empty URL does nothing. Otherwise the current position is
                                    // saved before the download starts, and a false return from
                                    // download produces a toast.
                                    if (file != null && file.length() > 0) {
                                        // Check if external storage available
                                        if (Connectivity.isAvailable()) {
                                            // Save the current position
                                            cacheService.setProgress(item.url, getSeekPosition());
                                            // Start the download; the service plays it through this PLAY once done
                                            if (!cacheService.download(file, false, true, Podcast32546.createPlayPendingIntent(
                                                    Podcast32546_Episode.this, playlist, trackIndex, item.title, NotificationIds.next()))) {
                                                Toast.makeText(Podcast32546_Episode.this,
                                                        R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast32546_Episode.this,
                                                    R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast32546_Episode.this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache state is set to
     * PAUSED before the PAUSE intent is sent, so the status is recorded before the service
     * answers.
     */
    private void pausePlayback() {
        boolean isCurrentTrack = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (isCurrentTrack) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the URL of the displayed item, or an empty string when there is no playlist or no
     * item at trackIndex.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) file = item.url;
        }
        return file;
    }

    /**
     * A null or empty file never matches, so broadcasts without a file, and screens without a
     * track, are both ignored.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Has no effect while the cache service is unbound; the cache connection calls it again once
     * bound.
     */
    private void updateStatus(final String file) {
        if (cacheService != null) {
            setStatus(cacheService.getState(file));
        }
    }

    /**
     * Shows the item at trackIndex_ and makes it the displayed track; when the playlist has no
     * item there, trackIndex and the screen stay as they were. After the text fields it refreshes
     * status, download progress, saved position, total time, menus and playback controls, in that
     * order.
     */
    private void loadTrack(int trackIndex_) {

        // Check if we have a playlist
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex_);

        if (item != null) {
            // Update all of the UI fields
            trackIndex = trackIndex_;
            String title = item.title;
            String description = item.description;
            String pubDateString = "";
            // The publish date is shown relative to now with minute resolution, in abbreviated
            // form such as three hours ago. A date DateParser cannot parse is shown as the raw
            // string, and a missing date hides the date text.
            if (item.pubDate != null && item.pubDate.length() > 0) {
                Date published = DateParser.parse(item.pubDate);
                Date now = new Date();
                pubDateString = published != null ?
                        DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString():
                        item.pubDate;
            }
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) titleText.setText(title);
            TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // The index is zero-based, so index 0 of a twelve-item playlist formats x_of_y
                // with 1 and 12.
                String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText != null) {
                    trackText.setText(trackString);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackText != null) trackText.setVisibility(View.GONE);
            }
            TextView dateText = (TextView) findViewById(R.id.date_text);
            if (pubDateString != null && pubDateString.length() > 0) {
                if (dateText != null) {
                    dateText.setText(pubDateString);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateText != null) dateText.setVisibility(View.GONE);
            }
            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            // A null description shows no_description; an empty one is shown as it is.
            if (descriptionText != null) descriptionText.setText(description != null ?
                    description : getString(R.string.no_description));
            // artist is empty, so the else branch hides the artist heading, line and text.
            String artist = "";
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            updateStatus(item.url);
            // The download bar is kept only while the cache reports DOWNLOADING;
            // FileDownloaderReceiver shows it again on progress broadcasts.
            CacheItem.CacheStatus status = getCacheState(item.url);
            if (status != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();
            updateSeekFromCache(item.url);
            // item.duration is in seconds while the bar works in milliseconds, so 125 s gives a
            // max of 125000. With a duration of 0, the total time and max keep their previous
            // values. updateSeekBar later replaces the max with the service's duration when the
            // service is prepared on this track.
            if (item.duration > 0) {
                setTotalTime(TimeFormat.formatSeconds(item.duration));
                if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
            }
            updateGotoItem();
            updateMenuItems();
            // updateFromService reflects the service state only while the service is bound.
            updateFromService();
	        getActivityTitleForAnalytics();
            // parentIndex from onCreate picks the podcast title; it is -1 when no parent class
            // matched.
            final String podcastTitle = ThemeResolver.getParentTitle(this, parentIndex);
            String activityTitle = "Podcast (" + podcastTitle + ")";
        }
    }

    /**
     * Compares each item's visibility with what the cache state calls for, changes only those that
     * differ, and requests one menu refresh if any changed. The refresh rebuilds the menu, and
     * onPrepareOptionsMenu then sets the final visibility of the same three items, also requiring
     * downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean menuDirty = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel entries are candidates only for remote items that are not
            // cached, and delete only for remote items that are.
            boolean showItems = (item != null && item.isRemote() && !cacheService.isCached(file));
            // Show or hide menu items based on the state of the cache
            if (downloadItem != null) {
                // Download is offered for a remote, uncached item whose cache state is not QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                boolean currentVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (showItems && isDownloadable(file));
                if (currentVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuDirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Here cancel appears only while DOWNLOADING; onPrepareOptionsMenu also shows it
                // while QUEUED.
                boolean shouldBeVisible = (showItems && isDownloading(file));
                if (currentVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuDirty = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is the reverse of showItems for remote items: it appears only once the
                // file is cached.
                boolean shouldBeVisible = (item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
                if (currentVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuDirty = true;
                }
            }
        } else {
            // Without a cache service or a playlist, nothing is known about the file, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuDirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuDirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuDirty = true;
            }
        }
        // If anything changed, update the options menu
        if (menuDirty) supportInvalidateOptionsMenu();
    }

    /**
     * True when the playlist's current index equals the displayed track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * A null cache service answers false, so download entries stay hidden until the cache is
     * bound. Every other state, NONE included, allows a download.
     */
    private boolean isDownloadable(final String file) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getState(file);
        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Used for the cancel entries; isDownloading tests DOWNLOADING alone.
     */
    private boolean isQueuedOrDownloading(final String file) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getState(file);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(final String file) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getState(file);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(final String file) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getState(file);
        }
        return status;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only positive saved positions are applied, so a file with no saved position leaves the bar
     * as it was.
     */
    private void updateSeekFromCache(final String file) {
        if (cacheService != null) {
            int savedPosition = cacheService.getProgress(file);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormat.format(savedPosition));
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) timeTotalText.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) timeCurrentText.setText(currentTime);
    }

    /**
     * Copies the service's state onto the controls after a track is loaded. It reads isPlaying and
     * getState as they are; matching the service's playlist and track against the displayed one is
     * left to updateSeekBar.
     */
    private void updateFromService() {
        if (audioService != null) {
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            // Playing, Paused, Stopped and Preparing each have a branch; any other state leaves
            // the status text untouched.
            if (state == PlaybackState.Playing) {
                // Update the seek bar
                updateSeekBar();
                // Update time UI
                stopTimeBlink();
                String file = getCurrentFile();
                // Playing shows the cache state when known, otherwise PLAYING; Stopped below does
                // the same with STOPPED.
                CacheItem.CacheStatus status = getCacheStatus(file, CacheItem.CacheStatus.PLAYING);
                setStatus(status);
            } else if (state == PlaybackState.Paused) {
                // Update time UI
                startTimeBlink();
                setStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                // This resets the progress bar
                resetProgress();
                // Update time UI
                stopTimeBlink();
                String file = getCurrentFile();
                CacheItem.CacheStatus status = getCacheStatus(file, CacheItem.CacheStatus.STOPPED);
                setStatus(status);
            } else if (state == PlaybackState.Preparing) {
                // Update time UI
                stopTimeBlink();
                // Check if the current track is currently streaming
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean cached = cacheService != null
                                && cacheService.isCached(item.url);
                        if (!cached) {
                            // Buffering is shown only when the remote file is not cached; a cached
                            // or local file keeps its current status.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) statusText.setText(status);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time is forced visible after stopping, so a blink halted in its hidden phase does not
     * leave it blank. Nothing happens while timeCurrentText has not yet been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the bar again on each call, because onStop clears the field. When the service is
     * prepared on this playlist and track, the bar follows the live position and duration;
     * otherwise it shows the position the cache saved for the displayed URL. The listener is
     * attached anew on each call, and the play buttons are set last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        boolean isCurrentItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
        boolean preparedOnThisItem = audioService.isPrepared() && isCurrentItem;
        if (preparedOnThisItem) {
            // The service duration is in milliseconds, the same unit as getCurrentPosition, so the
            // bar's max and progress agree.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormat.format(duration) : "0:00");
            // Polling starts only while playing, matching progressUpdater, which stops reposting
            // once playback stops.
            if (audioService.isPlaying()) {
                // Call the progress update runnable
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Reset the UI
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int savedPosition = cacheService.getProgress(item.url);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormat.format(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache or no item, the bar is zeroed and the time text is left as it is.
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count: setProgress calls from the poll or from broadcasts also
                // fire this callback, with fromUser false.
                if (fromUser && audioService != null) {
                    boolean serviceOnThisItem = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                    // The service seeks only when it is on this track; otherwise the drag only
                    // moves the saved position, which playTrack later sends as SEEK_TO.
                    if (serviceOnThisItem) audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                    if (cacheService != null) {
                        // The new position is saved per URL, so leaving and returning to the
                        // screen restores it through updateSeekFromCache.
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Pause shows only when the service is playing this very track, not another one.
        updatePlayControls(audioService.isPlaying() && isCurrentItem);
    }

    /**
     * One of play and pause is shown and the other hidden, and the surrounding buttons view gets
     * the listener of the visible one. Views are looked up lazily in case onCreate did not find
     * them.
     */
    private void updatePlayControls(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The go-to entry appears when the service is bound, a track is displayed, the service holds
     * this playlist and the playlist's current index differs from the displayed track. The menu is
     * invalidated only when this changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean currentlyVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible =
                    audioService != null &&
                            trackIndex != -1 &&
                            isPlayingThisPlaylist() &&
                            !isCurrentTrack();
            if (currentlyVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Used when playback stops or a state broadcast concerns another item.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Does not check isPlaying: true whenever the service is on this playlist and track, whether
     * playing, paused or stopped. Callers add isPlaying or isPaused checks where they matter.
     */
    private boolean isPlayingCurrentTrack() {
        boolean isPlayingCurrentTrack = (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        return isPlayingCurrentTrack;
    }

    /**
     * Looser than isPlayingCurrentTrack: any track of this playlist counts, which is all Stop and
     * Rewind require.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist =
                (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingThisPlaylist;
    }

    /**
     * Milliseconds from the bar, or 0 when the bar is not found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * onCreate reads the Track key back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Persist values
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32546_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finish the current activity
        finish();
        // Call the super implementation
        super.onBackPressed();
    }

    /**
     * Built each time a long press on the play button, the pause button or the buttons view opens
     * it. A local or cached file gets play, pause and stop entries chosen by playback state; an
     * uncached remote file gets download, cancel, stream, pause and stop entries chosen by cache
     * state; rewind and delete follow in both cases. Nothing is added until both the cache service
     * and a playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        // Add the header
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A missing item also takes the playback branch, as does any file that needs no
            // download.
            if (item == null || !item.isRemote() || cacheService.isCached(getCurrentFile())) {
                // Without a bound audio service only Play is offered, since the playback state
                // cannot be read.
                if (audioService == null) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Example: with this track playing, Pause and Stop are added; while paused,
                    // Play and Stop; with the service on another track, only Play.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries need downloadsEnabled and a cache state that allows
                // downloading.
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = cacheService.getState(getCurrentFile());
                // Stream is left out while the file is streaming, downloading, downloaded, playing
                // or paused; a QUEUED file, for example, can still be streamed.
                boolean isStreamable = (
                        status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED);
                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack returns false when audioService is null, so the isPlaying
                // call that follows is reached only with a bound service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar is found and past 0, including for a saved position
            // while nothing plays.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The ids match those added in onCreateContextMenu. Unknown ids go to the base class; known
     * ones report the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case 11:
                if (playlist != null) {
                    // Download and play
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh notification id is taken for each request and bound into a
                        // pending intent that plays this track when the download completes.
                        int notificationId = NotificationIds.next();
                        // Setup the auto-play intent.
                        PendingIntent autoplayIntent = Podcast32546.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);
                        if (cacheService != null) {
                            // Launch download service, but also play as soon as the download is complete.
                            cacheService.download(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            // Without a bound cache, the same download is requested by starting
                            // the cache service with a DOWNLOAD intent that carries the URL and
                            // the autoplay pending intent.
                            Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", getCurrentFile());
                            // Save the auto-play intent but don't launch it yet
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", true);
                            i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            // Launch download service, but also play as soon as the download is complete.
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (cacheService != null) {
                    // Unlike item 11, no pending intent is passed, and the fallback intent sets
                    // AUTOPLAY to false.
                    cacheService.downloadAutoplay(getCurrentFile(), false);
                } else {
                    Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            case 13:
                // Cancel download
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                break;
            // Stream ignores the player-type preference and passes STREAM; Play below follows the
            // preference.
            case 14:
                // Stream
                playTrack(PlayerType.STREAM);
	            getActivityTitleForAnalytics();
                break;
            case 15:
                // Play
                playTrack(playerType);
	            getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop
                if (isPlayingThisPlaylist()) {
                    // Stop only needs the service to be on this playlist, so it also stops another
                    // track of the same playlist.
                    Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case 18:
                // Rewind
                if (isPlayingThisPlaylist()) {
                    // Rewinds whatever the service plays in this playlist, and stores position 0
                    // for the playlist's current item, which can differ from the displayed one.
                    // The bar is reset only when they are the same.
                    audioService.seekTo(0);
                    // Save progress
                    if (cacheService != null && playlist != null) {
                        AudioItem currentlyPlaying = playlist.getCurrentItem();
                        if (currentlyPlaying != null) {
                            cacheService.setProgress(currentlyPlaying.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (cacheService != null) {
                    // The DELETED broadcast, handled in AudioCacheServiceReceiver, turns the
                    // result into a temporary status message.
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", getCurrentFile());
                    startService(i);    // Delete the downloaded file
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        // The four item fields are captured from each inflation, so updateMenuItems and
        // onPrepareOptionsMenu act on the current menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keep the items whose visibility changes
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check if the go to current track option should be available
        if (gotoCurrentItem != null) {
            // Go-to appears when the service holds this playlist, the playlist has a current index
            // and that index is not the displayed track.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Check if the download options should be available
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // The same rules as updateMenuItems, applied without comparing to the current
            // visibility, plus downloadsEnabled. Cancel here covers QUEUED as well as DOWNLOADING.
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showItems = (item != null && item.isRemote() && !cacheService.isCached(file));
            if (downloadItem != null) {
                boolean shouldBeVisible = (showItems && isDownloadable(file));
                downloadItem.setVisible(shouldBeVisible);
            }
            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = (showItems && isQueuedOrDownloading(file));
                cancelDownloadItem.setVisible(shouldBeVisible);
            }
            if (deleteItem != null) {
                boolean shouldBeVisible = (item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
                deleteItem.setVisible(shouldBeVisible);
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Share current track
                String itemText = "";
                // Starts from the activity title, which is used when there is no playlist. With a
                // playlist but no item at trackIndex, the message becomes empty.
                String shareMessage = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        // Builds title (artist, album, date) url, leaving out missing parts.
                        // Example: title T, artist A, no album and a parseable date give T (A,
                        // date) followed by the URL. A date that does not parse is dropped, so an
                        // item with only an unparseable date gives T () and the URL.
                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) title += ", " + album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.url;
                        itemText = title;
                    }
                    shareMessage = itemText;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered through ACTION_SEND
                // to any app that accepts plain text.
                String message = getString(R.string.listening_to, shareMessage);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            case R.id.rewind:
                // Rewind (reset)
                if (isPlayingThisPlaylist()) {
                    // The same rewind as context item 18.
                    audioService.seekTo(0);
                    // Save the updated location
                    if (cacheService != null && playlist != null) {
                        AudioItem currentlyPlaying = playlist.getCurrentItem();
                        if (currentlyPlaying != null) {
                            cacheService.setProgress(currentlyPlaying.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.preferences:
                // PodcastPreferences may change the player type; onStart reads it again when this
                // screen returns to the foreground.
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            case R.id.goto_current_track:
                // Go to the track that is currently playing
                int errorResource = R.string.error_no_playlist;
                // Toasts error_no_playlist when there is no playlist, and no_current_track when
                // the playlist has no current index.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // Load the currently playing track
                        loadTrack(currentTrack);
                        return true;
                    } else errorResource = R.string.no_current_track;
                }
                Toast.makeText(this, errorResource, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                // Download
                if (cacheService != null) {
                    // The same download as context item 12.
                    cacheService.downloadAutoplay(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel download
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                // Delete downloaded file
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);    // Delete the downloaded file
                }
                return true;
        }

	    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout when the base class signals a delayed ad
        // load.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs on each return to the foreground. It loads the track, reads the player type, binds each
     * service unless bound or pending, registers receivers that are not yet registered, and
     * refreshes the seek bar, which returns early until the audio service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Grab the playlist
        if (playlist == null) {
            // The manager's playlist is fetched only when none is held, so a playlist adopted from
            // the service survives a stop and start.
            playlist = Podcast32546_PlaylistManager.getPlaylist();
        }
        // Check if the playlist is loaded
        if (playlist != null) {
            // A restored or earlier trackIndex wins over the intent's TRACK_INDEX, which is used
            // only when no track is loaded.
            if (trackIndex != -1) {
                // Load the currently selected track
                loadTrack(trackIndex);
            } else {
                // Load the given track
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex_ = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex_ != -1) loadTrack(trackIndex_);
                }
            }
        }
        // Get the current player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the service if not already bound
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is bound but not started here. BIND_AUTO_CREATE creates it if
            // needed, and PLAYER_TYPE 2 travels with the bind intent.
            Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Let the service know what feature type we are
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the audio cache service if not already bound
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            // Make sure we start the audio cache service
            Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT is added to the bind flags.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already connected, so load the cache
            if (cacheServiceConnected && cacheService != null) {
                // Load cache
                cacheService.setCurrentFile("audio_cache.dat");
                // Reached when the cache is already connected or a bind is still pending; only a
                // connected cache reloads the same two files as onServiceConnected.
                cacheService.mergeAndDelete("Podcast32546_cache.dat");
            }
        }
        // Register for broadcasts
        if (audioReceiver == null) {
            // Each filter lists the actions that its receiver's onReceive compares against.
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Update the seek bar
        updateSeekBar();
    }

    /**
     * The cache is saved while cacheService is still set, before it is unbound and cleared. Each
     * service is unbound when bound or merely requested, and the three receivers are unregistered,
     * so no broadcasts reach this screen while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the cache
        AudioCacheService.saveCache(this, cacheService);
        // Unbind if previously bound
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Unregister from broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these view references makes the next onStart and updateSeekBar look them up
        // again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A new intent for the already open screen replaces the stored one, so getIntent in onStart
     * sees it. The manager's playlist replaces the current one only when non-null, and a missing
     * TRACK_INDEX leaves the displayed track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Get the playlist
            Playlist newPlaylist = Podcast32546_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // Get the current track index
            int trackIndex_ = intent.getIntExtra("TRACK_INDEX", -1);
            // Load the given track
            if (trackIndex_ != -1) {
                loadTrack(trackIndex_);
            }
        }
    }

    /**
     * Play action for the play button and the buttons view, using the player type read from
     * preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playerType);
	        getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause action; pausePlayback ignores the click when the service is on another track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles file-downloader broadcasts. Each branch first checks that the FROM_URI extra is the
     * displayed URL, so progress for other files is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows downloaded and total sizes, the bar
                    // counts kilobytes, and the bar hides once downloaded reaches total. A total
                    // of 0 shows only the downloaded size and leaves the bar as it was.
                    if (totalBytes > 0) {
                        String formatString = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progress = TimeFormat.formatProgress(context, downloadedBytes, totalBytes, formatString);
                        setStatusText(progress);
                        int downloadedKb = TimeFormat.toKilobytes(downloadedBytes);
                        int totalKb = TimeFormat.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(downloadedKb);
                            downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String formatString = context.getString(R.string.downloading_x_bytesize);
                        String progress = TimeFormat.formatSize(context, downloadedBytes, formatString);
                        setStatusText(progress);
                    }
                    updateMenuItems();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // Cancellation and error both hide the download bar and refresh the menu, so
                    // the download entry can reappear.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusText(errorText);
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Most actions carry the URL in FROM_URI and are ignored
     * unless it is the displayed file; STATUS_CHANGE carries it in FILE, and LOADED carries a
     * cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache file names used by the cache connection trigger a menu
                    // refresh.
                    boolean offlineCache = fileName.equals("audio_cache.dat");
                    boolean onlineCache = fileName.equals("Podcast32546_cache.dat");
                    if (offlineCache || onlineCache) {
                        // Update menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // A finished download, or a file already in the cache, hides the bar,
                    // refreshes the menu and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    // Update current status
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // The cache records the file as DOWNLOADED, together with the live position
                    // when the service is on this track.
                    if (cacheService != null && playlist != null) {

                        // -1 marks no bound service, or one playing another track. Any position
                        // the service returns for this track, including 0, is stored together with
                        // DOWNLOADED.
                        int currentPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            currentPosition = audioService.getCurrentPosition();
                        }

                        if (currentPosition != -1) {
                            // Example: a download finishing while this track is at 42000 ms stores
                            // 42000 together with DOWNLOADED.
                            cacheService.setProgressState(file, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setState(file, CacheItem.CacheStatus.DOWNLOADED);
                        }

                    }

                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // Show the deleted status
                    setStatusText(context.getString(R.string.status_deleted));
                    // Revert back to current state after a few seconds
                    if (uiHandler != null) {
                        // After 4500 ms the status returns to PLAYING or PAUSED when the service
                        // is playing or paused, and otherwise to the cache state of the displayed
                        // file; the menu is then refreshed.
                        uiHandler.postDelayed(new Runnable() { @Override public final void run() {
                            if (audioService != null) {
                                // Check if the currently playing track is playing or paused
                                if (audioService.isPlaying()) {
                                    setStatus(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatus(CacheItem.CacheStatus.PAUSED);
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getState(getCurrentFile()));
                                }
                            } else if (cacheService != null) {
                                setStatus(cacheService.getState(getCurrentFile()));
                            }
                            // Update menu items
                            updateMenuItems();
                        } }, 4500);
                    }
                    // Toast a notification
                    Toast.makeText(Podcast32546_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusText(errorText);
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheStatus constant, so the extra must hold an exact constant name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatus(status);
                        // Update the options menu
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles audio-service broadcasts for playback state, position, track change and errors;
     * now-playing text changes are accepted but change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.STATE");
                int senderPlayerType = intent.getIntExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.vellerio.saydmutawliyousefmp3.extra.CURRENT_ITEM");
                // A state change applies to this screen only when it comes from player type 2 and
                // carries an item, the playlist's current index is the displayed track, and the
                // item matches the playlist's current item.
                boolean isPodcast = (senderPlayerType == 2);
                boolean isDisplayedItem = (isPodcast && playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameItem(playlist.getCurrentItem()));
                // Any other item, player or track resets the bar, shows the play button and stops
                // the blink, since the service is then not playing the displayed track.
                if (isDisplayedItem) {
                    // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                    final PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayControls(playbackState == PlaybackState.Playing);
                    // Only playing, paused and stopped states update the status
                    CacheItem.CacheStatus status = null;
                    // Status is chosen as in updateFromService; Preparing sets buffering text
                    // directly and leaves status null, so the status line is not overwritten
                    // afterwards.
                    if (playbackState == PlaybackState.Playing) {
                        // Update the SeekBar if necessary
                        updateSeekBar();
                        // Update time UI
                        stopTimeBlink();
                        String file = getCurrentFile();
                        status = getCacheStatus(file, CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Update time UI
                        startTimeBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == PlaybackState.Stopped) {
                        // This resets the progress bar
                        resetProgress();
                        // Update time UI
                        stopTimeBlink();
                        String file = getCurrentFile();
                        status = getCacheStatus(file, CacheItem.CacheStatus.STOPPED);
                    } else if (playbackState == PlaybackState.Preparing) {
                        // Update time UI
                        stopTimeBlink();
                        // Check if the current track is currently streaming
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean cached = cacheService != null &&
                                        cacheService.isCached(item.url);
                                if (!cached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Update status
                    if (status != null) setStatus(status);
                    // Update the GoTo Current Track menu item if necessary
                    if (playbackState == PlaybackState.Playing) updateGotoItem();
                } else {
                    // This resets the progress bar
                    resetProgress();
                    // Update playback UI
                    updatePlayControls(false);
                    // Update time UI
                    stopTimeBlink();
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position, in milliseconds, moves the bar and the time text and is saved for
                // that URL, where updateSeekFromCache can later read it back.
                String file = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    // Save progress
                    if (cacheService != null) cacheService.setProgress(file, position);
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1; loadTrack leaves the screen unchanged when the
                // playlist has no item at that index.
                int currentTrack = intent.getIntExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", -1);
                // Check if we have this track loaded
                if (currentTrack != trackIndex) {
                    // Reload the current track
                    loadTrack(currentTrack);
                }
            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.ERROR".equals(action)) {
                // An error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
}
