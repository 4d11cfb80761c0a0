/*
 * Shows a podcast's episodes in a RecyclerView through EpisodeAdapter. It drives playback,
 * downloads and ringtone setting for them by sending intents to AudioService, AudioCacheService,
 * SetRingtoneService and Podcast32546_PlaylistManager. A non-expandable playlist is built from
 * resource arrays in onCreate; otherwise the manager is asked to load, expand or save the JSON
 * playlist file and answers with local broadcasts, whose receiver swaps the new Playlist in, syncs
 * it with the audio service and refreshes the adapter. onStart binds both services and registers
 * four receivers, and onStop saves state, cancels background work and undoes those bindings and
 * registrations. Context-menu entries carry the action in the group id and the track index in the
 * item id, and the ringtone path keeps its request in pendingType and pendingItem across
 * permission dialogs, while track details come from a busy dialog whose metadata task fills the
 * trackInfo fields and then opens the info dialog.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and as the selection and context-menu listener
 * for EpisodeAdapter, which is why refreshAdapter hands this activity to the adapter in more than
 * one role.
 */
public class Podcast32546 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.OnItemSelectedListener, EpisodeAdapter.OnItemContextMenuListener {

    //--------------------------------------------------------------------------------------------------
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps createPlayIntent in a service PendingIntent with flags 0. Extras do not take part
        // in PendingIntent matching, so two calls with the same request code would share one
        // PendingIntent and keep the first call's extras; the download path avoids this by passing
        // a fresh NotificationIds.next() value each time.
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService: the track index, player type 2, the
     * playlist id when there is a playlist, the manager prefix, the title when it is not empty,
     * and a nested PendingIntent that, when sent, asks the playlist manager to load
     * DEFAULT_PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType
        // everywhere it hands the service a playlist.
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);

        // A null playlist only leaves the id extra out; the intent is still built and every other
        // extra is still set.
        if (playlist != null) {
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32546_PlaylistManager.getPrefix());

        // Both null and empty titles are skipped, so the service never receives an empty TITLE
        // extra from here.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TITLE", title);
        }

        // The service gets its own load request for DEFAULT_PLAYLIST_FILENAME. Each one uses a new
        // id from NotificationIds.next(), so these PendingIntents never replace one another.
        Intent loadIntent = Podcast32546_PlaylistManager.createLoadIntent(context, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, NotificationIds.next(), loadIntent, 0));

        return intent;
    }

    //--------------------------------------------------------------------------------------------------
    private static boolean downloadEnabled;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in one
     * place has to change in the other, or the value silently restores as null, false or 0.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_7_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Permission request codes; the same values are stored in pendingType, passed to
     * requestPermissions and matched in onRequestPermissionsResult, and setRingtoneWithPermission
     * maps each to a RingtoneManager type.
     */
    private static final int REQUEST_PERM_RINGTONE = 1;
    private static final int REQUEST_PERM_NOTIFICATION = 2;
    private static final int REQUEST_PERM_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the permission codes 1 to 3 so the two callbacks never confuse each other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog: INFO
     * shows the collected track details, BUSY shows a spinner while they are being fetched.
     */
    private static final int TIME_DIALOG_ID_INFO = 2;
    private static final int TIME_DIALOG_ID_BUSY = 3;

    /**
     * Named preferences file that holds only the repeat mode; the list position and player state
     * go to the activity's own getPreferences store instead.
     */
    private static final String STORE_SHARED_PREFERENCES = "com.vellerio.saydmutawliyousefmp3.SoundBoardActivity";
    /**
     * Keys in the getPreferences store: saveListState writes all three and restoreListPosition
     * reads only the list index.
     */
    private static final String STORE_PLAYLIST_INDEX = "listIndex";
    private static final String STORE_PLAYER_STATE = "playerState";
    private static final String STORE_CURRENT_TRACK = "currentTrack";
    private static final String STORE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist file name shared by loadPlaylist, expandPlaylistFromResources, savePlaylistFile and
     * the reload request that createPlayIntent embeds.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Podcast32546_playlist.json";

    /**
     * Appended to "podcast" by getAnalyticsEventName, giving "podcast_event".
     */
    private static final String ANALYTICS_EVENT_NAME_SUFFIX = "_event";

    /**
     * One checker for the whole class; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //--------------------------------------------------------------------------------------------------
    private String statusText;

    //--------------------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so no receiver is registered twice within one start/stop
     * cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set when bindService is issued and cacheBound when the connection arrives;
     * onStop unbinds when either is true, so a binding still in flight is undone too.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache reconciliation task; each startCacheRefresh replaces it and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root view of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text the info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState stores them, and onCreate restores them, so onPrepareDialog can redraw
     * the same dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Listeners accept a result only while this still refers
     * to their item, so cancelling the busy dialog or starting another request makes a late result
     * be dropped.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch; it is cancelled when the busy dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * String reported by the last fetch that returned no metadata; isNewHtml compares item URLs
     * against it, and a match skips the fetch and opens the dialog with empty metadata. It is
     * volatile so that a write made on one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding; it decides between loading and building in
     * onCreate, whether onStop saves the file and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of refreshAdapter or the audio connection callback that has both a
     * playlist and the service starts track 0 and clears the flag.
     */
    private boolean playFirstOnLoad;
    /**
     * Set during a configuration change by onRetainCustomNonConfigurationInstance and cleared
     * again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem exists only while the menu keeps the refresh entry; refreshSpinning remembers a
     * spinner request made before that item existed, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private AudioCacheManager cacheSnapshot;
    /**
     * Seek bar and time label are updated only when non-null; onStop nulls the seek bar, so
     * position updates stop until it is assigned again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Toolbar background reported by onToolbarSwatchReady; -1 from the callback leaves the
     * previous colour in place.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate fills in the theme's accent colour.
     */
    int accentColor = -1;

    //--------------------------------------------------------------------------------------------------
    private int pendingType = -1;
    /**
     * Ringtone request waiting on a permission or settings screen; -1 in both means nothing is
     * pending, and they are always set and cleared as a pair.
     */
    private int pendingItem = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Same bound/binding pair as for the cache service: onStart and playTrack set binding, the
     * connection sets bound, and onStop unbinds if either is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; fetch listeners
     * and showTrackInfo use it to touch dialogs from any thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once by whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class runs first, so the views looked up below come from the audio_main layout
        // that setContentView() supplies.
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the four broadcast receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32546_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while accentColor still holds -1; the value is later passed to
        // ThemeResolver.getAppLabel for share texts.
        if (this.accentColor == -1) {
            this.accentColor = ThemeResolver.getAccentColor(this);
        }

        // Becomes true when the info dialog was open or a fetch was in progress before recreation;
        // it forces an immediate reload of the online playlist below.
        boolean trackInfoDialogShown = false;

        // A null Bundle means a fresh start, and every restored field keeps its declared default.
        if (savedInstanceState != null) {

            trackInfoShowing = savedInstanceState
                    .getBoolean(Podcast32546.INSTANCE_SHOWING_TRACK_INFO);
            trackInfoDialogShown = trackInfoShowing;
            lastBadHtml = savedInstanceState
                    .getString(Podcast32546.INSTANCE_LAST_7_HTML);
            // A non-null pending item means the busy dialog was up, so it counts as a shown dialog
            // too.
            pendingTrack = savedInstanceState
                    .getParcelable(Podcast32546.INSTANCE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoDialogShown = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(Podcast32546.INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(Podcast32546.INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(Podcast32546.INSTANCE_STATUS_TEXT);
            // The saved status line is shown again only when one was saved; setTrackTitle also
            // stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running before recreation is restarted by onCreateOptionsMenu
            // from this flag.
            refreshSpinning = savedInstanceState
                    .getBoolean(Podcast32546.INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState
                    .getBoolean(Podcast32546.INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(Podcast32546.INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 means no auto-play was requested; the value is consumed in refreshAdapter or the
            // audio connection callback.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            @SuppressWarnings("UnusedDeclaration")
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);

        }

        // Cleared on every creation; nothing shown here sets it to true.
        playFirstOnLoad = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Podcast32546_PlaylistManager.isLoadingOrExpanding(this)) {

            // The track type and file arrays decide whether the playlist must be expanded by the
            // manager or can be built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32546_track_types,
                    R.array.Podcast32546_track_files);

            if (playlistExpandable) {
                // An expandable playlist can be refreshed, so the menu keeps its refresh entry.
                refreshNeeded = true;
                // load cached online playlist
                long maxAgeMillis = (trackInfoShowing
                        || trackInfoDialogShown) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);

            } else {
                // A fixed playlist is built synchronously from the resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Folder prefix used for asset tracks; the asset metadata task and
                // SetRingtoneService both receive it through playlist.assetFolder.
                expander.assetFolder = "Podcast32546/podcast_playlist_2";

                // loadFromResources returns the expander to keep using, so its result replaces the
                // local reference.
                expander = expander.loadFromResources(this,
                        R.array.Podcast32546_track_files,
                        R.array.Podcast32546_track_titles,
                        R.array.Podcast32546_track_descriptions,
                        R.array.Podcast32546_track_types);
                expander.sortMode = Playlist.SortMode.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = "com.vellerio.saydmutawliyousefmp3.Podcast32546_Episode";
                playlist = expander.build();

                refreshAdapter();
            }

        } else {
            // After recreation these flags came from the Bundle; only a fresh start computes them
            // here while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32546_track_types,
                        R.array.Podcast32546_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast32546_PlaylistManager.isExpanding(this)) {
                // operation pending, ensure swirling action until done
                startRefreshSpinner();
            }
        }

        // Route output audio stream to media volume on hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // container.
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBanner.load(this, layout);

        // The window manager's default display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the banner load from onCreate once the base class signals a delayed load.
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBanner.load(this, layout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All instance state is read in onCreate; nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //==================================================================================================
    private void expandPlaylistFromResources() {
        // Asks the manager to expand the playlist from the four resource arrays and save it to
        // DEFAULT_PLAYLIST_FILENAME afterwards. The reply is PLAYLIST_EXPANDED or an ERROR
        // broadcast, and both lead to stopRefreshSpinner in the receiver.
        Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast32546_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Podcast32546/podcast_playlist_2";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = "com.vellerio.saydmutawliyousefmp3.Podcast32546_Episode";
        Playlist newPlaylist = expander.build();
        // Unlike onCreate, this expander is built without loadFromResources; the track resource
        // ids travel in the extras, and the playlist with the folder, sort, shuffle, repeat and
        // owner settings is handed to the manager before the service is started.
        Podcast32546_PlaylistManager.setPlaylist(newPlaylist);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32546_track_files);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32546_track_titles);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32546_track_descriptions);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32546_track_types);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after startService, so the spinner shows until the receiver handles the reply.
        startRefreshSpinner();
    }

    //==================================================================================================
    private void refreshAdapter() {
        // Called from onCreate and from the receiver; nothing happens until the recycler view
        // exists.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap in the new playlist and, when
        // bound, the cache service, so the adapter keeps its identity for the list.
        if (this.recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService);
            this.recyclerView.setAdapter(adapter);

        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed here; onStop and the cache disconnect
                // callback clear it on the adapter.
                if (this.audioCacheService != null) {
                    adapter.setCacheService(this.audioCacheService);
                }
            }
        }

        // The saved scroll position is applied after the playlist is in place.
        restoreListPosition();

        // Auto-play needs both the playlist and a bound service, so refreshAdapter and
        // onServiceConnected each try it and whichever runs with both present does it.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on a different playlist.
                // Example: paused on this same playlist, nothing starts, but autoPlayTrack is
                // still reset to -1.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.playFirstOnLoad = false;

            } else if (this.playFirstOnLoad) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.playFirstOnLoad = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist built or loaded here. The playlist's or
     * service's shuffle mode is consulted only when the starting value is null.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;

            } else if (audioService != null) {
                order = audioService.getShuffleMode();

            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private void restoreListPosition() {
        // Scrolls to the first fully visible index that saveListState stored, or to 0 when none
        // was stored.
        SharedPreferences store = getPreferences(Context.MODE_PRIVATE);

        if (store != null) {
            int savedIndex = store.getInt(STORE_PLAYLIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the list position, and when a playlist exists also its playback state name and
     * current index, in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty list,
        // and is stored as 0.
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }

        SharedPreferences store = this
                .getPreferences(Context.MODE_PRIVATE);

        if (store != null) {
            SharedPreferences.Editor edit = store.edit();
            if (edit != null) {
                edit.putInt(STORE_PLAYLIST_INDEX, firstVisibleIndex);

                if (playlist != null) {
                    edit.putString(STORE_PLAYER_STATE, playlist.state.name());
                    edit.putInt(STORE_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns or
                // before the refresh starts.
                edit.commit();
            }
        }
    }

    //==================================================================================================
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track entry is visible only when the service holds this playlist and
        // the playlist has a current index; supportInvalidateOptionsMenu calls re-run this check
        // after connections and loads.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;

            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                enable = (samePlaylist) && (currentTrackIndex != -1);
            }

            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //==================================================================================================
    @Override
    public void onPause() {
        super.onPause();

        // Position is saved on every pause, so returning from the episode screen or a restart
        // scrolls back to the same row.
        saveListState();

        // Clears the flag set during a configuration change.
        configChanging = false;
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever its playback
     * state; it decides whether prev and next go through the service and whether service
     * broadcasts are handled.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Clears loadTask and pendingTrack at once, on the caller's thread, then posts the dialog work
     * to the main thread, since the fetch listeners that call it may not run there.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        this.loadTask = null;
        this.pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TIME_DIALOG_ID_BUSY);

                    // update track info (used as cache and variables for formatting
                    // of dialog when it's displayed)
                    if (info != null && info != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Episode 1" and stream title "Live" give "Episode
                        // 1", two line separators, then "Live"; an empty stream title leaves just
                        // the item title.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero serverStatus selects the online text; the block then adds
                        // listeners, peak, maximum and bitrate, each on its own line.
                        String format = getString((info.serverStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        StringBuilder builder = new StringBuilder(format);

                        format = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        builder.append(newline).append(format);

                        format = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        builder.append(newline).append(format);

                        format = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        builder.append(newline).append(format);

                        format = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        builder.append(newline).append(format);

                        trackInfoShoutcast = builder.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    trackInfoShowing = true;
                    showDialog(TIME_DIALOG_ID_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    //----------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Applies the mode to the service and the playlist when each exists, and stores its enum
        // name under REPEAT_MODE, whether or not a message is shown.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences store = getSharedPreferences(STORE_SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(STORE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // A null or empty message changes the mode silently, as the menu entries do.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    //----------------------------------------
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // The request is recorded first, because the rationale dialog and the permission callback
        // run later and read it from these fields.
        this.pendingType = requestType;
        this.pendingItem = trackIndex;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is asked to act.
        if (ContextCompat.checkSelfPermission(Podcast32546.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast32546.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale is shown when the system reports the user has already declined
                // once; OK asks again and Cancel or dismissal drops the pending request.
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType itself, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(Podcast32546.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel request to change ringtone
                                        pendingType = -1;
                                        pendingItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancel request to change ringtone
                                pendingType = -1;
                                pendingItem = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast32546.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // permission is already available
            switch (requestType) {
                // With permission already held, the request runs at once; a requestType other than
                // 1, 2 or 3 runs nothing, but the pending fields are still reset.
                case REQUEST_PERM_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERM_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERM_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset to indicate nothing pending
            pendingType = -1;
            pendingItem = -1;
        }
    }

    //----------------------------------------
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load DEFAULT_PLAYLIST_FILENAME if it is no older than maxAgeMillis;
        // the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylistFromResources.
        Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.action.LOAD", null,
                this, Podcast32546_PlaylistManager.class);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //----------------------------------------
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or a
        // touch outside reaches cancelListener instead.
        new AlertDialog.Builder(Podcast32546.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //----------------------------------------
    private boolean isNewHtml(String html) {
        // Null gives false; otherwise true unless the string equals the last failed one. Example:
        // lastBadHtml null and URL "x" gives true.
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    //----------------------------------------
    private void requestWriteSettingsPermission(int requestType,
                                                int trackIndex) {
        // Records the request, explains why, and on OK opens the system write-settings screen for
        // this package; onActivityResult resumes the request with REQUEST_WRITE_SETTINGS.
        this.pendingType = requestType;
        this.pendingItem = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.vellerio.saydmutawliyousefmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel request to change ringtone
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel request to change ringtone
                        pendingType = -1;
                        pendingItem = -1;
                    }
                });
    }

    //----------------------------------------
    private void setTrackTitle(String titleText) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the text.
        statusText = titleText;
        // The view is looked up lazily and cached; onStop and playTrack null the cache so the next
        // call looks it up again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the per-track context menu, with the action in the group id and the track index
        // in the item id for onContextItemSelected to decode. An invalid index or a missing
        // playlist leaves the menu empty.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Playback and cache entries appear only while the cache service is bound; without it the
        // menu holds just track info and, when enabled, share.
        if (this.audioCacheService != null) {
            boolean isTrackSelected = (this.audioService != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                    && this.playlist.isCurrentIndex(trackIndex);

            // Remote tracks that are neither local files nor cached get download and stream
            // choices; every other track gets play, pause, stop, rewind and delete choices.
            if (item != null && item.isRemote()
                    && !item.isLocalFile()
                    && !this.audioCacheService.isCached(item.url)) {

                if (downloadEnabled) {
                    boolean canDownload = false;
                    CacheItem.CacheStatus status = this.audioCacheService.getState(item.url);
                    // Example: a STREAMING track can still be downloaded, but the
                    // download-and-play entry is left out for it, so only plain download is
                    // offered.
                    canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (canDownload) {
                        if (this.audioCacheService.getState(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                if (this.audioCacheService.getState(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Example: a QUEUED track still gets the stream entry, while streaming,
                // downloading, downloaded and playing tracks do not.
                boolean canStream = false;
                CacheItem.CacheStatus status = this.audioCacheService.getState(item.url);
                canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;

                if (canStream) {
                    menu.add(14, trackIndex, 0,
                            R.string.audio_context_menu_stream);
                }

                // isTrackSelected requires the service to hold this playlist with this track
                // current, so the pause entry never acts on another playlist.
                if (isTrackSelected && this.audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered while the track is playing or paused; rewind appears if the
                // service position is past 0, and for other tracks when their saved cache progress
                // is above 0.
                if ((isTrackSelected) && (this.audioService.isPlaying()
                        || this.audioService.isPaused())) {
                    menu.add(17, trackIndex, 0,
                            R.string.audio_context_menu_stop);

                    if (this.audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                } else {
                    int progress = this.audioCacheService.getProgress(item.url);
                    if (progress > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }

            } else {
                // Uses the playlist's stored state, which syncServicePlaylist copies from the
                // service, rather than asking the service directly.
                AudioService.PlaybackState playbackState = this.playlist.state;

                // Play is offered unless this exact track is the one currently playing.
                if (!isTrackSelected || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }

                if (isTrackSelected) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (this.audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = this.audioCacheService.getProgress(item.url);
                    if (progress > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when the cache service reports the file as cached.
                if ((item != null) && this.audioCacheService.isCached(item.url)) {
                    menu.add(19, trackIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is added for every valid track, even when the cache service is not bound.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        if (shareEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    //----------------------------------------
    private static String getAnalyticsEventName() {
        // Always gives "podcast_event".
        return "podcast" + ANALYTICS_EVENT_NAME_SUFFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's toolbar title string.
        return getString(R.string.Podcast32546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means the swatch supplied no colour, so the last known colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then trims it: share is shown as an action when shareVisible and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when refreshNeeded; its reference lets a spinner request
        // made before the menu existed be replayed here.
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            // Dropping the reference makes startRefreshSpinner only record the request.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The go-to entry opens the episode screen for the service's current track; the intent
        // carries only the index, so the playlist is passed through the manager's static setter
        // first.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();

                    if (samePlaylist && (currentTrackIndex != -1)) {
                        Intent episodeIntent = new Intent(this,
                                Podcast32546_Episode.class);
                        // CLEAR_TOP reuses an episode screen already on the back stack instead of
                        // stacking another.
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast32546_PlaylistManager.setPlaylist(this.playlist);
                        startActivity(episodeIntent);

                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Share text prefers the service's now-playing text plus the current item's URL, then
            // the playlist's current item through buildItemTitle, and finally the app label.
            // Example: now-playing "Ep 3" with URL "u" gives the listening_to text for "Ep 3", a
            // space, then "u".
            case R.id.share:
                String shareTitle = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();

                    // A title equal to the no_track string is treated as no title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.url;
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareTitle = buildItemTitle(audioItem);
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            ThemeResolver.getAppLabel(this,
                                    this.accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sendIntent);
                break;

            // Each repeat entry acts only when a playlist exists; otherwise the selection falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_off:
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                return super.onOptionsItemSelected(item);

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshAdapter scrolls back to it afterwards.
                saveListState();

                expandPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                Intent settingsIntent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(settingsIntent);
                break;

            case R.id.stop:
                // Stop is sent through an intent to the service's own class using the action the
                // service names.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //==================================================================================================
    private String buildItemTitle(AudioItem item) {
        // Formats "Title (Album, Artist, Date) URL", leaving out missing parts. Example: title
        // "Ep1", no album, artist "Sam" and a publish date give "Ep1 (Sam, <short date>) <url>".
        // An untitled item yields just its URL, and a null item an empty name; the result is
        // always wrapped in the listening_to string.
        String audioName = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && (itemTitle.length() > 0)) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemPubDate = item.pubDate;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasPubDate = (itemPubDate != null && itemPubDate.length() > 0);

                if ((hasAlbum) || (hasArtist) || (hasPubDate)) {
                    String fullTitle = (itemTitle + " (");

                    if (hasAlbum) {
                        fullTitle += itemAlbum;

                        if (hasArtist) {
                            fullTitle += (", " + itemArtist);
                        }
                        if (hasPubDate) {
                            // The publish date is parsed by DateParser and shown with an
                            // abbreviated month and the date only.
                            Date date = DateParser.parse(itemPubDate);
                            fullTitle += (", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE));
                        }

                    } else {
                        if (hasArtist) {
                            fullTitle += itemArtist;

                            if (hasPubDate) {
                                Date date = DateParser.parse(itemPubDate);
                                fullTitle += (", " + DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH |
                                                DateUtils.FORMAT_SHOW_DATE));
                            }
                        } else if (hasPubDate) {
                            Date date = DateParser.parse(itemPubDate);
                            fullTitle += DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    }

                    itemTitle = fullTitle + ")";
                }

                // A space separates the title part from the URL.
                if (itemTitle.length() > 0) {
                    itemTitle += ' ';
                }

                audioName = itemTitle + item.url;

            } else {
                // Without a title, the name is the URL if it is non-empty, otherwise it stays
                // empty.
                String audioUri = item.url;
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    audioName = item.url;
                }
            }
        }
        return getString(R.string.listening_to, audioName);
    }

    //==================================================================================================
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED manager status triggers a
        // new expansion, SAVED reloads the file if it is at most a day old, and any other status
        // does nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            // The ad banner is reset before the playlist work.
            AdBanner.reset();

            PlaylistManagerStatus runningStatus
                    = Podcast32546_PlaylistManager.getStatus(this);
            if (runningStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylistFromResources();

            } else if (runningStatus == PlaylistManagerStatus.SAVED) {
                // When the manager's last result was a save, the file is reloaded if it is at most
                // one day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //==================================================================================================
    private boolean canWriteSettings() {
        // On API 23 and later, writing system settings needs the user's approval through
        // Settings.System.canWrite; older versions grant it at install, so true is returned.
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);

        } else {
            result = true;
        }

        return result;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE, such as Wi-Fi-only tablets, report false; if no
     * telephony manager is found, the answer defaults to true.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for the ringtone type. It then asks SetRingtoneService to apply the item with its
     * asset folder and type; each failed check shows its own toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        boolean hasStorageAccess = isStorageMounted();

        if (hasStorageAccess) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // Live streams have no fixed file to copy, so they are refused for all three
                    // ringtone types.
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra(
                                "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.assetFolder);
                        intent.putExtra(
                                "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    @Override
    public void onClick(View v) {
        // Handles the player buttons by view id; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;

                Intent intent = new Intent(
                        this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int index = (this.playlist == null) ? 0 : this.playlist.getCurrentIndex();
                intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", index);
                intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, prev and next go through it; otherwise only
            // the playlist's cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode current = getPlayOrder();
            if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = getString(R.string.audio_shuffle_is_on);

            } else {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
            }
        }
    }

    @Override
    public void openEpisode(int trackIndex) {
        // Negative indexes are ignored. The episode screen gets only the index, so the playlist
        // goes through the manager's static setter, and the launch waits on an interstitial ad
        // through ActivityLauncher.
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this,
                Podcast32546_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast32546_PlaylistManager.setPlaylist(this.playlist);

        AdBanner.showInterstitial(this,
                new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist's cursor, then starts the service on the item the adapter holds at that
     * index. Without an adapter, an item or a service, only the cursor changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Player type 2 and cache tracking are set before the intent is sent, so the service
            // records progress for this playlist.
            this.audioService.playerType = 2;
            this.audioService.setCacheTracking(true);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", trackIndex);

            // Saved cache progress becomes the SEEK_TO extra whenever it is 0 or more; a negative
            // value leaves playback at the service's default start.
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(item.url);
                if (progress >= 0) {
                    intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Nulling the cached title view makes setTrackTitle look it up again.
            this.titleView = null;

            // The same PLAY intent is used to bind when the service is not bound yet;
            // audioServiceBinding lets onStop unbind even before the connection arrives.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that populateContextMenu stored; -1 means the item did
        // not come from that menu, so the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a ringtone, notification or alarm sound, each gated by its
                // flag. Write-settings access is checked first and storage permission second, so a
                // missing write-settings approval detours through the settings screen before the
                // permission prompt.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERM_RINGTONE,
                                trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_RINGTONE,
                                trackIndex);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERM_NOTIFICATION,
                                trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERM_ALARM,
                                trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_ALARM,
                                trackIndex);
                    }
                }
                break;

            case 4:
                // The share text uses buildItemTitle, falling back to the app label when the text
                // is empty.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String shareTitle = buildItemTitle(audioItem);

                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to,
                                        ThemeResolver.getAppLabel(this,
                                                this.accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Track info stores the item and opens the busy dialog; onPrepareDialog
                        // starts the fetch for it.
                        this.pendingTrack = audioItem;
                        showDialog(TIME_DIALOG_ID_BUSY);
                    }
                }
                break;
            }

            case 11: {
                // Download and play applies to remote, non-live items. A fresh request code per
                // download keeps each completion PendingIntent separate, so starting playback for
                // one download never reuses another's extras.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            int requestCode = NotificationIds.next();
                            PendingIntent downloadedIntent = Podcast32546.createPlayPendingIntent(
                                    this, playlist, trackIndex, audioItem.title, requestCode);

                            if (downloadedIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(
                                            audioItem.url, false, true, downloadedIntent
                                    );

                                } else {
                                    Intent intent = new Intent(
                                            "com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT",
                                            downloadedIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                // Plain download uses the same remote and non-live checks and asks for no playback
                // afterwards.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAutoplay(
                                        audioItem.url, false
                                );

                            } else {
                                Intent intent = new Intent(
                                        "com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs both a playlist and a bound cache service; otherwise the entry
                // does nothing.
                if (playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Stream and play share one path: playTrack decides from the cache state how the
                // service gets the track.
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, stop and rewind act only when this track is current in the service's
                // playlist, so an entry left over from an older menu cannot touch another track.
                if (this.audioService != null && this.playlist != null) {
                    boolean valid
                            = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && this.playlist.isCurrentIndex(trackIndex);

                    if (valid) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheTracking(true);

                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean valid
                            = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && this.playlist.isCurrentIndex(trackIndex);

                    if (valid) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheTracking(true);
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean valid
                            = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            && this.playlist.isCurrentIndex(trackIndex);

                    if (valid) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheTracking(true);
                        // Rewind seeks the service to 0 and zeroes the saved progress; for a
                        // non-current track only the saved progress is reset, so its next play
                        // starts from the beginning.
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getUrl(trackIndex), 0
                            );
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(
                                this.playlist.getUrl(trackIndex), 0
                        );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Delete goes to the bound cache service, or to AudioCacheService as a
                        // DELETE intent when not bound; the DELETED broadcast then shows a toast.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);

                        } else {
                            Intent intent = new Intent(
                                    "com.vellerio.saydmutawliyousefmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored ringtone request at the
        // storage-permission step if approval was given, and drops it otherwise. Every result is
        // also passed to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingItem != -1) {
                        setRingtoneWithPermission(this.pendingType, this.pendingItem);
                    }

                } else {
                    this.pendingType = -1;
                    this.pendingItem = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // A grant runs the stored request with pendingItem; denial or an empty result array does
        // nothing.
        switch (requestCode) {
            case REQUEST_PERM_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERM_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERM_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including request codes this activity
        // did not issue.
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change; the flag stays set until the
        // next onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is running, so onCreate can tell from its
        // presence that the busy dialog was up.
        if (this.pendingTrack != null) {
            outState.putParcelable(Podcast32546.INSTANCE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(Podcast32546.INSTANCE_LAST_7_HTML,
                lastBadHtml);

        outState.putBoolean(Podcast32546.INSTANCE_SHOWING_TRACK_INFO,
                this.trackInfoShowing);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(
                        Podcast32546.INSTANCE_TRACK_INFO_SCROLL_Y,
                        this.trackInfoScrollY);
            }
        }
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_TITLE,
                this.trackInfoTitle);
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_ALBUM,
                this.trackInfoAlbum);
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_ARTIST,
                this.trackInfoArtist);
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_YEAR,
                this.trackInfoYear);
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_SHOUTCAST,
                this.trackInfoShoutcast);
        outState.putString(Podcast32546.INSTANCE_TRACK_INFO_DESCRIPTION,
                this.trackInfoDescription);

        // Saving the refresh flags lets a recreated activity keep or restart the spinner and keep
        // the refresh entry.
        outState.putBoolean(
                Podcast32546.INSTANCE_START_PROGRESS_WHEN_ACTION_READY,
                this.refreshSpinning);
        outState.putBoolean(Podcast32546.INSTANCE_NEED_REFRESH_ACTION,
                this.refreshNeeded);
        outState.putBoolean(Podcast32546.INSTANCE_PLAYLIST_IS_EXPANDABLE,
                this.playlistExpandable);

        outState.putString(Podcast32546.INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, track_title, time_current and
        // contentAdLayout views looked up by id in this class.
        setContentView(R.layout.audio_main);
    }

    //==================================================================================================
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made in
        // PodcastPreferences applies on return.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; playTrack and the button handlers
        // start it with startService.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, the same file calls the connection callback makes are
        // repeated.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast32546_cache.dat");
        }

        // Each filter lists the actions its receiver matches by string in onReceive; an action
        // added here needs a matching branch there, or it is received and ignored.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two writes to the file never overlap.
        if (playlistExpandable && !Podcast32546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelled with interruption so its loop stops at the next isCancelled check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when only a bind request is in flight, since bindService was already
        // called.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache service before the binding goes away, so it does not hold a
        // stale reference.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // Cache state is saved before the binding is dropped and the field is nulled.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are re-found after the next start; stopping the spinner also clears any replay
        // request.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the pending item before the base class runs keeps a
        // late result from touching a destroyed activity through its listener.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        // audioService is nulled here, not in onStop, so stop-state code can still read it until
        // destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //==================================================================================================
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so this only builds their shells;
        // onPrepareDialog fills them before each showing.
        Dialog result = null;

        switch (id) {
            case TIME_DIALOG_ID_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach it.
                this.trackInfoView = LayoutInflater.from(Podcast32546.this).inflate(
                        R.layout.audio_track_info, null
                );

                result = new AlertDialog.Builder(Podcast32546.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case TIME_DIALOG_ID_BUSY: {
                // The busy dialog is indeterminate; cancelling it aborts the fetch only while a
                // task exists, and then also removes the dialog.
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(Podcast32546.TIME_DIALOG_ID_BUSY);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    //----------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For INFO, each section (artist, album, year, shoutcast, description) has a heading, a
        // divider and a text view that are shown when its value is non-empty and set to GONE
        // otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == TIME_DIALOG_ID_INFO) {

            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView text = null;
                View textHeading = null;
                View textLine = null;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    text.setText((this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {

                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {

                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {

                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {

                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {

                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through post, so it runs after the
                        // view has laid out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == TIME_DIALOG_ID_BUSY) {
            // For BUSY, the fetch is chosen here: live streams use StreamInfoTask, assets use
            // AssetInfoTask, and any other track uses LocalInfoTask.
            final AudioItem item = pendingTrack;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String pendingHtml = item.url;

                    // A live URL that equals the last failed one is not fetched again; the dialog
                    // opens at once with empty metadata.
                    if (isNewHtml(pendingHtml)) {
                        final TrackInfoTask.Listener listener
                                = new TrackInfoTask.Listener() {
                            @Override
                            public void onFetchStreamMetadataComplete(String html,
                                                                      final TrackMetadata info) {
                                // A result is accepted only when it holds metadata and
                                // pendingTrack is still this item. A failure records the reported
                                // string in lastBadHtml and closes the busy dialog through the
                                // main-thread handler.
                                if (info != null && info != TrackMetadata.empty()
                                        && pendingTrack == item) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, info);

                                } else {
                                    lastBadHtml = html;
                                    loadTask = null;
                                    pendingTrack = null;

                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TIME_DIALOG_ID_BUSY);
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.loadTask = task;
                        task.execute(pendingHtml);

                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    // Non-live tracks get the same listener logic as live streams.
                    final TrackInfoTask.Listener listener
                            = new TrackInfoTask.Listener() {
                        @Override
                        public void onFetchStreamMetadataComplete(String html,
                                                                  final TrackMetadata info) {
                            if (info != null && info != TrackMetadata.empty()
                                    && pendingTrack == item) {
                                lastBadHtml = null;
                                showTrackInfo(item, info);

                            } else {
                                lastBadHtml = html;
                                loadTask = null;
                                pendingTrack = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TIME_DIALOG_ID_BUSY);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.loadTask = task;
                        try {
                            String uri = item.url;
                            String prefix = playlist.assetFolder;
                            // Example: folder "Podcast32546/podcast_playlist_2" and URL "ep1.mp3"
                            // open "Podcast32546/podcast_playlist_2/ep1.mp3"; an empty or null
                            // folder opens the URL as is.
                            if ((prefix != null) && !"".equals(prefix)) {
                                uri = prefix + "/" + uri;
                            }

                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.loadTask = null;
                            this.pendingTrack = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TIME_DIALOG_ID_BUSY);
                                    }
                                });
                            }
                        }

                    } else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        this.loadTask = task;
                        task.execute(item.url);
                    }
                }

            } else {
                // A busy dialog prepared with no pending item, as after a recreation with no fetch
                // saved, is simply closed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TIME_DIALOG_ID_BUSY);
                        }
                    });
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the manager's replies by action string; only actions in the filter
            // registered in onStart reach it.
            String action = intent.getAction();

            if ("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the
                // same one as the playlist being replaced, so the service is re-pointed at the
                // fresh copy.
                boolean playlistIsPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each loaded playlist starts with repeat OFF and the getPlayOrder shuffle mode,
                // whatever the repeat preference stored by setRepeatMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist newPlaylist = Podcast32546_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // The service's track and state are carried over before the adapter sees the
                    // playlist, and the loaded result is then written back to the file.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistFile();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable playlist file, so the playlist is expanded from resources instead.
                expandPlaylistFromResources();

            } else if ("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist newPlaylist = Podcast32546_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshSpinner();

            } else if ("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusId = intent.getStringExtra(
                        "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // only ERROR_EXPANDING stops the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //----------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //-------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE and a loaded cache file redraw the whole list; errors show the
            // service's message as a toast.
            String action = intent.getAction();
            if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUrl(fromUri);
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.vellerio.saydmutawliyousefmp3.extra.FROM_URI"
                );
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    // The toast is shown only when the deleted URI belongs to this playlist
                    // (indexOfUrl returns -1 otherwise).
                    int trackIndex = playlist.indexOfUrl(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast32546.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
                if (fileName != null) {
                    // Only the shared cache file or this screen's own cache file trigger a
                    // reconciliation run and a redraw.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast32546_cache.dat")) {
                        startCacheRefresh();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32546.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //-------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while the service plays another playlist, so its events never
            // move this screen's seek bar or title.
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing and updates both the seek
                    // bar and the time label.
                    int position
                            = intent.getIntExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }

            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.vellerio.saydmutawliyousefmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");
                // A service error replaces the track title line with its message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //==================================================================================================
    private void savePlaylistFile() {
        // The playlist goes to the manager through its static setter, then SAVE writes it to
        // DEFAULT_PLAYLIST_FILENAME; the resulting PLAYLIST_SAVED broadcast needs no handling.
        Intent saveIntent = new Intent("com.vellerio.saydmutawliyousefmp3.Podcast32546.PlaylistManager.action.SAVE", null,
                this, Podcast32546_PlaylistManager.class);
        saveIntent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);

        Podcast32546_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a missing card gives false.
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    private void startRefreshSpinner() {
        // With no menu item yet, the request is remembered for onCreateOptionsMenu; with one, the
        // action view is expanded as the spinner and nothing is left to replay.
        this.refreshSpinning = (this.refreshItem == null);
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner if the item exists and always clears the replay flag.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    // carries the service's current track over to a freshly loaded copy of the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only when the service's playlist differs from the current one and is the same playlist
        // as the new copy is a current index looked up. The service's own index is kept when it
        // still points at the service's current item; otherwise the item is found in the new copy
        // by identity, then by URL. Example: service index -1, item found at 5, so the copy's
        // cursor becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left untouched: the method
                        // returns before any hand-over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the menu and adapter show the right
                // play, pause or stop state.
                newPlaylist.state = audioService.getState();
            }

            // When the service had no playlist, the new copy is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheRefresh() {
        // Each call starts a new task; only the latest is kept, so onStop cancels that one.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    private void setTimeText(String time) {
        // The time label is looked up lazily and kept for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //----------------------------------------
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Reconciles the cache records of every playlist item with the files on disk and the
         * service's playback, then returns whether any record changed so onPostExecute can redraw
         * once.
         */
        CacheRefreshTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Read once, because onStop sets the field to null on the main thread.
            final AudioCacheService audioCacheService = Podcast32546.this.audioCacheService;

            if ((Podcast32546.this.playlist != null)
                    && (audioCacheService != null)) {

                // Both connectivity values are read once per run, not per item.
                boolean hasWifi = Connectivity.isAvailable();
                boolean autoDownload = Connectivity.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no item of this playlist matches it.
                    if (samePlaylist) {
                        currentAudioItem = audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.url;
                        boolean isCurrentItem = item.isSameItem(currentAudioItem);

                        if (audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);

                            // validFile needs hasWifi as well as an existing file, so when hasWifi
                            // is false every pinned item is unpinned in this run.
                            if (cacheItem.pinned) {
                                boolean validFile = (hasWifi)
                                        && isCachedFile(cacheItem.fileName);

                                if (!validFile) {
                                    audioCacheService.setPinned(itemUri, false);
                                    dirty = true;
                                }

                            } else {
                                CacheItem.CacheStatus status = cacheItem.status;

                                // An unpinned DOWNLOADED item is pinned when its file checks out,
                                // or reset to NONE otherwise; either way the record changed.
                                if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validFile = (hasWifi)
                                            && isCachedFile(cacheItem.fileName);

                                    if (validFile) {
                                        audioCacheService.setPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setState(
                                                itemUri, CacheItem.CacheStatus.NONE
                                        );
                                    }
                                    dirty = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items start downloading when auto-download is on, but only
                            // for remote, non-live items.
                            if ((autoDownload)
                                    && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isRemote()
                                        && !item.trackType.isLiveStream()) {
                                    audioCacheService.downloadAutoplay(
                                            item.url, false
                                    );
                                }

                            } else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {

                                // A PLAYING or STREAMING mark left on any item other than the
                                // service's current one is downgraded to STOPPED.
                                boolean invalidStatus = (!samePlaylist)
                                        || (!isCurrentItem);
                                if (invalidStatus) {
                                    audioCacheService.setState(
                                            itemUri, CacheItem.CacheStatus.STOPPED
                                    );
                                    dirty = true;
                                }
                            }
                        }

                        // The current item gets the live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other service state leaves its record
                        // unchanged.
                        if ((samePlaylist) && (isCurrentItem)) {
                            CacheItem.CacheStatus status = null;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;

                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }

                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            }

                            if (status != null) {
                                audioCacheService.setState(itemUri, status);

                                dirty = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the pin and file checks run; playback
                    // marks are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.url;

                        if (audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.pinned) {
                                boolean validFile = (hasWifi)
                                        && isCachedFile(cacheItem.fileName);

                                if (!validFile) {
                                    audioCacheService.setPinned(itemUri, false);
                                    dirty = true;
                                }

                            } else {
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validFile = (hasWifi)
                                            && isCachedFile(cacheItem.fileName);

                                    if (validFile) {
                                        audioCacheService.setPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setState(
                                                itemUri, CacheItem.CacheStatus.NONE
                                        );
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * Only existence is checked, at the path the cache service builds; a null or empty name,
         * or no bound service, gives false.
         */
        private boolean isCachedFile(String filePath) {
            boolean result = false;
            final AudioCacheService audioCacheService = Podcast32546.this.audioCacheService;

            if ((audioCacheService != null)
                    && (filePath != null)
                    && (filePath.length() > 0)) {
                String cacheFilePath = audioCacheService.getCacheFilePath(filePath);
                File file = new File(cacheFilePath);

                result = file.exists();
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the run was not cancelled and changed at least one
            // record.
            Boolean dirty = (Boolean) result;
            if ((!isCancelled()) && (dirty)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //=========================================
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Stores the service taken from the binder's reference; the later null check guards
            // the playlist work, since that reference can be empty.
            ServiceBinder service = (ServiceBinder) binder;
            Podcast32546.this.audioService = (AudioService) service.serviceRef
                    .get();
            Podcast32546.this.audioServiceBound = true;

            if (Podcast32546.this.playlist != null
                    && Podcast32546.this.audioService != null) {
                Playlist servicePlaylist = Podcast32546.this.audioService.getPlaylist();
                // An empty service gets this playlist. A service already holding the same playlist
                // keeps its copy, which this screen and the adapter then adopt so both share one
                // object with the service's current track and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast32546.this.audioService.setPlaylist(Podcast32546.this.playlist);
                    Podcast32546.this.audioService.playerType = 2;
                    Podcast32546.this.audioService.setCacheTracking(true);

                } else {
                    if (Podcast32546.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast32546.this.playlist = servicePlaylist;
                        Podcast32546.this.audioService.playerType = 2;
                        Podcast32546.this.audioService.setCacheTracking(true);

                        // restore state to episode adapter
                        EpisodeAdapter adapter
                                = (EpisodeAdapter) Podcast32546.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Reconciliation runs once playback state is known; auto-play then tries
                // autoPlayTrack first, otherwise track 0 when playFirstOnLoad is set.
                startCacheRefresh();

                if (Podcast32546.this.autoPlayTrack >= 0) {
                    playTrack(
                            Podcast32546.this.autoPlayTrack
                    );
                    Podcast32546.this.autoPlayTrack = -1;
                    Podcast32546.this.playFirstOnLoad = false;

                } else if (Podcast32546.this.playFirstOnLoad) {
                    playTrack(0);
                    Podcast32546.this.playFirstOnLoad = false;
                }
            }
            // Re-evaluates the go-to-current-track entry now that a service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last value until onDestroy.
            Podcast32546.this.audioServiceBound = false;
        }
    };

    //-------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder service = (ServiceBinder) binder;
            // Points the service at the shared cache file and passes this screen's own cache file
            // to mergeAndDelete, the same calls onStart makes when already bound.
            Podcast32546.this.audioCacheService
                    = (AudioCacheService) service.serviceRef.get();
            Podcast32546.this.cacheBound = true;
            Podcast32546.this.audioCacheService.setCurrentFile(
                    "audio_cache.dat"
            );
            Podcast32546.this.audioCacheService.mergeAndDelete(
                    "Podcast32546_cache.dat"
            );
            // Cache tracking is turned on only when the service is playing this playlist.
            if (Podcast32546.this.audioService != null
                    && Podcast32546.this.playlist != null
                    && Podcast32546.this.playlist.isSamePlaylist(
                            Podcast32546.this.audioService.getPlaylist()
            )) {
                Podcast32546.this.audioService.setCacheTracking(true);
            }

            EpisodeAdapter adapter
                    = (EpisodeAdapter) Podcast32546.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast32546.this.audioCacheService);
            }

            // Both connections start a reconciliation, so whichever connects second runs it with
            // both services known.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the snapshot, and takes the service away from the adapter;
            // the service field itself stays until onStop.
            Podcast32546.this.cacheBound = false;
            Podcast32546.this.cacheSnapshot = null;

            EpisodeAdapter adapter
                    = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    //-------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Toggles the time label on each tick; starting with timeBlinkOn false, the first tick
        // hides it and the next shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (timeBlinkOn) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    //-------------------------------------
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position; -1 is passed to the seek bar as is, with "0:00" shown
            // instead of a formatted time.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));

                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposts itself every 1000 ms through the seek bar while the service is playing;
                // once playback stops or the seek bar or service is null, the loop ends until
                // something posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
