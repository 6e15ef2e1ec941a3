/*
 * Holds one reading of a stream's status. The numeric fields are public and are filled in after
 * construction, while the song title is fixed by the constructor.
 */
package com.mivorio.dev746621.app851884;

/**
 * The status of a Shoutcast live stream, read from its 7.html page. streamStatus != 0 means the
 * stream is online.
 */
public class TrackMetadata {
    /**
     * Its counters stay 0, so this marker also reads as offline.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The marker for "no stream information", compared by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The current song, "" when none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
