/*
 * Runs download requests one at a time on IntentService's worker thread and reports each stage to
 * local broadcast receivers. onStartCommand runs on the main thread, so cancel requests act at
 * once: they set volatile flags that the running download and its ProgressListener read.
 * onHandleIntent reads the request extras and calls downloadFile, then broadcasts either cancelled
 * or downloaded. downloadFile resolves the target file and holds a Wi-Fi lock while HttpTransfer
 * connects and downloads; IO failures become error broadcasts. The fields fromUri and timestamp
 * identify the running download, so a targeted cancel is matched only against that download.
 */
package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a cancel or by onDestroy and read on the worker thread once
     * the download returns, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Together with fromUri, this marks the download in progress so that a cancel can be matched
     * against it; 0 means the request carried no timestamp.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Listener of the latest download, kept in a field so that a cancel arriving on the main
     * thread can flag it mid-transfer.
     */
    volatile ProgressListener progressListener;

    /**
     * Handed to HttpTransfer.download, which gives it the total size and reports progress to it;
     * onProgress returns the listener's own cancel flag to HttpTransfer.
     */
    private final class ProgressListener implements HttpTransfer.TransferListener {
        volatile boolean cancelled;
        /**
         * Stays 0 until HttpTransfer calls setTotalBytes.
         */
        private long totalBytes;

        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk size is 5% of the total, but never below 2097152 bytes (2 MiB). For
            // 100,000,000 bytes this gives 5,000,000; for 10,000,000 bytes, 5% is 500,000, so the
            // floor of 2097152 applies. Before the total is known it is 0, so the floor is used.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // Once cancelled, no further progress broadcasts are sent, but the flag is still
            // returned on each call.
            if (!cancelled) {
                broadcastProgress(fromUri, transferredBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download still on the worker
        // thread sees the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String toCancel = intent.getStringExtra(EXTRA_FROM_URI);
                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A missing timestamp on either side (0) counts as a match; otherwise the cancel
                // must be at least as new as the running download. With a running timestamp of
                // 500, a cancel stamped 400 is ignored and one stamped 600 applies.
                boolean timestampsMatch = newTimestamp == 0 || timestamp == 0 || (newTimestamp >= timestamp);

                // A null from-URI cancels whatever is running. An empty string matches nothing.
                // Any other value must equal the running download's URI, so a cancel for a
                // download that is only queued is not acted on here.
                if (toCancel == null || (toCancel.length() > 0 && toCancel.equals(fromUri) && timestampsMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Only a cancel of everything also drops the queued downloads.
                    if (toCancel == null) {
                        stopSelf();
                    }
                }
            }
        }

        // The intent is still passed to IntentService, which queues it for onHandleIntent, where a
        // cancel is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    // Only a single file will be downloaded at a time. If others come in while
    // this one is being downloaded they'll be queued up.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued by IntentService like any other request and are skipped here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download does not reach this one.
        cancelled = false;
        // Stored in fields before downloading so that onStartCommand can match cancels against
        // this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the extra is absent, existing files are overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target ends the request with an error broadcast; its from-URI may
        // itself be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over a returned file. A null file without a cancel means
        // downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target File on success, or when the file is kept unchanged; returns null after
     * broadcasting an IO error.
     */
    private File downloadFile(String urlString, String localPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (urlString == null || localPath == null) return null;

        File result = new File(localPath);

        // When the target is a directory, URLUtil.guessFileName derives a file name from the URL
        // and the file is placed inside that directory.
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(urlString, null, null);
            if (filename == null) throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            result = new File(result, filename);
        }

        // An existing file is returned without any network access, and the caller then reports it
        // as downloaded.
        if (!overwrite && result.exists()) {
            return result;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock is not reference-counted, so the single release in finally frees it
        // however often it was acquired. If acquire is unsupported, the failure is only logged and
        // the download goes ahead.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Receivers learn the resolved absolute path before the connection is opened.
            broadcastDownloading(urlString, result.getAbsolutePath(), intent);

            // The listener gets its own copy of the request intent; the local variable keeps this
            // download tied to its listener even if the field is replaced.
            progressListener = new ProgressListener(urlString, new Intent(intent));
            ProgressListener listener = progressListener;
            if (urlString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpTransfer.openConnection(urlString, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type is handled
                // by the catch below and ends in an error broadcast.
                if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpTransfer.download(connection, result, listener);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(urlString, e.getMessage(), intent);
        } finally {
            // Runs on every exit path, including exceptions that are not caught here, so the lock
            // is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * The request's extras are copied first, so receivers can tie the broadcast to their request;
     * the event's own values then overwrite keys of the same name, such as FROM_URI.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originatingIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev746621.app851884.FileDownloader.action.CANCEL";

    private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev746621.app851884.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev746621.app851884.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev746621.app851884.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev746621.app851884.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev746621.app851884.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev746621.app851884.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev746621.app851884.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev746621.app851884.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev746621.app851884.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev746621.app851884.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev746621.app851884.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE";

}
