/*
 * Value type for a playlist track. The constructor turns null strings into "" and keeps pubDate
 * only when DateParser can read it, and two items count as the same when their urls match.
 * writeToParcel and CREATOR move the eight fields in one fixed order. CREATOR rebuilds the item
 * through the constructor, so the same normalising applies after a round trip.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Immutable; it travels in saved instance state and in intent extras.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry the resource arrays name with the tokens asset, file, url, stream and podcast. */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PODCAST;

        /** Live radio: no duration, no download, no ringtone. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.URL, "", "", "", "", "", "", 0);

    public final TrackType trackType;
    public final String url;
    public final String title;
    /** Plain text. */
    public final String description;
    public final String artist;
    public final String album;
    /** A date that DateParser reads, or "". */
    public final String pubDate;
    /** In seconds, 0 if unknown. */
    public final int duration;

    AudioItem(TrackType trackType, String url, String title, String description, String artist,
              String album, String pubDate, int duration) {
        this.trackType = trackType;
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        // An unreadable pubDate becomes "". A readable one is checked before trimming and then
        // kept with its surrounding spaces removed.
        this.pubDate = pubDate != null && DateParser.parse(pubDate) != null ? pubDate.trim() : "";
        this.duration = duration;
    }

    /** The shared placeholder with url "", never the same as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe; two nulls count as the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true through ==, areSame(null, x) is false, and two
        // items with equal urls are the same whatever their titles.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** Items are the same when their urls are, as the cache keys them by url. */
    public boolean isSameItem(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    public boolean isRemote() {
        String u = url.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** No track type holds an embedded item. */
    public boolean isEmbedded() {
        return false;
    }

    /** Only a remote url is worth sharing. */
    public boolean isShareable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        // 0, as no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes by name, so reordering its constants does not break a parcel, but renaming
        // one makes valueOf throw on read.
        dest.writeString(trackType.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order
            // above; the two must stay in step.
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
