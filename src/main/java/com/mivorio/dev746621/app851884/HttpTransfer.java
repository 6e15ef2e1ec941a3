/*
 * Shared blocking HTTP helpers meant for background threads: openConnection sends a GET and
 * returns a connection only for a 2xx reply, hasUnacceptableContentType lets the caller reject it
 * by MIME type, and download streams the body to a file while a TransferListener sees progress and
 * may stop it. The caller owns the connection between these calls, and download always disconnects
 * it.
 */
package com.mivorio.dev746621.app851884;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP GET and file transfer, shared by the downloader, the playlist expander and the stream
 * info task.
 */
public class HttpTransfer {

    /**
     * download calls getChunkSize and setTotalBytes once each before reading, then onProgress
     * after each chunk's worth of bytes and once more at the end.
     */
    public interface TransferListener {
        int getChunkSize();

        void setTotalBytes(long total);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long transferred);
    }

    /**
     * Opens a GET that follows redirects. Returns null for a URL that is not http or https, and
     * throws for a reply outside 2xx.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request and blocks until the status line arrives or a timeout
        // throws.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            // Disconnecting here means a caller never receives a connection for a non-2xx reply
            // and has nothing to close.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * The reply's MIME type, without parameters, is one of the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        // A reply with no Content-Type counts as acceptable.
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        // "Text/HTML; charset=utf-8" becomes "text/html" before the lookup, so the collection must
        // hold lowercase types.
        return unacceptable.contains(type.trim().toLowerCase());
    }

    /**
     * Writes the reply body to the file, reporting progress after every chunk and at the end. When
     * the listener asks to stop, the partial file is deleted.
     */
    public static void download(HttpURLConnection connection, File to, TransferListener listener) throws IOException {
        // getContentLengthLong gives -1 when the server sends no length, so listeners must accept
        // an unknown total.
        listener.setTotalBytes(connection.getContentLengthLong());
        // A chunk size of zero or below becomes 1, so progress is then reported after every read.
        long chunk = Math.max(1, listener.getChunkSize());
        long transferred = 0;
        long reported = 0;
        boolean stopped = false;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                transferred += read;
                // With a chunk of 100000 and full 8192-byte reads, the first report comes after 13
                // reads at 106496 bytes, and the next ones are measured from that figure.
                if (transferred - reported >= chunk) {
                    reported = transferred;
                    if (listener.onProgress(transferred)) {
                        stopped = true;
                        break;
                    }
                }
            }
            // The final report always fires unless a chunk report already stopped the transfer;
            // stopping here still deletes the file even though it is complete.
            if (!stopped) {
                stopped = listener.onProgress(transferred);
            }
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            // The delete runs after the try block has closed the output stream.
            to.delete();
        }
    }
}
