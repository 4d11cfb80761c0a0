/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent checks the track
 * and the permission to write system settings. saveSound then calls openTrack to get the audio
 * bytes and writes them into the media store, using a different path before and from Android Q.
 * The returned content URI becomes the default sound of the type. Any exception along the way
 * turns into an ERROR broadcast, so the caller always gets exactly one answer per intent.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Answers with a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra and action names shared with the callers that start this service and listen for its
     * answer.
     */
    static final String EXTRA_AUDIO_ITEM = "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.vellerio.saydmutawliyousefmp3.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.vellerio.saydmutawliyousefmp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone; notification and alarm must be asked for
        // explicitly.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No track given");
            }
            // From Android M on, setActualDefaultRingtoneUri needs the user to have granted
            // WRITE_SETTINGS, so the service fails early instead of after copying the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                throw new IOException("Not allowed to change system settings");
            }
            Uri uri = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            // Exceptions without a message fall back to toString, so the extra is never null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // A filter that does not list CATEGORY_DEFAULT will not match this broadcast, because
        // every category an intent carries must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type goes back in both outcomes, so one receiver can tell ringtone, notification and
        // alarm answers apart.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Assets are read from the playlist's asset folder, local files from their path, and remote
     * tracks from their downloaded copy in the shared cache index when there is one, else from their URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String url = item.url;
        if (item.isAsset()) {
            // Example: folder "Audio126242/playlist_0" and url "track2.wav" open the asset
            // "Audio126242/playlist_0/track2.wav"; an empty or null folder opens the url as it
            // stands.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + url : url);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
        }
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // The isFile check covers an index entry whose file has gone; such a track is fetched from
        // the network again.
        if (cache != null && cache.isCached(url) && new File(cache.getPath(url)).isFile()) {
            return new FileInputStream(cache.getPath(url));
        }
        return new URL(url).openStream();
    }

    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm is stored among the ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // A null or blank title gives the file name "sound".
        String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : "sound";
        String extension = extensionOf(item.url);
        // Every character outside letters, digits, space, dot, underscore and hyphen becomes "_".
        // Example: title "Surah: 1" and extension "ogg" give "Surah_ 1.ogg".
        String fileName = title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension the platform does not know is registered as MP3 audio.
        if (mimeType == null) mimeType = "audio/mpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true for the ringtone, notification and alarm types;
        // any other type leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The source is opened before the storage branch, and the finally block closes it on every
        // path, including each early throw.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file and hands out a stream to it.
                String relativePath = directory + "/";
                // Removes an earlier media store entry with the same folder and display name
                // before inserting, so a repeated save does not leave a second entry.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] { relativePath, fileName });
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Unable to add " + fileName + " to the media store");
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) throw new IOException("Unable to write " + fileName);
                // copy closes the output stream, so the media store file is complete before its
                // URI is returned.
                copy(in, out);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The folder is created only when it is missing; a failed mkdirs stops the save before
            // anything is written.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
            File file = new File(dir, fileName);
            // An existing file of the same name is overwritten.
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Drops any old row for this path, so the insert below yields a single fresh row for
            // the overwritten file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = resolver.insert(table, values);
            if (uri == null) throw new IOException("Unable to add " + path + " to the media store");
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * The extension of the URL's last path segment, "mp3" when it has none.
     */
    private static String extensionOf(String url) {
        // Only the query is cut off; a fragment after "#" stays part of the name.
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        // Example: "tracks/Song.OGG?v=2" gives "ogg". A name without a dot, or with an extension
        // longer than 5 characters or with other symbols, gives "mp3".
        return extension.length() > 0 && extension.length() <= 5 && extension.matches("[a-z0-9]+") ? extension : "mp3";
    }

    /**
     * Copies in 8 KB chunks and closes only the output; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
