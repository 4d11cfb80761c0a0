/*
 * Runs playlist load, expand and save requests as an IntentService, one at a time on its worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Every step goes
 * through setStatus, which keeps the current PlaylistManagerStatus both in a volatile field and in
 * a private SharedPreferences file, so the static readStatus helpers can check progress from any
 * ContextWrapper. A loaded or expanded playlist is stored in the static currentPlaylist, which
 * ACTION_EXPAND and ACTION_SAVE then work on, so a load or a setPendingPlaylist call must come
 * first. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service.
 */
package com.vellerio.saydmutawliyousefmp3;

import static android.content.Intent.CATEGORY_DEFAULT;
import static com.vellerio.saydmutawliyousefmp3.PlaylistManagerStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio126242_PlaylistManager extends IntentService {

    /**
     * Mirror of the last status written by setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread, and broadcastError and
     * broadcastPlaylistNotLoaded copy its name into their extras.
     */
    private volatile PlaylistManagerStatus status = UNKNOWN;
    /**
     * Set by onStartCommand when an ACTION_CANCEL arrives; the worker thread checks it between the
     * steps of a load or expand.
     */
    private volatile boolean cancelled;

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to receivers; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; unlike the action strings they lack the Audio126242 segment, so they do
     * not start with getPackagePrefix().
     */
    static final String EXTRA_FILENAME = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which setStatus stores, and readStatus reads, the status enum name in the
     * preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * The loader or expander in use right now, kept in fields so that onStartCommand and
     * onDestroy, running on the main thread, can cancel them; savePlaylist also puts its saving
     * loader in the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Playlist shared by all instances: set by a successful load or expansion and by
     * setPendingPlaylist, and read by ACTION_EXPAND, ACTION_SAVE and getLoadedPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio126242_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio126242_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service, ready for startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio126242_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common start of the ACTION_ and BROADCAST_ strings above.
     */
    public static String getPackagePrefix() {
        return "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.";
    }

    /**
     * Reads the status last committed by setStatus, or UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException for a name that is not a PlaylistManagerStatus constant, so
     * only enum names may be written under STATUS.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistManagerStatus resultStatus = UNKNOWN;

        // Must name the same preferences file as saveStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {

            String storedStatus = prefs.getString(STATUS, UNKNOWN.name());
            resultStatus = PlaylistManagerStatus.valueOf(storedStatus);
        }

        return resultStatus;
    }

    /**
     * These helpers read the stored status, not the live field, so they work without a reference
     * to the running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader still running is marked cancelled unless a save is under way, because
        // savePlaylist puts its saving loader in the same field and that loader is not cancelled
        // here.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread; a null intent
        // does nothing.
        if (intent != null) {

            Playlist loadedPlaylist;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            long maxAgeMillis;
            String filename;

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Status goes to LOADING first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent passes 0, which
                // turns the age check off.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Validate parameter
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when the loader ends cancelled or failed without an exception.
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled loader or expander ends the load as cancelled too. This status
                    // overwrites whatever loadPlaylist set, and it must be set before
                    // broadcastError, which copies the current status into the broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Broadcast result
                    if (loadedPlaylist != null) {

                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                    else {
                        // Covers stale, missing and unreadable files; the status extra tells them
                        // apart, for example STALE for a file older than maxAgeMillis.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                // Read the shared static into a local once, so a concurrent setPendingPlaylist
                // cannot swap it mid-expansion.
                Playlist playlist = currentPlaylist;
                // With no playlist loaded or set pending there is nothing to expand, so the error
                // carries neither a filename nor an id.
                if (playlist != null) {

                    // Kept before expansion so error broadcasts report the id the request started
                    // with.
                    String originalPlaylistId = playlist.playlistId;
                    // A missing resource id extra defaults to 0; Resources.getStringArray throws
                    // NotFoundException for an id it cannot find, and nothing here catches it, so
                    // callers must pass all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save flag and a non-empty filename; a missing filename
                    // (null) passes this test, since "".equals(null) is false, but savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    loadedPlaylist = null;
                    // A cancel that arrived before expansion began stops here without building an
                    // expander.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else {

                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field before expand runs, so a
                            // cancel from onStartCommand can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Initial configuration for expansion
                            expander.tracks = playlist.items;
                            expander.artist = playlist.artist;
                            expander.description = playlist.description;
                            expander.colour = playlist.colour;


                            // Call expander with configuration
                            loadedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // If expansion was cancelled, report it
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (loadedPlaylist != null) {

                        // EXPANDED is set and AudioService told before the broadcast, so receivers
                        // see the final status; a following save then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Broadcast result
                        broadcastPlaylistExpanded(loadedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    }
                    else {
                        // A null result here, for example when getResources returned null, is
                        // reported as ERROR_EXPANDING with the starting id.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set even when savePlaylist will reject the input, in which case it is soon
                // replaced by ERROR_SAVING.
                setStatus(SAVING);

                // Saves whatever currentPlaylist holds at this moment; a null playlist ends as
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file with a new PlaylistLoader, checks its age and, when fresh, reads and returns
     * the playlist; every other outcome returns null. Worked case: maxAgeMillis is
     * DateUtils.DAY_IN_MILLIS (86,400,000) and loader.timestamp is two days before now, so
     * playlistAge is 172,800,000, above the limit, and the result is STALE with null. A timestamp
     * after now gives a negative age and is also stale; a maxAgeMillis of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        // Stored in the field so a cancel can mark it while load is running.
        loader = new Playlist.PlaylistLoader();
        try {
            // Time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {

                long playlistAge = now - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(STALE);
                    loadedPlaylist = null;
                } else {
                    loadedPlaylist = loader.read(this);
                    setStatus(FRESH);

                    // AudioService is told only about a fresh playlist, before the caller
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its parent IOException so a missing file
            // gets its own NOT_FOUND status.
            setStatus(NOT_FOUND);
            loadedPlaylist = null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
            loadedPlaylist = null;
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED
     * on success; a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast that carries the filename when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Validate input params
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(SAVING);
            // The saver replaces loader, which is why onDestroy checks for SAVING before
            // cancelling loader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Invalid input or save failed - broadcast error
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel intents are handled here, before they are queued
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Signal to current process that we have cancelled
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Now ask service to stop
                stopSelf();
            }
        }

        // Every intent, cancel included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets a caller supply the playlist that the next ACTION_EXPAND or ACTION_SAVE works on,
     * without loading it from a file.
     */
    static void setPendingPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistManagerStatus value) {

        SharedPreferences prefs = getSharedPreferences(
                "com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, value.name());
                // commit writes to disk before returning, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the volatile field and the stored value in
     * step; broadcastError reads the field, so the status must be set before it is called.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);

        // Store the playlist in the manager and notify in the extras
        currentPlaylist = loadedPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);

        // currentPlaylist is assigned before sending, so a receiver calling getLoadedPlaylist
        // gets this playlist.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);

        // Store the playlist in the manager and notify in the extra
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a failure or cancellation; the status extra is the field's current name, so callers
     * set the status first.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);

        // Receivers read this to learn why no playlist came back.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared playlist, which is null before any load or setPendingPlaylist call, or
     * otherwise the most recently stored one.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }
}
