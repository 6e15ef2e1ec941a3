/*
 * Callback through which a loaded track's tags reach their screen.
 */
package com.mivorio.dev746621.app851884;

/**
 * Receives the tags of an asset or remote track; null means they are unavailable.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(MediaMetadata metadata);
}
