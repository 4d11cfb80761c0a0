/*
 * Models an ordered track list together with its selected index and repeat and shuffle modes, and
 * builds, saves and restores such lists. next() and previous() never walk items directly:
 * positionOf() maps the current index to a play-order position and indexAt() maps a position back,
 * so sequential and shuffled play share one path. PlaylistExpander fills a new Playlist from four
 * parallel resource arrays, reading podcast feeds over HTTP with a pull parser. PlaylistLoader
 * writes a Playlist to a private JSON file and reads it back. Both helpers change their
 * LoaderState only from RUNNING, so a cancel that arrives mid-work is kept.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its current index, modes and playback state. Not Parcelable: it travels
 * through the playlist managers' static slots and the bound AudioService, and the screens adopt the
 * very instance the service plays.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC}

    public enum SortMode {MANUAL}

    /** What moves to the next track: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum Trigger {MANUAL, AUTOMATIC}

    /** The key of the list, for example "Podcast32546/podcast_playlist_2". */
    public String playlistId;
    public String name;
    public String artist;
    public String description;
    public int colour;
    /** Asset tracks open as assetFolder + "/" + url, or as url alone when this is empty. */
    public String assetFolder;
    /** The screen that owns the list, and the tag (the id before its first '/') that also matches it. */
    public String activityClassName;
    /**
     * build() and fromJson() derive this from the id with tagOf(), so it is normally the id up to
     * its first '/'.
     */
    public String activityTag = "";
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Public and mutable. playOrder() notices a stale shuffle only through a change in this list's
     * size.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, null until shuffle(). */
    public ArrayList<Integer> shuffleOrder;
    /** When the tracks were expanded, 0 if never. */
    public long timestamp;

    /**
     * -1 means no selection. setCurrentIndex() leaves it either -1 or in range at that moment, but
     * later edits to items can leave it out of range; getCurrentItem() then answers null.
     */
    private int currentIndex = -1;

    /**
     * True when any entry of the track types array is a podcast feed, which only the playlist
     * manager can expand. The files array does not change the result.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            // Trimmed and compared ignoring case, so " Podcast " counts; null entries are skipped.
            if (type != null && "podcast".equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing before a playlist is synchronised with the service. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the selection. */
    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) or setCurrentIndex(-3) leaves -1 rather than a
        // clamped index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps isCurrentIndex(-1) false when nothing is selected.
        return currentIndex != -1 && currentIndex == index;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                // When the same URL appears twice, the first match is returned; items whose url is
                // null never match.
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists with a null id never count as the same list, not even as the same as
        // themselves.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The very same instance, not merely the same list. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the next track in play order (the shuffle order under SHUFFLE). ALL_TRACKS wraps at
     * the end; ONE_TRACK keeps the current track unless the user skipped. Returns false when there
     * is no next track; the index is then unchanged.
     */
    public boolean next(Trigger trigger) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one holds only on an automatic advance. A user skip falls through to normal
        // movement, and with no selection the first track in play order is chosen.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != Trigger.MANUAL && currentIndex != -1) {
            return true;
        }
        // With no selection, positionOf() gives -1, so the next position is 0, the start of play
        // order. Example, sequential with three items at index 2: position 3 reaches count, so OFF
        // returns false and ALL_TRACKS wraps to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Under SHUFFLE with order [2, 0, 1] and current index 0: position 1 plus one is 2, so the
        // new index is order[2] = 1.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. ALL_TRACKS wraps at the start. Returns false when
     * there is no previous track; the index is then unchanged.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one plays no part here. With no selection the position is -2, so only ALL_TRACKS
        // moves, and it lands on the last track in play order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        // Built from the current size, so the order is a permutation of 0..size-1.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call gives a new order from Collections.shuffle's default random source.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order in use: the shuffle order under SHUFFLE (made anew if it no longer fits), else null. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Only a size mismatch is detected. Replacing items while keeping the count keeps the old
        // order, which is still a valid permutation.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The position of an item index in play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        List<Integer> order = playOrder();
        // In sequential play an item index is its own position. Under SHUFFLE the position is
        // found by a linear search of the order.
        return order != null ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        List<Integer> order = playOrder();
        // Callers pass a position already wrapped into 0..count-1.
        return order != null ? order.get(position) : position;
    }

    /** The part of the id before its first '/', for example "Podcast32546". */
    private static String tagOf(String playlistId) {
        if (playlistId == null) {
            return "";
        }
        int slash = playlistId.indexOf('/');
        // "Podcast32546/podcast_playlist_2" gives "Podcast32546". An id without '/' or starting
        // with '/' is returned whole, since slash must be above 0.
        return slash > 0 ? playlistId.substring(0, slash) : playlistId;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Builds a playlist from the resource arrays: directly on the UI thread (loadFromResources), or
     * on the playlist manager's worker thread (expand), which also reads podcast feeds.
     */
    public static class PlaylistExpander {

        /**
         * Namespace URIs compared with parser.getNamespace(); plain RSS elements carry the empty
         * namespace instead.
         */
        private static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
        private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
        private static final String NS_ATOM = "http://www.w3.org/2005/Atom";

        public String assetFolder;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Copied to the built playlist's activityClassName.
         */
        public String ownerClass;
        public SortMode sortMode = SortMode.MANUAL;
        public String artist;
        public String description;
        public int colour;
        /**
         * Placed before everything that loadFromResources() or expand() appends; may be null.
         */
        public List<AudioItem> tracks;

        /**
         * Set only by the constructor, while name stays mutable because parseFeed() fills it from
         * a feed title when it is empty.
         */
        private final String playlistId;
        private String name;
        /** The items appended after tracks. */
        private final ArrayList<AudioItem> added = new ArrayList<>();
        /**
         * Volatile because cancel() may be called on another thread than the one running expand(),
         * which polls it through isCancelled().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection currently open, kept so cancel() can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set when expand() finishes its loop and copied by build(); stays 0 after
         * loadFromResources() alone.
         */
        private long timestamp;

        public PlaylistExpander(Context context) {
            // The Context is not used. Id and name stay null, so build() takes the id from
            // assetFolder.
            this(null, null);
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Appends one item per entry of the four parallel arrays; no network. */
        public PlaylistExpander loadFromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // files sets the count. Where titles, descriptions or types are shorter, the missing
            // entries become "" or a type chosen from the url's scheme.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = typeOf(i < types.length ? types[i] : null, files[i]);
                // Podcast entries are skipped here, since reading them needs the network, which
                // this path does not use.
                if (type != AudioItem.TrackType.PODCAST) {
                    added.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i), "", "", "", 0));
                }
            }
            return this;
        }

        /**
         * Appends one item per entry, and one URL item per episode of each podcast feed. A network,
         * HTTP or parse failure makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander runs once. Any state other than PENDING, including after cancel(),
            // returns at once with what it already holds.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked between entries; parseFeed() checks it again inside a
                // feed.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = typeOf(i < trackTypes.length ? trackTypes[i] : null, files[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i], entry(titles, i), entry(descriptions, i));
                    } else {
                        added.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i), "", "", "", 0));
                    }
                }
                // Also reached after a cancel. finish() then keeps CANCELLED, and build() still
                // returns a playlist with whatever was appended so far.
                timestamp = System.currentTimeMillis();
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Null only when expand() failed. */
        public Playlist build() {
            // An expander that was never expanded, for example after loadFromResources() alone,
            // still builds.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Id and asset folder stand in for each other. An expander with no id and assetFolder
            // "songs" builds a list whose id, folder and tag are all "songs".
            playlist.playlistId = playlistId != null ? playlistId : assetFolder;
            playlist.assetFolder = assetFolder != null ? assetFolder : playlistId;
            playlist.name = name;
            playlist.artist = artist;
            playlist.description = description;
            playlist.colour = colour;
            playlist.activityClassName = ownerClass;
            playlist.activityTag = tagOf(playlist.playlistId);
            playlist.updateMode = updateMode != null ? updateMode : UpdateMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // Items come in the order tracks, then added, so preset tracks always come first.
            if (tracks != null) {
                playlist.items.addAll(tracks);
            }
            playlist.items.addAll(added);
            playlist.timestamp = timestamp;
            return playlist;
        }

        /** Stops expand() between entries and feed items, and aborts an open connection. */
        public void cancel() {
            // The state is set before the disconnect. If the disconnect makes a blocked read in
            // expand() fail, the resulting IOException reaches finish() with CANCELLED already in
            // place, and it is not recorded as FAILED.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, so readFeed() clearing the field between the check and the
            // call does not matter.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** True after cancel(). */
        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** A cancel during expand() is kept. */
        private void finish(PlaylistLoader.LoaderState result) {
            // Only RUNNING may change, so DONE or FAILED never replaces CANCELLED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = result;
            }
        }

        private static String entry(String[] values, int i) {
            // Gives "" for a missing array, a short array or a null entry.
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        /** The type tokens asset, file, url, stream and podcast; otherwise the url's scheme decides. */
        private static AudioItem.TrackType typeOf(String token, String url) {
            String t = token != null ? token.trim().toLowerCase(Locale.US) : "";
            if ("asset".equals(t)) return AudioItem.TrackType.ASSET;
            if ("file".equals(t)) return AudioItem.TrackType.FILE;
            if ("url".equals(t)) return AudioItem.TrackType.URL;
            if ("stream".equals(t)) return AudioItem.TrackType.STREAM;
            if ("podcast".equals(t)) return AudioItem.TrackType.PODCAST;
            String u = url != null ? url.toLowerCase(Locale.US) : "";
            if (u.startsWith("http://") || u.startsWith("https://")) return AudioItem.TrackType.URL;
            if (u.startsWith("/") || u.startsWith("file://")) return AudioItem.TrackType.FILE;
            return AudioItem.TrackType.ASSET;
        }

        /**
         * Fetches an RSS 2.0 or Atom feed and appends one URL item per episode with an audio
         * enclosure, in feed order. The channel's title, author and description fill the playlist's
         * when empty; the resource title and description stand in for a channel without them.
         */
        private void readFeed(String feedUrl, String fallbackTitle, String fallbackDescription)
                throws IOException, XmlPullParserException {
            HttpURLConnection conn = open(feedUrl);
            // Null only on a cancel, in which case this feed adds nothing.
            if (conn == null) {
                return;
            }
            InputStream in = null;
            try {
                in = conn.getInputStream();
                parseFeed(in, fallbackTitle, fallbackDescription);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                conn.disconnect();
                // Cleared after each feed so cancel() has no stale connection to disconnect.
                connection = null;
            }
        }

        /**
         * Opens a GET connection that answered 200, following redirects by hand because
         * HttpURLConnection does not follow them between http and https. Null when cancelled.
         */
        private HttpURLConnection open(String feedUrl) throws IOException {
            URL url = new URL(feedUrl);
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Published before the cancel check, so a cancel() from this point on can
                // disconnect this very connection.
                connection = conn;
                if (isCancelled()) {
                    conn.disconnect();
                    return null;
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                // Every 3xx except 304 is followed; a 304 falls to the non-200 error below.
                if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    // At most five hops are followed: the sixth redirect response, with redirects
                    // at 5, is an error, as is a redirect without Location.
                    if (location == null || redirects >= 5) {
                        throw new IOException("Bad redirect from " + url);
                    }
                    // Resolved against the current URL, so relative targets work and a hop may
                    // switch between http and https.
                    url = new URL(url, location);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return conn;
            }
        }

        private void parseFeed(InputStream in, String fallbackTitle, String fallbackDescription)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName() is the local name and getNamespace() the URI, so the
            // prefixes a feed chooses do not matter.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);

            String channelTitle = "", channelAuthor = "", channelDescription = "";
            ArrayList<Episode> episodes = new ArrayList<>();
            Episode episode = null;
            // Depths of the open channel and item elements. Only their direct children are read,
            // so the title inside an RSS image element, one level deeper, never replaces the
            // channel title.
            int channelDepth = -1, itemDepth = -1;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (isCancelled()) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String ns = parser.getNamespace();
                    String tag = parser.getName();
                    int depth = parser.getDepth();
                    boolean rss = "".equals(ns);
                    boolean atom = NS_ATOM.equals(ns);
                    // Only one episode is open at a time; an item start met inside an open item
                    // matches no child branch and is ignored.
                    if (episode == null && ((rss && "item".equals(tag)) || (atom && "entry".equals(tag)))) {
                        episode = new Episode();
                        itemDepth = depth;
                    } else if (episode == null && ((rss && "channel".equals(tag)) || (atom && "feed".equals(tag)))) {
                        channelDepth = depth;
                    } else if (episode != null && depth == itemDepth + 1) {
                        if ((rss || atom) && "title".equals(tag)) {
                            episode.title = readText(parser);
                        } else if (rss && "enclosure".equals(tag)) {
                            episode.enclose(parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
                        } else if (atom && "link".equals(tag) && "enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                            episode.enclose(parser.getAttributeValue(null, "href"), parser.getAttributeValue(null, "type"));
                        } else if (isNs(ns, NS_ITUNES) && "summary".equals(tag)) {
                            episode.summary = readText(parser);
                        } else if ((rss && "description".equals(tag)) || (atom && "summary".equals(tag))) {
                            episode.description = readText(parser);
                        } else if ((NS_CONTENT.equals(ns) && "encoded".equals(tag)) || (atom && "content".equals(tag))) {
                            episode.content = readText(parser);
                        } else if ((rss && "pubDate".equals(tag)) || (atom && "published".equals(tag))) {
                            episode.pubDate = readText(parser);
                        } else if (atom && "updated".equals(tag)) {
                            episode.updated = readText(parser);
                        } else if (isNs(ns, NS_ITUNES) && "duration".equals(tag)) {
                            episode.duration = seconds(readText(parser));
                        } else if ((isNs(ns, NS_ITUNES) && "author".equals(tag)) || (NS_DC.equals(ns) && "creator".equals(tag))) {
                            episode.author = readText(parser);
                        } else if (atom && "author".equals(tag)) {
                            episode.author = readAtomName(parser);
                        }
                    } else if (episode == null && channelDepth != -1 && depth == channelDepth + 1) {
                        if ((rss || atom) && "title".equals(tag)) {
                            channelTitle = readText(parser);
                        } else if (isNs(ns, NS_ITUNES) && "author".equals(tag)) {
                            channelAuthor = readText(parser);
                        } else if (atom && "author".equals(tag)) {
                            channelAuthor = readAtomName(parser);
                        } else if ((rss && "description".equals(tag)) || (atom && "subtitle".equals(tag))) {
                            channelDescription = plainText(readText(parser));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null && parser.getDepth() == itemDepth) {
                    episodes.add(episode);
                    episode = null;
                }
                event = parser.next();
            }

            // The resource texts replace a missing feed title or description. The expander's own
            // name, artist and description are filled only while still empty, so with several
            // feeds the first one to supply a value wins.
            if (isEmpty(channelTitle)) channelTitle = fallbackTitle;
            if (isEmpty(channelDescription)) channelDescription = fallbackDescription;
            if (isEmpty(name)) name = channelTitle;
            if (isEmpty(artist)) artist = channelAuthor;
            if (isEmpty(description)) description = channelDescription;

            for (Episode e : episodes) {
                // A cancel stops adding episodes; those already added stay.
                if (isCancelled()) {
                    return;
                }
                // Items without an audio enclosure are dropped.
                if (e.url == null) {
                    continue;
                }
                // Text priority is itunes:summary, then description, then content. The date falls
                // back to Atom updated and the author to the channel author, so an item with only
                // content:encoded gets that HTML as plain text.
                String text = !isEmpty(e.summary) ? e.summary : !isEmpty(e.description) ? e.description : e.content;
                added.add(new AudioItem(AudioItem.TrackType.URL, e.url, e.title, plainText(text),
                        !isEmpty(e.author) ? e.author : channelAuthor, channelTitle,
                        !isEmpty(e.pubDate) ? e.pubDate : e.updated, e.duration));
            }
        }

        private static boolean isNs(String ns, String expected) {
            return expected.equalsIgnoreCase(ns);
        }

        /** The text of the current element, nested elements included; ends on its END_TAG. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Starts at depth 1 for the element just opened. Each nested start adds one and each
            // end takes one, so the loop stops on the element's own END_TAG. Nested text is
            // joined, so a title holding "A " and a bold "B" reads as "A B".
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of feed");
                }
            }
            return text.toString().trim();
        }

        /** The name of an Atom author element; ends on its END_TAG. */
        private static String readAtomName(XmlPullParser parser) throws IOException, XmlPullParserException {
            String name = "";
            // At the author START_TAG its END_TAG has the same depth, so the loop ends exactly
            // there. Any name element inside is read, and the last one wins if there are several.
            int depth = parser.getDepth();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of feed");
                }
                if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                    name = readText(parser);
                }
            }
            return name;
        }

        private static String plainText(String html) {
            // Html.fromHtml strips tags and decodes entities before the trim; null or "" gives "".
            return isEmpty(html) ? "" : Html.fromHtml(html).toString().trim();
        }

        /** itunes:duration as "s", "m:s" or "h:m:s"; 0 when absent or unreadable. */
        private static int seconds(String duration) {
            if (isEmpty(duration)) {
                return 0;
            }
            int total = 0;
            try {
                for (String part : duration.split(":")) {
                    // Each part multiplies the running total by 60. "1:02:03" gives (1×60+2)×60+3
                    // = 3723, "90" gives 90, and "1:30.5" drops the fraction to 90.
                    total = total * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }

        /** One feed item while it is read. */
        private static class Episode {
            /**
             * title starts as "", so an item without a title still has text; the other fields stay
             * null until read.
             */
            String title = "", url, summary, description, content, pubDate, updated, author;
            int duration;

            /** Keeps the first enclosure that is audio, or has no type. */
            void enclose(String href, String type) {
                // The first usable enclosure wins. A "video/mp4" enclosure is passed over and a
                // later "audio/mpeg" one taken, while an untyped one is accepted as is.
                if (url == null && !isEmpty(href)
                        && (isEmpty(type) || type.toLowerCase(Locale.US).startsWith("audio/"))) {
                    url = href.trim();
                }
            }
        }
    }

    /**
     * Loads a saved playlist file from the app's private files, or saves one. The file holds one
     * JSON object with the expansion timestamp, the playlist's fields and its items.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile. Other code may set CANCELLED, which load() honours at entry and
         * finish() preserves.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The saved expansion time, set by load(). */
        public long timestamp;

        /**
         * Supplied by the constructor for save() and replaced by a successful load(); read() hands
         * back whichever is current.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** True after cancel(). */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads and parses the file. FileNotFoundException when it is absent; IOException when it
         * cannot be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // Only CANCELLED blocks a load; a loader in DONE or FAILED can load again.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    // The whole file is read into memory and decoded as UTF-8, the same encoding
                    // save() writes.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // Text that is not one JSON object throws JSONException, which is reported below
                // as IOException.
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = playlist.timestamp;
                finish(LoaderState.DONE);
            } catch (FileNotFoundException e) {
                finish(LoaderState.FAILED);
                // Rethrown as is, so a caller can treat a missing file apart from an unreadable
                // one.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) {
            // The Context is unused. Before any load this is the constructor's playlist, or null.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel during load or save is kept. */
        private void finish(LoaderState result) {
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value leaves the key out, so null fields are absent from
            // the file and come back through string()'s fallback.
            json.put("timestamp", playlist.timestamp);
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("artist", playlist.artist);
            json.put("description", playlist.description);
            json.put("colour", playlist.colour);
            json.put("assetFolder", playlist.assetFolder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityTag", playlist.activityTag);
            json.put("updateMode", playlist.updateMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // state and shuffleOrder are not written. A loaded list starts Stopped with no shuffle
            // order, and playOrder() makes one when it is needed.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("type", item.trackType.name());
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("pubDate", item.pubDate);
                o.put("duration", item.duration);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // Scalar fields missing from the file take defaults; only items, and each item's type
            // and url, are required.
            playlist.timestamp = json.optLong("timestamp", 0L);
            playlist.playlistId = string(json, "playlistId", null);
            playlist.name = string(json, "name", null);
            playlist.artist = string(json, "artist", null);
            playlist.description = string(json, "description", null);
            playlist.colour = json.optInt("colour", 0);
            // assetFolder falls back to the id and the tag to tagOf(id), the same pairing build()
            // uses.
            playlist.assetFolder = string(json, "assetFolder", playlist.playlistId);
            playlist.activityClassName = string(json, "activityClassName", null);
            playlist.activityTag = string(json, "activityTag", tagOf(playlist.playlistId));
            playlist.updateMode = UpdateMode.valueOf(string(json, "updateMode", UpdateMode.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(string(json, "shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(string(json, "repeatMode", RepeatMode.OFF.name()));
            // getJSONArray throws when items is absent, which load() reports as an unreadable
            // file.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                playlist.items.add(new AudioItem(
                        AudioItem.TrackType.valueOf(o.getString("type")),
                        o.getString("url"),
                        o.optString("title", ""),
                        o.optString("description", ""),
                        o.optString("artist", ""),
                        o.optString("album", ""),
                        o.optString("pubDate", ""),
                        o.optInt("duration", 0)));
            }
            // Set after the items are filled, so the saved index is checked against them; an index
            // beyond the list becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key, String fallback) {
            // isNull is true for a missing key and for JSON null, so both give the fallback. Other
            // values come back through optString, and non-strings as their text form.
            return json.isNull(key) ? fallback : json.optString(key, fallback);
        }
    }
}
