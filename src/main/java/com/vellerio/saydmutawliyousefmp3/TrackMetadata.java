/*
 * Plain holder for the results of the track info tasks: tag text for files, and listener counts,
 * status and bitrate for streams. Unset numbers stay 0.
 */
package com.vellerio.saydmutawliyousefmp3;

/**
 * What the track info tasks find out about a track: the tags of a file, or the status of a
 * Shoutcast stream. The strings are never null.
 */
public class TrackMetadata {
    /**
     * Built like any other instance, so all its strings are "" and its numbers 0.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String streamTitle = "";
    /**
     * serverStatus and the listener counts stay 0 for file tags, since only StreamInfoTask fills
     * them.
     */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * One shared instance; callers compare with it by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
