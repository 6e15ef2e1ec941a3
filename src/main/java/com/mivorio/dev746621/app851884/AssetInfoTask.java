/*
 * Reads a bundled track's tags on a background thread and hands the MediaMetadata, or null, to the
 * listener on the UI thread. The task owns the descriptor passed as its first parameter and closes
 * it on every path.
 */
package com.mivorio.dev746621.app851884;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its AssetFileDescriptor, which it closes. The listener
 * gets null when the file cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out this track's slice of the asset file that the
            // descriptor refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and failure alike, before the descriptor is
            // closed.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((MediaMetadata) result);
    }
}
