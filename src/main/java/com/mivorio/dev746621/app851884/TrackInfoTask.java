/*
 * Helpers shared by the track-info loaders. readMetadata copies a retriever's artist, album and
 * year into a new MediaMetadata, and release frees the retriever once it has been read.
 */
package com.mivorio.dev746621.app851884;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the information of a screen's track-info dialog. The parameter is a String URI or an
 * AssetFileDescriptor. Each task calls its listener from onPostExecute, on the main thread, and
 * AsyncTask skips onPostExecute once cancel(true) was called, so a cancelled task reports nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Artist, album and year of a retriever whose data source is set.
     */
    static MediaMetadata readMetadata(MediaMetadataRetriever retriever) {
        MediaMetadata metadata = new MediaMetadata();
        // extractMetadata gives null for a tag the file lacks, and those nulls are kept in the
        // result.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares a checked IOException, so it is caught here so that callers need
            // not handle it.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
