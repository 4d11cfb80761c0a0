/*
 * Drives one audio playlist screen: tracks in a RecyclerView, transport commands sent to
 * AudioService, and the service's state mirrored from local broadcasts in AudioServiceReceiver.
 * The playlist is either built in onCreate from resource arrays or comes from
 * Audio126242_PlaylistManager, which takes LOAD, EXPAND and SAVE intents, answers through
 * PlaylistManagerReceiver, and exchanges playlist objects through static calls. The service
 * arrives asynchronously in playerConnection, so most methods check it for null. Shuffle and
 * repeat modes live in preferences and are pushed to both playlists. Track info runs through
 * progress dialog 3, a background task and then dialog 2. Sound types pass permission prompts
 * before SetRingtoneService starts.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself to the adapter in each of the first three constructor arguments in refreshList, so
 * row clicks and row context menus land in onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio126242 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it with this activity and the string
	 * material.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last vibrant swatch color from onToolbarSwatchReady; it also becomes the music controls'
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * StatusText. refreshPlaybackUi and the Stopped handling compare it with the no_track string
	 * to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * Set only by playerConnection from the binder and cleared in onDestroy. The bind completes
	 * asynchronously, so every user checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection. When audioCacheService is null, the context-menu cache
	 * actions send intents to AudioCacheService instead of calling it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop; its doInBackground reads this activity's playlist and both
	 * services.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, restored by a posted scrollTo once the description
	 * is set. It is reset to 0 whenever fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Text for dialog 2. These six fields are filled by the metadata listener or
	 * fillStreamTrackInfo and carried through the instance bundle. A null or empty value hides
	 * that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched behind progress dialog 3, cleared when the fetch
	 * ends or is cancelled. When it comes back from the bundle, onCreate treats track info as
	 * active and loads the playlist with a zero age limit.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose query returned no metadata. canQueryStream refuses that
	 * URL, so the next info request for it shows the item at once without querying.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that Audio126242_PlaylistManager must
	 * expand. It decides between loading a saved copy and building the list in place, and whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once service and playlist both exist; consumed by onServiceConnected
	 * or refreshList, whichever finds both present first.
	 */
	private boolean autoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu. It is null before onCreateOptionsMenu runs or when
	 * needsRefresh removed it. showRefreshAction and hideRefreshAction expand and collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for while refreshMenuItem was null.
	 * onCreateOptionsMenu shows it once the item exists. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * saved as NeedRefreshAction.
	 */
	private boolean needsRefresh;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel listeners clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the theme accent color; it is passed with the app label lookup in
	 * share text.
	 */
	int accentColor = -1;
	/**
	 * Sound type request in flight: 1 ringtone, 2 notification, 3 alarm, matching the context-menu
	 * groups and the permission request codes; -1 means none. The track index travels with it in
	 * permissionRequestTrack, because the settings screen and permission prompt answer
	 * asynchronously.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Read from PodcastPreferences in onStart. The intents in this class that set PLAYER_TYPE all
	 * send 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Color filter for play, pause, previous and next and the title and time texts; recomputed by
	 * applyThemeColors.
	 */
	private int primaryIconColor = -536870913;
	/**
	 * Color for the shuffle and repeat icons in their off state. It starts equal to
	 * primaryIconColor and becomes the toolbar theme's subtitle color when that theme exists.
	 */
	private int secondaryIconColor = -536870913;
	/**
	 * True between onServiceConnected and an unbind or disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop unbinds. onStop unbinds when either flag is set, so a
	 * bind still pending is released too.
	 */
	private boolean bindRequested = false;
	/**
	 * The first four flags gate both adding a context entry and acting on it; shareMenuEnabled
	 * decides whether share stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	// true while the current time is hidden by the paused-state blinking
	private boolean timeHidden = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent. The first of
	 * onServiceConnected or refreshList that finds both service and playlist plays it and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binder. On connect it refreshes the controls, then reconciles
	 * playlists. If the service holds a non-empty playlist that isSamePlaylist as ours, the
	 * activity adopts the service's instance so current index and state match playback. If the
	 * service holds none or an empty one, it is handed ours. A different non-empty playlist is
	 * left alone. Pending auto-play runs after that, so the service has a playlist first.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio126242.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio126242.this.serviceBound = true;
			Audio126242.this.refreshPlaybackUi();
			// A paused session for this playlist restarts the blinking current time, as the Paused
			// broadcast would.
			if (Audio126242.this.audioService != null && Audio126242.this.isPlayingThisPlaylist()
					&& Audio126242.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio126242.this.blinker != null)
					Audio126242.this.blinker.start();
			}
			if (Audio126242.this.playlist != null && Audio126242.this.audioService != null) {
				final Playlist servicePlaylist = Audio126242.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio126242.this.playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment our playlist and the service's queue are one
						// object, so index changes made here act on the queue being played.
						Audio126242.this.playlist = servicePlaylist;
						Audio126242.this.audioService.startPosition = 0;
						Audio126242.this.audioService.setCacheTracking(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio126242.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					Audio126242.this.audioService.setPlaylist(Audio126242.this.playlist);
					Audio126242.this.audioService.startPosition = 0;
					Audio126242.this.audioService.setCacheTracking(false);
				}
				// An explicit AutoPlayTrack index wins over autoPlay. Both are cleared, so a
				// reconnect does not play again.
				if (Audio126242.this.autoPlayTrack >= 0) {
					Audio126242.this.playTrack(Audio126242.this.autoPlayTrack);
					Audio126242.this.autoPlayTrack = -1;
					Audio126242.this.autoPlay = false;
				} else if (Audio126242.this.autoPlay) {
					Audio126242.this.playTrack(0);
					Audio126242.this.autoPlay = false;
				}
			}
			// Indicators are redrawn last because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			Audio126242.this.updateShuffleIndicator(Audio126242.this.getShuffleMode());
			Audio126242.this.updateRepeatIndicator(Audio126242.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio126242.this.serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it points the service at the shared cache file,
	 * then passes this activity's own cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio126242.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio126242.this.cacheServiceBound = true;
			Audio126242.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio126242.this.audioCacheService.mergeAndDelete("Audio126242_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio126242.this.cacheServiceBound = false;
			Audio126242.this.cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, so a paused track's
	 * position blinks. stopBlinking halts it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio126242.this.currentTimeView != null) {
				if (Audio126242.this.timeHidden) {
					Audio126242.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio126242.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio126242.this.timeHidden = !Audio126242.this.timeHidden;
			}
		}
	});

	/**
	 * Polls the service for position once per second. It reposts itself only while isPlaying is
	 * true, so after a pause the loop ends until refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio126242.this.audioService != null) {
				if (Audio126242.this.seekBar != null) {
					final int position = Audio126242.this.audioService.getCurrentPosition();
					// -1 means no position is known; the time text then reads 0:00.
					if (position != -1) {
						Audio126242.this.seekBar.setProgress(position);
						Audio126242.this.setCurrentTime(TimeFormat.format(position));
					} else {
						Audio126242.this.seekBar.setProgress(position);
						Audio126242.this.setCurrentTime("0:00");
					}
					if (Audio126242.this.audioService.isPlaying())
						Audio126242.this.seekBar.postDelayed(Audio126242.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries follow modes
	 * changed from the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null &&
				(subMenu = menuItem.getSubMenu()) != null) {
			// SEQUENTIAL checks the off entry; every other mode checks the on entry.
			menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL  ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (menuItem != null)
				menuItem.setChecked(true);
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null &&
				(subMenu = menuItem.getSubMenu()) != null) {
			final Playlist.RepeatMode repeatMode = this.getRepeatMode();
			int menuId = R.id.repeat_mode_off;
			switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
			}
			menuItem = subMenu.findItem(menuId);
			if (menuItem != null)
				menuItem.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is promoted to an always-visible action with its own icon, or removed when disabled.
	 * The refresh item is kept only when needsRefresh is set. If a spinner was requested before
	 * the menu existed, it is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive)
				this.showRefreshAction();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload with the menu already inflated and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Returns true for handled items; anything unhandled goes to the base class. The shuffle cases
	 * leave handled false, so the base class also sees them. The repeat cases count as handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh saves the list position, then asks the manager to rebuild the playlist from
			// resources; the new list arrives as PLAYLIST_EXPANDED.
			case R.id.refresh: {
				handled = true;
				this.saveListScroll();
				this.expandPlaylist();
				getEventAction();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (handled = (this.playlist != null)) this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if (handled = (this.playlist != null)) this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (handled = (this.playlist != null)) this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			// Stop goes to the service as an intent carrying its stop action, not as a direct
			// call.
			case R.id.stop: {
				if (this.audioService != null)
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				handled = true;
				break;
			}
			// Share text is the listening_to string with the now-playing text, plus the item's URL
			// when shareable, while the service has a prepared track. Otherwise it is the local
			// playlist's current item through buildNowPlayingText, and when both give nothing, the
			// app label. Example: now-playing text Intro on a shareable item gives
			// listening_to(Intro), then a space and the URL.
			case R.id.share: {
				String text = "";
				if (this.audioService != null &&
						this.audioService.isPrepared()) {
					final String title = this.audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(this.getString(R.string.no_track)))
						text = this.getString(R.string.listening_to, title);
					final AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (text.length() > 0)
							text += " ";
						text += item.url;
					}
				} else if (this.playlist != null &&
						this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = this.getString(R.string.listening_to, ThemeResolver.getAppLabel(this, this.accentColor));
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Order matters here. Views and listeners are wired first, then saved state is restored, so
	 * setTrackTitle has a view. Then the playlist source is chosen. An idle manager with an
	 * expandable playlist gets a request for the saved copy. An idle manager with a fixed playlist
	 * leaves this method to build it from resource arrays. A busy manager means waiting for its
	 * broadcast, with the spinner shown while it expands.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio126242_activity_title);
		final ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id instead of taking the stub's.
			musicControlsStub.setInflatedId(View.NO_ID);
			// A null inflation result hides the stub, so no empty space remains.
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		// Buttons are looked up only when not cached. Every control shares this activity as its
		// click listener, and onClick routes by view id.
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Row changes never alter the RecyclerView's own size, so they skip a relayout of the view
		// itself.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1)
			this.accentColor = ThemeResolver.getAccentColor(this);
		boolean trackInfoActive = false;
		Intent intent;
		// Restores the track info dialog state and status text. A pending fetch counts as track
		// info active, which later forces a zero-age playlist load.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			// The key LastBad7Html must match the one onSaveInstanceState writes.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
				trackInfoActive = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlay = false;
		// While the manager is busy, no second request is sent. Its result reaches this instance
		// through PlaylistManagerReceiver, registered in onStart.
		if (!Audio126242_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio126242_track_types, R.array.Audio126242_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// Maximum age of the saved copy: one day, normally. It is 0 when a track info
				// dialog was open or being fetched.
				this.loadPlaylist((this.showingTrackInfo || trackInfoActive) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Fixed playlists are built synchronously from the four resource arrays, with
				// files under the asset folder. Modes come from preferences, and ownerClass
				// records this activity's class name.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetFolder = "Audio126242/playlist_0";
				final Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audio126242_track_files, R.array.Audio126242_track_titles, R.array.Audio126242_track_descriptions, R.array.Audio126242_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClass = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is recomputed; after
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio126242_track_types, R.array.Audio126242_track_files);
				this.needsRefresh = this.playlistExpandable;
			}
			if (Audio126242_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();
		// -1 makes applyThemeColors take icon colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch color.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
	 * dialog while the info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo,
	 * so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								Audio126242.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								Audio126242.this.showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
				// creates it again and onPrepareDialog starts a new fetch. With no task set, the
				// cancel only closes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio126242.this.trackInfoTask != null) {
							Audio126242.this.trackInfoTask.cancel(true);
							Audio126242.this.trackInfoTask = null;
							Audio126242.this.pendingTrackInfoItem = null;
							Audio126242.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Called on every showDialog. For dialog 2 it fills each section from the trackInfo fields.
	 * For dialog 3 it starts the fetch whose result replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section has a heading, a divider line and a text, and all three are hidden when
			// the value is null or empty. A missing title shows track_has_no_title instead.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio126242.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == 3) {
			// There are three fetch paths. Live streams query the stream unless its URL is
			// lastBadHtml. Assets read the packaged file through a descriptor. Anything else is
			// read from its URL by LocalInfoTask. Each path ends by removing dialog 3 and showing
			// dialog 2.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A stream already known to give no data skips the query and shows the item
					// with empty metadata at once.
					if (this.canQueryStream(item.url)) {
						final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onFetchStreamMetadataComplete(final String html, final TrackMetadata metadata) {
								Audio126242.this.showStreamTrackInfo(item, metadata);
							}
						});
						this.trackInfoTask = streamTask;
						streamTask.execute(item.url);
						return;
					}
					this.showStreamTrackInfo(item, TrackMetadata.empty());
					return;
				}
				// Shared by the asset and local paths. A null metadata result keeps the item's
				// title and leaves album, artist and year empty. The description always comes from
				// the item.
				final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
					@Override
					public void onFetchStreamMetadataComplete(final String html, final TrackMetadata metadata) {
						Audio126242.this.trackInfoTask = null;
						Audio126242.this.pendingTrackInfoItem = null;
						Audio126242.this.removeDialog(3);
						Audio126242.this.trackInfoTitle = metadata != null ? metadata.title : item.title;
						Audio126242.this.trackInfoAlbum = metadata != null ? metadata.album : "";
						Audio126242.this.trackInfoArtist = metadata != null ? metadata.artist : "";
						Audio126242.this.trackInfoYear = metadata != null ? metadata.year : "";
						Audio126242.this.trackInfoShoutcast = "";
						Audio126242.this.trackInfoDescription = item.description;
						Audio126242.this.trackInfoScrollY = 0;
						Audio126242.this.showingTrackInfo = true;
						Audio126242.this.showDialog(2);
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.trackInfoTask = assetTask;
					try {
						final String url = item.url;
						// The playlist is still null while the playlist manager loads it, as after a
						// recreation.
						final String folder = this.playlist != null ? this.playlist.assetFolder : null;
						// Example: folder Audio126242/playlist_0 and URL a.mp3 give
						// Audio126242/playlist_0/a.mp3; a null or empty folder leaves a.mp3.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(this.getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio126242.this.removeDialog(3);
									Audio126242.this.fillStreamTrackInfo(item, null);
									Audio126242.this.trackInfoScrollY = 0;
									Audio126242.this.showingTrackInfo = true;
									Audio126242.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Non-asset tracks pass their URL to LocalInfoTask.
				final LocalInfoTask localTask = new LocalInfoTask(metadataListener);
				this.trackInfoTask = localTask;
				localTask.execute(item.url);
				return;
			}
			// With no pending item, the progress dialog removes itself once this preparation has
			// returned.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio126242.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Play hands our playlist to the service and sends PLAY with the playlist's current index, or
	 * 0 without a playlist. Previous and next go to the service only while it holds this playlist;
	 * otherwise they move our current index and redraw the list. Shuffle toggles. Repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with a toast.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					serviceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);
					getEventAction();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null)
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.stop) {
				if (this.audioService != null)
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.Trigger.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns audio_event: the lower-cased activity type followed by _event.
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio126242_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio126242.parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no vibrant color; the controls keep their background, but icon colors are still
	 * reapplied with the title text color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantRgb, final int vibrantTitleTextRgb) {
		if (vibrantRgb != -1) {
			this.toolbarColor = vibrantRgb;
			final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		this.applyThemeColors(vibrantTitleTextRgb);
	}

	/**
	 * With -1, the icon color comes from the toolbar theme's title color; if that theme attribute
	 * resolves to 0, primaryIconColor keeps its earlier value. The secondary color starts equal to
	 * the primary and is replaced by the theme's subtitle color when the theme exists. Transport
	 * buttons, title and times take the primary color; shuffle and repeat take the secondary,
	 * which the indicator methods may change per mode.
	 */
	private void applyThemeColors(int iconsColor) {
		if (iconsColor == -1) {
			final int toolbarTheme = ThemeAttrs.resolveAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconsColor = ThemeAttrs.getTitleColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
				this.primaryIconColor = iconsColor;
			}
		} else {
			this.primaryIconColor = iconsColor;
		}
		this.secondaryIconColor = this.primaryIconColor;
		final int toolbarTheme2 = ThemeAttrs.resolveAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0)
			this.secondaryIconColor = ThemeAttrs.getSubtitleColor(ThemeAttrs.wrapTheme(this, toolbarTheme2), this.primaryIconColor);
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryIconColor);
		final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.primaryIconColor);
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.primaryIconColor);
	}

	/**
	 * The item id carries the track position and the group id the action. onCreateTrackContextMenu
	 * here adds groups 6 and 1 to 4. The switch also acts on groups 11 to 19: download with
	 * playback, download, cancel download, play, pause, stop, rewind and delete from cache. Id -1
	 * goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int position = menuItem.getItemId();
		if (position != -1) {
			boolean handled = false;
			switch (menuItem.getGroupId()) {
				case 1: {
					if (this.ringtoneMenuEnabled) {
						// Sound actions need two grants in turn: the system write-settings
						// permission, whose screen returns through onActivityResult, and then
						// storage permission through requestSoundPermission.
						if (this.canWriteSettings())
							this.requestSoundPermission(1, position);
						else
							this.requestWriteSettings(1, position);
					}
					handled = true;
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings())
							this.requestSoundPermission(2, position);
						else
							this.requestWriteSettings(2, position);
					}
					handled = true;
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings())
							this.requestSoundPermission(3, position);
						else
							this.requestWriteSettings(3, position);
					}
					handled = true;
					break;
				}
				// Share here builds the text from the chosen row, not from what is playing.
				case 4: {
					if (this.shareContextMenuEnabled) {
						String text = "";
						Intent shareIntent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(position);
							if (item != null) {
								text = this.buildNowPlayingText(item);
								if (text.length() == 0)
									text = this.getString(R.string.listening_to, ThemeResolver.getAppLabel(this, this.accentColor));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							this.startActivity(shareIntent);
					}
					handled = true;
					break;
				}
				// Track info stores the item and shows the progress dialog; onPrepareDialog starts
				// the fetch.
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							this.pendingTrackInfoItem = item;
							this.showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(position);
						// Only remote tracks that are not live streams are cached.
						if (item != null &&
								item.isRemote() &&
								!item.trackType.isLiveStream()) {
							// playRequestCode is the request code of the play PendingIntent. Each
							// PendingIntent takes its own code from NotificationIds.next(), so an
							// earlier one with an equal intent is not reused with its old extras.
							final int playRequestCode = NotificationIds.next();
							final String title = item.title;
							// The PLAY intent names the track, the playlist id and the manager
							// prefix, with the title when present. It also carries a PendingIntent
							// for the manager's load of the saved playlist file.
							final Intent playIntent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 0);
							if (this.playlist != null)
								playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_ID", this.playlist.playlistId);
							playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio126242_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TITLE", title);
							final Intent playlistLoadIntent = Audio126242_PlaylistManager.createLoadIntent(this, "Audio126242_playlist.json");
							playIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
							final PendingIntent intentOnComplete = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							// The PLAY PendingIntent goes along with the download request. When
							// the cache service is bound it is passed directly. Otherwise it rides
							// as the AUTOPLAY_INTENT extra of a DOWNLOAD intent with AUTOPLAY
							// true.
							if (intentOnComplete != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(item.url, false, true, intentOnComplete);
								} else {
									final Intent startCacheServiceIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									startCacheServiceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", item.url);
									startCacheServiceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", true);
									startCacheServiceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT", intentOnComplete);
									this.startService(startCacheServiceIntent);
								}
								getEventAction();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				}
				// Plain download uses the same remote, non-live rule, with AUTOPLAY false when
				// sent by intent.
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(position);
						if (item != null &&
								item.isRemote() &&
								!item.trackType.isLiveStream())
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadAutoplay(item.url, false);
							} else {
								final Intent startCacheServiceIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								startCacheServiceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", item.url);
								startCacheServiceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false);
								this.startService(startCacheServiceIntent);
							}
					}
					handled = true;
					break;
				}
				// Cancel needs the bound cache service; with none, nothing happens.
				case 13: {
					if (this.playlist != null &&
							this.audioCacheService != null) {
						final AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.url);
						}
					}
					handled = true;
					break;
				}
				case 14:
				case 15: {
					this.playTrack(position);
					getEventAction();
					this.getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				// Pause and stop act only when the row is the current track of the service's copy
				// of this playlist; any other row is ignored.
				case 16: {
					if (this.audioService != null &&
							this.playlist != null) {
						final boolean isPlayingSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (isPlayingSameTrack) {
							this.audioService.startPosition = 0;
							this.audioService.setCacheTracking(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case 17: {
					if (this.audioService != null &&
							this.playlist != null) {
						final boolean isPlayingSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (isPlayingSameTrack) {
							this.audioService.startPosition = 0;
							this.audioService.setCacheTracking(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				// For the playing row, the service seeks to 0. For any row, the cache's saved
				// progress for its URL is set to 0 when the cache service is bound. The list
				// redraws only when something changed.
				case 18: {
					if (this.audioService != null &&
							this.playlist != null) {
						boolean updated = false;
						final boolean isPlayingSameTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if (isPlayingSameTrack) {
							this.audioService.startPosition = 0;
							this.audioService.setCacheTracking(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
							}
							updated = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
							updated = true;
						}
						if (updated) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				// Delete from cache calls the bound service, or else sends a DELETE intent.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(position);
						if (item != null)
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(item.url);
							}
							else {
								final Intent deleteFromCacheIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteFromCacheIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", item.url);
								this.startService(deleteFromCacheIntent);
							}
					}
					handled = true;
					break;
				}
			}
			return handled || super.onContextItemSelected(menuItem);
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onTrackClicked(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventAction();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Entries exist only for a valid index. Each entry's group id matches the
	 * onContextItemSelected switch, and its item id is the position. The ringtone entry also needs
	 * isPhoneAvailable.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null &&
				this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled &&
					this.isPhoneAvailable())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareContextMenuEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Records the request so an asynchronous answer can finish it. Without the storage grant, it
	 * either explains first with a confirm dialog or asks the system directly with requestCode,
	 * which onRequestPermissionsResult maps back to a sound type. When already granted, the
	 * service starts at once.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Only the positive button goes on to the system prompt.
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio126242.this.permissionRequestCode = -1;
								Audio126242.this.permissionRequestTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored request code is reused as the permission request
								// code.
								ActivityCompat.requestPermissions(Audio126242.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio126242.this.permissionRequestCode);
								break;
							}
							default: {
								Audio126242.this.permissionRequestCode = -1;
								Audio126242.this.permissionRequestTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						Audio126242.this.permissionRequestCode = -1;
						Audio126242.this.permissionRequestTrack = -1;
					}
				});
			} else {
				// Without a rationale to show, the system prompt opens directly.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the
			// values getSoundTypeName accepts.
			switch (requestCode) {
				case 1: {
					this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The record is cleared here because no prompt follows.
			this.permissionRequestCode = -1;
			this.permissionRequestTrack = -1;
		}
	}

	/**
	 * Maps codes 1 to 3 back to sound types and starts the service for the stored track only when
	 * the first result is granted. An empty result array counts as denied. The pending record is
	 * cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionRequestTrack = -1;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the code requestWriteSettings uses for the system settings screen. The result code
		// is ignored; canWriteSettings decides. Example: with code 2 and track 5 pending and the
		// grant given, storage permission for a notification sound on track 5 is requested next.
		if (requestCode == 50)
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionRequestTrack != -1)
					this.requestSoundPermission(this.permissionRequestCode, this.permissionRequestTrack);
			} else {
				this.permissionRequestCode = -1;
				this.permissionRequestTrack = -1;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds AudioService with a START action and BIND_AUTO_CREATE; onServiceConnected finishes the
	 * setup. The three local receivers are registered once each and unregistered in onStop, so
	 * broadcasts only update the activity between onStart and onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first is pending.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent startIntent = new Intent("com.vellerio.saydmutawliyousefmp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
		// When no service is known yet, this shows the stopped state; onServiceConnected refreshes
		// again.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable playlist follows the manager's last status:
		// EXPANDED expands again, and SAVED reloads the saved copy if it is under one day old.
		if (this.playlistExpandable) {
			AdBanner.reset();
			final PlaylistManagerStatus status = Audio126242_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and current track are stored on every pause, so restoreListScroll can
		// return to them.
		this.saveListScroll();
		this.retainingInstance = false;
	}

	/**
	 * Keys must match the reads in onCreate. The dialog's scroll offset is read from the live view
	 * only while dialog 2 is shown; otherwise none is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task and unbinds. It unregisters the receivers and forgets
	 * cached title and seek bar views, so refreshPlaybackUi looks them up again. Last, it hides
	 * the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable &&
				!Audio126242_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets our current index, then reads the item from the adapter. Playback starts only when that
	 * item exists and the service is known. The same PLAY intent is used to bind when no binding
	 * is active; otherwise the controls refresh now. titleView is cleared so refreshPlaybackUi
	 * rewrites the title.
	 */
	private void playTrack(final int selectedTrackIndex) {
		AudioItem selectedItem = null;
		if (this.playlist != null)
			this.playlist.setCurrentIndex(selectedTrackIndex);
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (playlistAdapter != null)
			selectedItem = playlistAdapter.getItem(selectedTrackIndex);
		if (selectedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setCacheTracking(false);
			final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TRACK_INDEX", selectedTrackIndex);
			this.startService(serviceIntent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * Preference value first, then the playlist's, then the service's, then OFF.
	 * readSavedRepeatMode returns null only when the preferences object is null, and OFF when
	 * nothing was stored.
	 */
	Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		final SharedPreferences settings = this.getModePreferences();
		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant.
		return (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL; the stored key is PLAYLIST_MODE.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		final SharedPreferences settings = this.getModePreferences();
		return (settings != null) ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The intent carries only the file name; the playlist object itself is handed over through
	 * setPendingPlaylist before the service starts.
	 */
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.SAVE", null, this, Audio126242_PlaylistManager.class);
		playlistIntent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME", "Audio126242_playlist.json");
		Audio126242_PlaylistManager.setPendingPlaylist(this.playlist);
		this.startService(playlistIntent);
	}

	/**
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE, the keys the mode getters and
	 * setters use.
	 */
	private SharedPreferences getModePreferences() {
		return this.getSharedPreferences("com.vellerio.saydmutawliyousefmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Collapses the spinner and clears any pending request to show it.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.progressActive = false;
	}

	/**
	 * maxAgeMillis bounds how old a saved copy may be. This activity passes 0 or one day.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED falls back to
		// expandPlaylist. Example: the one-day limit is 86,400,000 ms.
		final Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.LOAD", null, this, Audio126242_PlaylistManager.class);
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME", "Audio126242_playlist.json");
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void restoreListScroll() {
		// Reads the activity's own preferences; with nothing saved it scrolls to row 0.
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state name and current index, with a
	 * synchronous commit.
	 */
	private void saveListScroll() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible, the top row is stored instead.
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist as ours, whether it is playing,
	 * paused or stopped. Most UI updates and every service broadcast are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Rebuilds the control bar from the service. For this playlist the seek bar is enabled; when
	 * prepared, its maximum is the duration, position and time texts are set, and the one-second
	 * poll starts if playing. Otherwise every control resets to 0:00, no_track and stopped, and
	 * the list redraws.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// An existing title is kept only when the view is cached and statusText is
					// neither null nor no_track.
					if (this.titleView == null || this.statusText == null ||
							this.statusText.equals(this.getString(R.string.no_track)))
						this.setTrackTitle(this.audioService.getNowPlayingText());
					final int currentPosition = this.audioService.getCurrentPosition();
					String currentTimeText;
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormat.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					this.setCurrentTime(currentTimeText);
					int totalMillis = this.audioService.getDuration();
					// -1 from getDuration shows 0:00.
					final String totalTimeText = (totalMillis != -1) ? TimeFormat.format(totalMillis) : "0:00";
					this.setTotalTime(totalTimeText);
					if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressRunnable, 1000L);
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. User drags seek only while
				// the service holds this playlist, but always update the time text.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser &&
								audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	}

	/**
	 * Exactly one of play and pause is visible: pause while playing this playlist, play otherwise.
	 * The caller's playing flag is ignored when the service holds another playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && this.isPlayingThisPlaylist());
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks, in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
	 * radio for a ringtone. Each failure shows its own long toast.
	 */
	private void startSetRingtoneService(final int selectedTrackIndex, final int soundType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(selectedTrackIndex))
					selectedItem = this.playlist.getItem(selectedTrackIndex);
				if (selectedItem != null) {
					if (!selectedItem.trackType.isLiveStream()) {
						// Only the ringtone type is blocked on a device with no phone radio;
						// notification and alarm sounds pass this check.
						if (this.isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {
							final Intent service = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the asset folder for packaged files, and
							// the sound type.
							service.putExtra("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
							service.putExtra("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
							service.putExtra("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(service);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(final String timeText) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(timeText);
	}

	private void setTotalTime(final String timeText) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(timeText);
	}

	/**
	 * statusText is updated even without a view, so the text survives into the saved state.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.titleView == null)
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		if (this.titleView != null) this.titleView.setText(title);
	}

	/**
	 * Builds title (artist, album, year) with empty parts left out, adds the URL for shareable
	 * items, and wraps the result in listening_to. Example: title Intro, artist A, empty album and
	 * year 1 give Intro (A, 1), then a space and the URL if shareable. Without a title the URL
	 * alone is used; a null item gives an empty argument.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String suffix = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				String details = "";
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.pubDate;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) details += ", " + album;
						if (haveYear) details += ", " + year;
					} else if (haveAlbum) {
						details += album;
						if (haveYear) details += ", " + year;
					} else if (haveYear) {
						details += year;
					}
					details += ")";
				} else {
					details = title;
				}
				final String url = item.url;
				if (item.isShareable()) {
					if (details.length() > 0) details += " ";
					details += url;
				}
				suffix = details;
			} else {
				final String url = item.url;
				if (url != null && url.length() > 0) {
					suffix = item.url;
				}
			}
		}
		return this.getString(R.string.listening_to, suffix);
	}

	/**
	 * Fills the dialog fields for a stream. Real metadata is told apart by reference comparison
	 * with TrackMetadata.empty(). Artist, album and year are always blanked, and the description
	 * comes from the item.
	 */
	private void fillStreamTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		String serverInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is appended below the item title after two line separators;
			// otherwise the item title stands alone.
			this.trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			// Five lines: status, current and unique listeners, peak, maximum and bitrate. A
			// serverStatus of 0 reads offline, and any other value reads online.
			serverInfo = new StringBuilder()
					.append(this.getString(metadata.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			serverInfo = "";
		}
		this.trackInfoShoutcast = serverInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once. Then, through the handler, it replaces dialog 3 with dialog
	 * 2 and sets lastBadHtml from the result.
	 */
	private void showStreamTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio126242.this.removeDialog(3);
					Audio126242.this.fillStreamTrackInfo(item, metadata);
					Audio126242.this.trackInfoScrollY = 0;
					Audio126242.this.showingTrackInfo = true;
					Audio126242.this.showDialog(2);
					// A stream that gave no data becomes lastBadHtml, so it is not queried again.
					Audio126242.this.lastBadHtml = metadata != null && metadata != TrackMetadata.empty() ? null : item.url;
				}
			});
		}
	}

	/**
	 * A null URL is never queried, and neither is a URL equal to lastBadHtml.
	 */
	private boolean canQueryStream(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. Callers assign newPlaylist
	 * to this.playlist first, so isEqualTo compares the service's copy with the new one. A
	 * different playlist in the service means return without changes. With equal copies, only the
	 * playback state is copied. With no playlist in the service, newPlaylist is set directly.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: service index 4, but its item there differs from the current item,
					// and that item has URL u at position 6 in newPlaylist. The identity search
					// fails, the URL search finds 6, and newPlaylist's index becomes 6. An invalid
					// result leaves it unchanged.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * SHUFFLE keeps the existing drawable in the primary color; SEQUENTIAL shows the shuffle icon
	 * in the secondary color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton image = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (image == null) {
			return;
		}
		int iconColor;
		switch (mode) {
			case SEQUENTIAL: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = this.secondaryIconColor;
				break;
			}
			case SHUFFLE: {
				iconColor = this.primaryIconColor;
				break;
			}
			default: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end in the primary
	 * color, OFF in the secondary.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView image = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (image == null) {
			return;
		}
		int iconColor;
		switch (repeatMode) {
			case OFF: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = this.secondaryIconColor;
				break;
			}
			case ONE_TRACK: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = this.primaryIconColor;
				break;
			}
			case ALL_TRACKS: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				iconColor = this.primaryIconColor;
				break;
			}
			default: {
				image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to our playlist and the service's queue, persists it and shows the message.
	 * When shuffling, the queue copies our order if it is empty or the same size, so both follow
	 * one order; otherwise it shuffles on its own. Example: our order has 10 entries and the queue
	 * 10 items, so it copies; with 12 items it reshuffles.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceQueue = null;
		if (this.audioService != null) {
			serviceQueue = this.audioService.getPlaylist();
		}
		if (serviceQueue != null) {
			serviceQueue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist playlist = this.playlist;
				boolean havePreviousOrder = false;
				if (playlist != null &&
						playlist.shuffleOrder != null &&
						(serviceQueue.items == null || serviceQueue.items.size() == 0 ||
								playlist.shuffleOrder.size() == serviceQueue.items.size())) {
					serviceQueue.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					havePreviousOrder = true;
				}
				if (!havePreviousOrder) {
					serviceQueue.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		final SharedPreferences settings = this.getModePreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Sets the mode on the service through its setter and on our playlist directly, then redraws,
	 * persists and shows the message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		final SharedPreferences settings = this.getModePreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons call the same listener, which switches on the button constant it receives.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 (M), writing settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Records the pending request. On confirm, it opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult continues from there. The negative
	 * button, any other button and cancel clear the record.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio126242.this.permissionRequestCode = -1;
						Audio126242.this.permissionRequestTrack = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.vellerio.saydmutawliyousefmp3"));
						Audio126242.this.startActivityForResult(writeSettingsIntent, 50);
						break;
					}
					default: {
						Audio126242.this.permissionRequestCode = -1;
						Audio126242.this.permissionRequestTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Audio126242.this.permissionRequestCode = -1;
				Audio126242.this.permissionRequestTrack = -1;
			}
		});
	}

	private boolean isPhoneAvailable() {
		final TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the device counts as having a phone.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sound types are set only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action now if it exists; otherwise sets progressActive so
	 * onCreateOptionsMenu expands it later. Example: called from onCreate before the menu exists,
	 * it leaves progressActive true.
	 */
	private void showRefreshAction() {
		boolean pendingShow = false;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			pendingShow = true;
		}
		this.progressActive = pendingShow;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Acts only when the time view is known, because the view must be made visible again.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays, passed by id. A base
	 * playlist with asset folder, modes and owner class goes through setPendingPlaylist first.
	 * SAVE_AFTER_EXPANDING is set with the playlist file name. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, with the spinner shown meanwhile.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio126242_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetFolder = "Audio126242/playlist_0";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Audio126242_PlaylistManager.setPendingPlaylist(expander.build());
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio126242_track_files);
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio126242_track_titles);
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio126242_track_descriptions);
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio126242_track_types);
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.FILENAME", "Audio126242_playlist.json");
		intent.putExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * row. Pending auto-play runs once both playlist and service exist. autoPlayTrack is cleared
	 * even when nothing plays; with no auto-play request, the method returns early.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			boolean playing = false;
			if (this.autoPlayTrack >= 0) {
				playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused while the service
				// holds another playlist. Example: paused on this same playlist leaves playback
				// alone.
				if (this.audioService.isStopped() ||
						this.audioService.isPaused()  &&  !playing) this.playTrack(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			} else if (this.autoPlay) {
				playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						this.audioService.isPaused()  &&  !playing) this.playTrack(0);
			} else {
				return;
			}
			this.autoPlay = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
	 * keep the stored shuffle and repeat modes, sync the service and redraw. LOADED also saves it
	 * again and refreshes the controls. NOT_LOADED falls back to rebuilding from resources. ERROR
	 * hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, against the old one. It is false when
				// the service is null or holds a different playlist, and true when it holds none
				// or the same one.
				boolean updateService = true;
				if (Audio126242.this.audioService == null
						|| Audio126242.this.audioService.getPlaylist() != null
						&& !Audio126242.this.audioService.getPlaylist().isSamePlaylist(Audio126242.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio126242.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio126242.this.getShuffleMode();
				final Playlist updated = Audio126242_PlaylistManager.getLoadedPlaylist();
				if (updated != null) {
					Audio126242.this.playlist = updated;
					// Modes from preferences override whatever the loaded playlist carried.
					Audio126242.this.playlist.repeatMode = repeatMode;
					Audio126242.this.playlist.shuffleMode = shuffleMode;
					Audio126242.this.syncServicePlaylist(Audio126242.this.playlist);
					Audio126242.this.refreshList();
					Audio126242.this.updateShuffleIndicator(Audio126242.this.getShuffleMode());
					Audio126242.this.updateRepeatIndicator(Audio126242.this.getRepeatMode());
					Audio126242.this.savePlaylist();
					// updateService is true only with a non-null service, so this call has a
					// service.
					if (updateService) {
						Audio126242.this.audioService.setPlaylist(Audio126242.this.playlist);
						Audio126242.this.audioService.startPosition = 0;
					}
					Audio126242.this.refreshPlaybackUi();
					if (Audio126242.this.audioService != null &&
							Audio126242.this.isPlayingThisPlaylist() &&
							Audio126242.this.audioService.getState() == AudioService.PlaybackState.Paused &&
							Audio126242.this.blinker != null) {
						Audio126242.this.blinker.start();
					}
				}
			} else if ("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio126242.this.expandPlaylist();
			} else if ("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as in the LOADED branch, decided against the playlist being replaced.
				boolean updateService = true;
				if (Audio126242.this.audioService == null
						|| Audio126242.this.audioService.getPlaylist() != null
						&& !Audio126242.this.audioService.getPlaylist().isSamePlaylist(Audio126242.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio126242.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio126242.this.getShuffleMode();
				final Playlist playlist = Audio126242_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio126242.this.playlist = playlist;
					Audio126242.this.playlist.repeatMode = repeatMode;
					Audio126242.this.playlist.shuffleMode = shuffleMode;
					Audio126242.this.syncServicePlaylist(Audio126242.this.playlist);
					Audio126242.this.refreshList();
					Audio126242.this.updateShuffleIndicator(Audio126242.this.getShuffleMode());
					Audio126242.this.updateRepeatIndicator(Audio126242.this.getRepeatMode());
					if (updateService) {
						Audio126242.this.audioService.setPlaylist(Audio126242.this.playlist);
						Audio126242.this.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				Audio126242.this.hideRefreshAction();
			} else if ("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.vellerio.saydmutawliyousefmp3.Audio126242.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistManagerStatus constant.
					final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio126242.this.hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.vellerio.saydmutawliyousefmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Drops every broadcast while the service holds another playlist. State changes update the
	 * controls and redraw the list, and position changes move the seek bar. Text changes set the
	 * title: empty text reads as no_track, and a stopped service blanks a real title. Errors show
	 * their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio126242.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.vellerio.saydmutawliyousefmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.STATE");
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets position and buttons and blanks the title unless it already
					// reads no_track.
					case Stopped: {
						if (Audio126242.this.seekBar == null)
							Audio126242.this.seekBar = (SeekBar) Audio126242.this.findViewById(R.id.seekbar);
						if (Audio126242.this.seekBar != null)
							Audio126242.this.seekBar.setProgress(0);
						Audio126242.this.setCurrentTime("0:00");
						Audio126242.this.updatePlayPauseButtons(false);
						Audio126242.this.stopBlinking();
						if (Audio126242.this.statusText != null &&
								!Audio126242.this.statusText.equals(Audio126242.this.getString(R.string.no_track)))
							Audio126242.this.setTrackTitle("");
						break;
					}
					// Playing reruns refreshPlaybackUi, which also restarts the one-second poll.
					case Playing: {
						Audio126242.this.refreshPlaybackUi();
						Audio126242.this.updatePlayPauseButtons(true);
						Audio126242.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio126242.this.updatePlayPauseButtons(false);
						if (Audio126242.this.blinker != null)
							Audio126242.this.blinker.start();
						break;
					}
					// Preparing shows the new title and the pause button before playback begins,
					// with the position reset.
					case Preparing: {
						if (Audio126242.this.audioService != null)
							Audio126242.this.setTrackTitle(Audio126242.this.audioService.getNowPlayingText());
						Audio126242.this.updatePlayPauseButtons(true);
						Audio126242.this.stopBlinking();
						if (Audio126242.this.seekBar != null)
							Audio126242.this.seekBar.setProgress(0);
						Audio126242.this.setCurrentTime("0:00");
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = Audio126242.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.vellerio.saydmutawliyousefmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio126242.this.seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent.
					final int position = intent.getIntExtra("com.vellerio.saydmutawliyousefmp3.extra.SEEK_POSITION", 0);
					Audio126242.this.seekBar.setProgress(position);
					Audio126242.this.setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.vellerio.saydmutawliyousefmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.NOW_PLAYING_TEXT");
				if (newText == null ||
						newText.length() == 0) {
					newText = Audio126242.this.getString(R.string.no_track);
				} else if (Audio126242.this.audioService != null &&
						Audio126242.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Audio126242.this.statusText != null &&
						!Audio126242.this.statusText.equals(Audio126242.this.getString(R.string.no_track))) {
					newText = "";
				}
				Audio126242.this.setTrackTitle(newText);
			} else if (!"com.vellerio.saydmutawliyousefmp3.broadcast.TRACK_CHANGED".equals(action) &&
					"com.vellerio.saydmutawliyousefmp3.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");
				if (error != null) Audio126242.this.setTrackTitle(error);
			}
		}
	}

	/**
	 * Reconciles each playlist row with the cache service off the main thread. Pinned entries
	 * without their file are unpinned. DOWNLOADED entries are pinned when the file exists, else
	 * reset to NONE. QUEUED remote non-live entries download when auto-download is on. PLAYING or
	 * STREAMING entries other than the service's current track become STOPPED. Returns whether
	 * anything changed; owner must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio126242 owner;

		@Override
		protected void onPostExecute(final Object result) {
			// The result is the Boolean from doInBackground. Cancelled runs and an unchanged cache
			// skip the redraw.
			final Boolean updated = (Boolean)result;
			if (!this.isCancelled() &&
					updated &&
					this.owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(final Object[] array) {
			boolean updated = false;
			if (this.owner.playlist != null &&
					this.owner.audioCacheService != null) {
				// File existence is checked only when Connectivity.isAvailable() is true;
				// otherwise fileExists stays false for every entry.
				final boolean checkFiles = Connectivity.isAvailable();
				final boolean autoDownload = Connectivity.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean isAudioSameAsAudioService = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, and isAudioSameAsAudioService already excludes those rows below.
					final AudioItem audioServiceTrack = isAudioSameAsAudioService ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = this.owner.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
						final AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							final boolean isAudioSameAsAudioServiceTrack = audioItem.isSameItem(audioServiceTrack);
							if (this.owner.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (checkFiles &&
											this.owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(this.owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									}
									if (!fileExists) {
										this.owner.audioCacheService.setPinned(url, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (checkFiles &&
											this.owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(this.owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									}
									if (fileExists) {
										this.owner.audioCacheService.setPinned(url, true);
									} else {
										this.owner.audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownload &&
										status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote()) {
										if (!audioItem.trackType.isLiveStream())
											this.owner.audioCacheService.downloadAutoplay(audioItem.url, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING)  &&
										(!isAudioSameAsAudioService || !isAudioSameAsAudioServiceTrack)) {
									this.owner.audioCacheService.setState(url, CacheItem.CacheStatus.STOPPED);
									updated = true;
								}
							}
							// The service's current track in this playlist gets STREAMING or
							// PLAYING while playing and PAUSED while paused; a stopped service
							// leaves its entry as is.
							if (isAudioSameAsAudioService &&
									isAudioSameAsAudioServiceTrack) {
								if (this.owner.audioService.isPlaying()) {
									this.owner.audioCacheService.setState(url, this.owner.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									updated = true;
								} else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setState(url, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the pin and downloaded-file checks run.
					final int playlistSize = this.owner.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
						final AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							if (this.owner.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (checkFiles &&
											this.owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(this.owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									}
									if (!fileExists) {
										this.owner.audioCacheService.setPinned(url, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;
									if (checkFiles &&
											this.owner.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(this.owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									}
									if (fileExists) {
										this.owner.audioCacheService.setPinned(url, true);
									} else {
										this.owner.audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}
	}
}
