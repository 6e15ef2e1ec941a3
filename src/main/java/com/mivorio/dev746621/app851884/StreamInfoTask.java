/*
 * Turns a live stream URL into track metadata in the background. It builds the status page address
 * from the stream's scheme, host and port, downloads that page and parses the seven
 * comma-separated fields. doInBackground returns either the metadata or an Integer error code, and
 * onPostExecute tells the two apart by type. The result object is therefore the only channel
 * between the two halves, with streamUri kept in a field for the error report.
 */
package com.mivorio.dev746621.app851884;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads the status of a Shoutcast v1 live stream from scheme://host:port/7.html, whose body text
 * is current,status,peak,max,unique,bitrate,songTitle. On failure the listener first gets
 * onResult(streamUri, -1) for an I/O error or onResult(streamUri, -3) for a page not in that
 * format, then onTrackLoaded(TrackMetadata.empty()).
 */
public class StreamInfoTask extends TrackInfoTask {

    public interface TrackLoadListener {
        void onTrackLoaded(TrackMetadata result);

        void onResult(String url, int code);
    }

    static final int IO_ERROR = -1;
    static final int NOT_STATUS_PAGE = -3;
    private static final int TIMEOUT_MS = 10000;
    // Shoutcast serves the stream itself instead of 7.html to clients that are not browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final TrackLoadListener listener;
    /**
     * Kept from doInBackground so that onPostExecute can name the stream in onResult.
     */
    private String streamUri;

    public StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        streamUri = (String) params[0];
        String page;
        try {
            page = readStatusPage(streamUri);
        } catch (IOException e) {
            // Boxed to Integer, which onPostExecute casts back when the result is not
            // TrackMetadata.
            return IO_ERROR;
        }
        TrackMetadata metadata = parse(page);
        return metadata != null ? metadata : NOT_STATUS_PAGE;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackMetadata) {
            listener.onTrackLoaded((TrackMetadata) result);
        } else {
            listener.onResult(streamUri, (Integer) result);
            listener.onTrackLoaded(TrackMetadata.empty());
        }
    }

    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // The stream's path and query are dropped: a stream on port 8000 with path /live gives the
        // same scheme, host and port with path /7.html. A URL without an explicit port gets none
        // added.
        String page = stream.getProtocol() + "://" + stream.getHost() + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
        HttpURLConnection connection = HttpTransfer.openConnection(page, "text/html", Collections.singletonMap("User-Agent", USER_AGENT), TIMEOUT_MS, TIMEOUT_MS);
        // A null connection is reported the same way as a network failure, as IO_ERROR.
        if (connection == null) {
            throw new IOException("Not a web stream: " + streamUri);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // The whole body is buffered and then decoded as UTF-8 in one step.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The metadata in the page's text, or null when the text is not the seven fields.
     */
    @SuppressWarnings("deprecation")
    private static TrackMetadata parse(String page) {
        // Html.fromHtml strips the page's markup and leaves the comma list. The limit of 7 keeps
        // commas inside the song title: "5,1,9,100,7,128,Artist, Song" splits into six numbers and
        // "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            // Any count that is not a number rejects the whole page, just like a wrong number of
            // fields.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
