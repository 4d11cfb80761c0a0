package com.vellerio.saydmutawliyousefmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.vellerio.saydmutawliyousefmp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache: starts file downloads, loads and saves cache maps, and broadcasts status changes.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Static, so cache maps outlive a single service instance. Keys are file names. The saver and
	 * the loader get only a file name in their intents, so a map is registered here before they
	 * are started.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;

	/** Callback for external components to be notified of cache status changes. */
	private AudioCacheManager.StatusListener externalListener;
	/** Counter for currently active downloads. */
	private int activeDownloads;
	/** Receiver for file download progress, completion, and errors. */
	private FileDownloaderReceiver downloaderReceiver;
	/** Receiver for file-save-to-disk completion and errors. */
	private AudioCacheSaverReceiver saverReceiver;
	/** Receiver for file-load-from-disk completion and errors. */
	private AudioCacheLoaderReceiver loaderReceiver;
	/** Receiver for cache-entry update completion and errors. */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/** Filename to load once the running save has finished, or empty string if none. */
	private String pendingFileName;
	/** The filename currently being loaded from disk, or empty string if idle. */
	private String loadingFile;
	/** The filename currently being saved to disk, or empty string if idle. */
	private String savingFile;
	/** Keys of downloads started by this service that have not finished yet. */
	private Set<String> pendingDownloads;
	/** Timestamp of the last successful save-to-disk operation. */
	private long lastSaveTime;
	/** Timestamp of the most recent cache modification. */
	private long lastChangeTime;
	/** Reusable notification builder configured for download progress display. */
	private NotificationCompat.Builder notificationBuilder;
	/** System notification manager for updating download progress notifications. */
	private NotificationManager notificationManager;
	/** Filename of the active cache map, also its key in {@link #cacheMaps}. */
	private String currentFileName = "";
	/**
	 * Callback from {@link AudioCacheMap} when it deletes a cached file. Broadcasts the deletion or an error message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		/**
		 * Called when the cache map has tried to delete a file.
		 *
		 * @param success
		 *          {@code true} if the file was successfully deleted; {@code false} otherwise.
		 */
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			// A successful delete is broadcast as DELETED; a failure becomes an ERROR carrying a
			// readable message.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/** The active cache map. */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Callback from {@link AudioCacheMap} whenever an item's status changes. Records the change time and forwards the status to both the
	 * LocalBroadcastManager and the external listener.
	 */
	private AudioCacheManager.StatusListener statusChangeListener = new AudioCacheManager.StatusListener() {
		/**
		 * Broadcasts the new status of an item to the UI and the external listener.
		 *
		 * @param key
		 *          URI of the item
		 * @param status
		 *          CacheItem.CacheStatus enum value
		 */
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Every status change counts as an unsaved modification for hasUnsavedChanges.
			lastChangeTime = System.currentTimeMillis();
			// Forward to UI via local broadcast
			Intent intent = new Intent();
			intent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.STATUS", status.name());
			intent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			// Forward to external listener (activity/fragment)
			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	public AudioCacheService() {
		currentFileName = "";
		pendingFileName = "";
	}

	/**
	 * Returns the capacity (max number of items) for the audio cache map.
	 *
	 * @return 1024
	 */
	static int defaultCacheSize() {
		// The capacity is the same for every map this service creates.
		return 1024;
	}

	/**
	 * Shows the download notification in the foreground and increments the active download counter.
	 *
	 * @param notification
	 *          the notification to display
	 */
	private void showForegroundNotification(Notification notification) {
		// Each call must be balanced by one finishDownload call. Otherwise the service stays in
		// the foreground.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Persists the audio cache to disk if it has changed since the last save. Starts the service for this if no instance is given.
	 */
	static void saveCache(Context context, AudioCacheService cacheService) {
		// With a running instance the check is done directly; otherwise the service is started
		// with ONLY_IF_CHANGED.
		if (cacheService != null)
			cacheService.saveIfChanged();
		else {
			Intent i = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(),
					AudioCacheService.class);
			i.putExtra("com.vellerio.saydmutawliyousefmp3.extra.ONLY_IF_CHANGED", true);
			context.startService(i);
		}
	}

	/**
	 * Used for downloads that belong to a cache file other than the active one. All downloader
	 * extras, including AUTOPLAY and its PendingIntent, are copied over so the updater's SAVED
	 * broadcast can carry them back. The three extras set afterwards take precedence over copied
	 * ones. Nothing is sent if any argument is null or empty.
	 */
	private void updateCacheEntry(String fileName, String key, String path, Intent intent) {
		if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;
		Intent updateIntent = new Intent("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null)
			updateIntent.putExtras(intent.getExtras());
		updateIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUDIO_CACHE_FILENAME", fileName);
		updateIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.KEY", key);
		updateIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.PATH", path);
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * Passing a null map unregisters the name. A null or empty name is ignored.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMap != null)
			cacheMaps.put(fileName, cacheMap);
		else
			cacheMaps.remove(fileName);
	}

	/**
	 * The flag is stored per file name in the "AudioCacheService" preferences under "notfound_" +
	 * name and read by isNotFound. apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		// A save is started only for a non-empty name with a map, and only if that name is not
		// already being saved. The map is registered before the saver starts so that it can be
		// found by name.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			saveIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * With no registered map for fileName, a fresh empty map becomes active at once and the file
	 * is loaded in the background. If the registered entry has been replaced by the time LOADED
	 * arrives, the next switchFile call with merge folds entries added in the meantime into it.
	 */
	private void switchFile(String fileName, boolean merge) {
		AudioCacheMap map = findCacheMap(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusChangeListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			// The identity check keeps the active map from being merged into itself. The incoming
			// map keeps its own entries and takes the active map's entries on top.
			if (merge && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	private static boolean isNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean("notfound_" + fileName, false);
		}
		return false;
	}

	/**
	 * This runs when a merge-and-delete load completes. The loaded map absorbs the active map and
	 * becomes active under currentFileName. The file is then deleted, flagged as not found and
	 * unregistered, so it is never merged twice. It returns false for the current file, an empty
	 * name, or a file with no registered map.
	 */
	private boolean loadAndMerge(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			AudioCacheMap mergeMap = findCacheMap(fileName);
			if (mergeMap != null) {
				mergeMap.deleteListener = deleteListener;
				mergeMap.statusListener = statusChangeListener;
				if (mergeMap != cacheMap && cacheMap != null)
					mergeMap.merge(cacheMap);
				cacheMap = mergeMap;
				// The current name is pointed at the merged map so that later saves and
				// lookups of the current file see the combined entries.
				registerCacheMap(currentFileName, cacheMap);
				File file = getFileStreamPath(fileName);
				String filePath = file.getAbsolutePath();
				if (file.exists())
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
						}
					}).execute(filePath);
				// The not-found flag makes mergeAndDelete skip this file from now on. This holds
				// even if the asynchronous delete above fails.
				markNotFound(this, fileName);
				if (cacheMaps != null)
					cacheMaps.remove(fileName);
				return true;
			}
		}
		return false;
	}

	public static AudioCacheMap findCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveCurrent() {
		registerCacheMap(currentFileName, cacheMap);
		saveFile(currentFileName);
	}

	/** Whether the cache changed after the last completed save. */
	private boolean hasUnsavedChanges() {
		// Times are wall-clock milliseconds, and an equal timestamp counts as saved. For example,
		// a change at 1000 and a save at 1000 leave nothing unsaved. lastSaveTime is taken when
		// SAVED arrives, not when the save starts.
		return lastChangeTime > lastSaveTime;
	}

	/** Returns the download notification builder, creating it on first use. */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is dropped when empty; isPending treats null as no pending keys.
	 */
	private void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Called when a download completes, fails, or is cancelled. Decrements the active download counter; once none are active, saves the cache if
	 * changed and removes the service from the foreground along with its notification.
	 */
	private void finishDownload() {
		// The counter is clamped at zero so that extra finish calls cannot push it negative.
		// stopForeground(true) also removes the download notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Extracts the filename from a full file path. Returns everything after the last '/' or '\' character, or the full path if no separator is found.
	 * Examples: "/video/media/abc.mp3" -> "abc.mp3"
	 *
	 * @param path
	 *          full file path, may be {@code null}
	 * @return extracted base name, or empty string if path is null
	 */
	static String baseName(String path) {
		if (path == null)
			return "";
		// A forward slash is looked for first and a backslash only if there is none. For example,
		// "a/b\c" gives "b\c" and "C:\x\y.mp3" gives "y.mp3".
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0)
			path = path.substring(i + 1);
		return path;
	}

	private void saveFile(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void addPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/** {@inheritDoc} */
	@Override
	public int getProgress(String key) {
		if (cacheMap != null)
			return cacheMap.getProgress(key);
		return -1;
	}

	public void setProgress(String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public void setProgressState(String key, int progress, CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(key, progress, status);
	}

	public void setState(String key, CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public boolean downloadAutoplay(final String key, final boolean autoplay) {
		return download(key, false, autoplay, null);
	}

	public boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// A key already being downloaded is reported as accepted without starting a second
		// download.
		if (isPending(key))
			return true;
		if (cacheMap == null || key == null || key.length() <= 0)
			return false;
		// A recorded entry is reused only if its file still exists. If the file is missing, the
		// key is downloaded again.
		if (!overwrite && cacheMap.isCached(key)) {
			String outputPath = cacheMap.getPath(key);
			File outputFile = new File(outputPath);
			if (outputFile.exists()) {
				cacheMap.setStatus(key, CacheStatus.READY);
				broadcastAlreadyInCache(key, outputPath);
				return true;
			}
		}
		if (!Connectivity.isAvailable())
			return false;
		cacheMap.setStatus(key, CacheStatus.QUEUED);
		// Create cache directory if it does not exist
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();
		// The path is stored before the download starts, so later events and lookups for the key
		// find it.
		String path = cacheMap.makePath(key);
		cacheMap.setPath(key, path);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", cacheMap.getPath(key));
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", autoplay);
		// The active file name travels with the download, and the receiver compares it to tell
		// which cache file the result belongs to.
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloadIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.OVERWRITE", overwrite);
		// Responses of this type are passed to the downloader to be refused.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.vellerio.saydmutawliyousefmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		startService(downloadIntent);
		addPending(key);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public CacheItem.CacheStatus getState(String key) {
		if (cacheMap != null)
			return cacheMap.getStatus(key);
		return CacheStatus.NONE;
	}

	public String getCacheDirPath() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public void setPinned(String key, boolean pin) {
		if (cacheMap != null)
			cacheMap.setCached(key, pin);
	}

	/**
	 * Broadcasts a generic ERROR event without a message.
	 */
	void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Starts loading a cache map file from disk, unless that file is already being loaded.
	 *
	 * @param fileName
	 *          name of the file to load
	 */
	final void loadFile(String fileName) {
		// A load of the file already being loaded is not started twice. Starting the load also
		// satisfies any deferred request for the same file.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loaderIntent);
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Broadcasts an ERROR event with a custom error message.
	 *
	 * @param key
	 *          the item the error refers to
	 * @param errorMessage
	 *          the human-readable error message
	 */
	void broadcastErrorMessage(String key, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public void mergeAndDelete(String fileName) {
		// The file is skipped if it was flagged as not found or is the current file. The loader
		// handles the request, and AudioCacheLoaderReceiver merges the result through
		// loadAndMerge.
		if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
			Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
			mergeIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
			mergeIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", true);
			startService(mergeIntent);
		}
	}

	/**
	 * If the name is already current, nothing happens. If another file is current, it is saved
	 * first and the new file is switched to without merging. If no file was current yet, the
	 * in-memory entries are merged into the target's map. An empty name is ignored.
	 */
	public void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName))
					return;
				if (currentFileName != null && currentFileName.length() > 0)
					saveCurrent();
				else {
					switchFile(fileName, true);
					return;
				}
			}
			switchFile(fileName, false);
		}
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheStatus status = cacheMap.getStatus(key);
			// Only queued or downloading items can be cancelled. The cancel request carries the
			// current file name so the resulting CANCELLED event matches it.
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.vellerio.saydmutawliyousefmp3.FileDownloader.action.CANCEL", null, getApplicationContext(),
						FileDownloader.class);
				cancelIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
				cancelIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	public boolean deleteCachedFile(final String key) {
		// Returns false with no connectivity or when the key is not cached. It returns true once
		// the delete is under way, or when nothing is on disk.
		if (cacheMap == null || key == null || key.length() <= 0 || !Connectivity.isAvailable() || !cacheMap.isCached(key))
			return false;
		final String path = cacheMap.getPath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						// Runs after the asynchronous delete. Only on success is the key unmarked
						// as cached.
						if (success) {
							cacheMap.setCached(key, false);
							cacheMap.setStatus(key, CacheStatus.READY);
							broadcastDeleted(key, path);
						} else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			} else {
				// The file is already gone, so only the entry's state is reset.
				cacheMap.setCached(key, false);
				cacheMap.setStatus(key, CacheStatus.READY);
			}
		}
		return true;
	}

	public CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public boolean isTracked(String key) {
		return cacheMap != null && cacheMap.isTracked(key);
	}

	public boolean isCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		return false;
	}

	public String getCacheFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getPath(key);
		return "";
	}

	public String getCachedName(String url) {
		if (cacheMap != null)
			return cacheMap.getCachedName(url);
		return "";
	}

	/**
	 * Broadcasts a LOADED event indicating a cache map file has been loaded from disk.
	 *
	 * @param fileName
	 *          the name of the file that was loaded
	 */
	void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Initializes the service. Sets up the notification channel (Android O+), creates the cache map with default capacity and registers broadcast
	 * receivers for downloads, saves, loads, and updates.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.init(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map is never used as the active map, because it is replaced with a
		// fresh one here.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		cacheMap.statusListener = statusChangeListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter saveFilter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
			// The save state is reset only when the receiver is first registered, and the same
			// applies to loadingFile below.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updateFilter = new IntentFilter("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
		}
	}

	/**
	 * Cleans up resources: unregisters all broadcast receivers, persists the cache if changed, and detaches and drops the cache map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver receiver is already unregistered here, so this instance does not receive the
		// SAVED result of this save.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/** Called when the system is low on memory. */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Processes service intents and dispatches to appropriate handlers.
	 *
	 * @return START_NOT_STICKY so the service is not restarted if killed
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.START")) {
		} else if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
			// With no file name given, the current file is used.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// Set by saveCache when no service instance was at hand, so the save is skipped if
			// nothing changed.
			if (intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges())
				return START_NOT_STICKY;
			saveFile(fileName);
		} else if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			loadFile(fileName);
		} else if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.vellerio.saydmutawliyousefmp3.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	/** Called when the app's task is removed. */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/** Called when a client unbinds from the service. */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Broadcasts a CANCELLED event for a save or load operation.
	 *
	 * @param fileName
	 *          the name of the file whose operation was cancelled
	 */
	void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receiver for AudioCacheUpdater events (save-entry completion, cancellation, and error). Tracks which keys were marked pending downloads and
	 * broadcasts DOWNLOADED upon completion.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Receives SAVED, CANCELLED, or ERROR from AudioCacheUpdater and handles pending download tracking and UI updates.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				// A reply without the download's extras is for a key the active map tracks, which
				// FileDownloaderReceiver has already announced and autoplayed.
				if (!intent.hasExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI"))
					return;
				String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.PATH");
				if (intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
				}
				// A key this service marked as pending completes its download here. Other keys
				// only get the DOWNLOADED broadcast.
				if (isPending(key)) {
					removePending(key);
					broadcastDownloaded(key, path);
					finishDownload();
					return;
				}
				broadcastDownloaded(key, path);
			} else if ("com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					finishDownload();
				}
			} else {
				if (!"com.vellerio.saydmutawliyousefmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
					return;
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Receiver for FileDownloader events (downloading started, progress, completion, cancellation, error). Updates the cache map status, broadcasts
	 * UI events, and manages the persistent notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader broadcasts and updates the cache map and UI accordingly.
		 *
		 * For DOWNLOADING, updates status to DOWNLOADING and re-broadcasts to UI.
		 * For PROGRESS, updates the notification with the downloaded byte count.
		 * For DOWNLOADED, marks the item as cached, optionally starts playback, finishes the download and, for another cache file, asks
		 * AudioCacheUpdater to record it.
		 * For CANCELLED or ERROR, updates status and decrements active download counter.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.AUDIO_CACHE_FILENAME");
			// Downloads carry the cache file name that was current when they started. A mismatch
			// means the event belongs to another cache file, or to one that was current before a
			// switch.
			boolean matches = filename != null && filename.equals(currentFileName);
			if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
				// Events for another file are still applied when the active map tracks the key.
				if (key != null && key.length() > 0 && (matches || cacheMap.isTracked(key))) {
					String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH");
					cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
					// The key is marked here as well, so that a later DOWNLOADED, CANCELLED or
					// ERROR for this key counts as pending.
					addPending(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (matches || cacheMap.isTracked(key)) {
						String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH");
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.vellerio.saydmutawliyousefmp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
						}
						// wasPending has to be read before removePending runs, because
						// removePending drops the key. A download counts as pending if it belongs
						// to the active file or if this service marked its key, and only then is
						// the foreground counter decremented.
						boolean wasPending = matches || isPending(key);
						removePending(key);
						broadcastDownloaded(key, path);
						if (wasPending)
							finishDownload();
					}
					// The download was recorded in a different cache file. AudioCacheUpdater is
					// asked to write the entry into that file. This happens even when the active
					// map also tracks the key and has already been updated above; then the request
					// carries none of the download's extras, so its reply autoplays and announces
					// nothing a second time.
					if (!matches) {
						String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH");
						updateCacheEntry(filename, key, path, cacheMap.isTracked(key) ? null : intent);
					}
				}
				return;
			}
			if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
				if (key != null && key.length() > 0 && (matches || cacheMap.isTracked(key))) {
					long downloaded = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.vellerio.saydmutawliyousefmp3.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.TO_PATH");
					// The notification shows the target file's name, or nothing when no path is
					// given.
					String targetName = path != null ? baseName(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(targetName).setProgress((int) total, (int) downloaded, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
				if (key != null && key.length() > 0 && (matches || cacheMap.isTracked(key))) {
					cacheMap.setStatus(key, CacheStatus.CANCELLED);
					if (matches || isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			} else {
				if (!"com.vellerio.saydmutawliyousefmp3.FileDownloader.broadcast.ERROR".equals(action))
					return;
				String key = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI");
				if (key != null && key.length() > 0 && (matches || cacheMap.isTracked(key))) {
					cacheMap.setStatus(key, CacheStatus.ERROR);
					String msg = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE", msg);
						broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FROM_URI", key);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else
						broadcastError();
					if (matches || isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Receiver for AudioCacheLoader events (load completion, cancellation, file not found, error). Switches to or merges the loaded cache map when
	 * appropriate.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheLoader broadcasts. On LOADED, merges a merge-and-delete file into the active map, or switches to the loaded map if it is
		 * the current filename. On error or file-not-found, broadcasts an error and clears the loading state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
					return;
				if (intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", false)) {
					// A merge-and-delete load is announced only if loadAndMerge changed the active
					// map.
					if (loadAndMerge(fileName)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					return;
				}
				// Only a load of the file that is still current is switched to and announced.
				if (fileName.equals(currentFileName)) {
					switchFile(fileName, true);
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFile = "";
				}
			} else if ("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else {
				if ("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
					String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
					// For a merge-and-delete request, a missing file is flagged so that
					// mergeAndDelete does not ask for it again.
					if (intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", false))
						markNotFound(AudioCacheService.this, fileName);
					else if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				} else if ("com.vellerio.saydmutawliyousefmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
					if (!intent.getBooleanExtra("com.vellerio.saydmutawliyousefmp3.extra.MERGE_AND_DELETE", false) && fileName != null
							&& fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver for AudioCacheSaver events (save completion, cancellation, error). Tracks when files are saved to disk and clears the saving state.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheSaver broadcasts. On SAVED, records the save time and re-broadcasts to UI; on cancellation or error, broadcasts that
		 * instead. In each case clears the save state and loads a pending file, if any.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
				// Only a save that matches the one this service started is handled. Broadcasts for
				// other file names are ignored.
				if (fileName != null && fileName.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.vellerio.saydmutawliyousefmp3.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";
					// A load that was deferred until the save ended is started now. The same
					// happens after cancellation or error below.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else {
				if (!"com.vellerio.saydmutawliyousefmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
					return;
				String fileName = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
}
