/*
 * Reads a remote track's tags in the background with MediaMetadataRetriever and hands them, or
 * null on failure, to the listener.
 */
package com.mivorio.dev746621.app851884;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) track from its URL. The listener gets null when the file
 * cannot be read.
 */
public class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the track URL, and the empty map sends no extra headers. A bad URL or
            // an unreadable file throws a RuntimeException, which becomes null.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((MediaMetadata) result);
    }
}
