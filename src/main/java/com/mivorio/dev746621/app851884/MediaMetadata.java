/*
 * A plain holder whose public fields nothing validates or formats.
 */
package com.mivorio.dev746621.app851884;

/**
 * The tags of an asset or remote track shown in the track-info dialog. Any field may be null.
 */
public class MediaMetadata {
    public String artist, album, year;
}
