/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, and runs downloads of those
 * entries and saves and loads of the map through separate worker services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests arrive as start-command
 * intents or as direct calls through the binder, and four inner receivers take the workers'
 * local-broadcast replies and update the map, the queue and the foreground notification. Shared
 * state is the current map and its name, a static registry of maps by file name, the set of queued
 * URIs with a count of active downloads, and change and save timestamps that decide whether a save
 * is needed. The names of the save and the load in flight stop the same one from starting twice,
 * and a pending name is loaded once the running save ends. Clients hear about results through
 * local broadcasts in the AudioCache namespace.
 */
package com.mivorio.dev746621.app851884;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind, and started
 * clients reach it through onStartCommand; both paths end in the same methods.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Obtained in onCreate. All outgoing broadcasts and all four receiver registrations go through
     * it, so every message stays inside this process.
     */
    LocalBroadcastManager localBroadcast;

    // Registry of map objects for when there is more than one cache in use.
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Used while downloads are taking place:
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder before it is rebuilt into a notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download has been handed to FileDownloader. It is created on first use and set
     * back to null whenever the last URI is removed, so each check first tests it for null.
     */
    private Set<String> queuedUrls;
    /**
     * Raised once per download that startDownload actually hands off, and lowered on each
     * finishing reply. On reaching zero it is clamped there, the map is saved if it changed and
     * the service leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * Name of the file the current map belongs to; empty means no cache has been selected yet.
     * Downloads are tagged with it, so replies can tell whether they still belong to the current
     * map.
     */
    private String currentCacheName = "";
    /**
     * Name to load once the running save ends. The saver receiver starts that load on SAVED,
     * CANCELLED or ERROR, and startLoad clears it when it loads that name directly.
     */
    private String pendingFileName = "";

    /**
     * Name of the save in flight, or empty when there is none. startSave refuses a second save
     * under the same name, and the saver receiver accepts only replies that match it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when there is none. startLoad refuses to start the same
     * name twice, and the loader receiver matches replies against it.
     */
    private String loadingFileName;

    /**
     * hasUnsavedChanges compares lastChangeTime with lastSaveTime. On SAVED, lastSaveTime takes
     * saveStartTime, not the reply time. Example: a save starts at 1000, a status changes at 1200
     * and SAVED arrives at 1500, so lastSaveTime becomes 1000, which is less than 1200, and the
     * change still counts as unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Handed to each map this service creates or adopts. It turns a per-key delete result into a
     * DELETED broadcast or into an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. It is package-private, and it is null after onDestroy, which is why each
     * public accessor below checks it for null first.
     */
    AudioCacheMap cacheMap;

    /**
     * The map exists before onCreate runs but has no status listener yet; onCreate attaches it,
     * after localBroadcast is ready for the listener's broadcasts.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    private StatusListener statusListener;

    /**
     * Each status change in the current map stamps lastChangeTime, which makes hasUnsavedChanges
     * true. It then broadcasts STATUS_CHANGE with the state's enum name and the key, and last
     * forwards the change to statusListener if one is set.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev746621.app851884.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILE", key);
            localBroadcast.sendBroadcast(localIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receiver registrations below and before mapStatusListener first
        // fires.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, a notification can only be posted to a channel, so one is created here.
        // Its id "audio_cache" matches the id used by getNotificationBuilder. It has low
        // importance, no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel.
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is null or is the AudioCacheMap.EMPTY constant is replaced, so that the
        // listener below is attached to a map owned by this service rather than to that constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // One filter covers the five FileDownloader replies, and all of them are handled by
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            // Create an intent filter for the DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, ERROR actions.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, statusIntentFilter);
            }
        }
        if (saverReceiver == null) {
            // Create an intent filter for the SAVED, CANCELLED, ERROR actions.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, statusIntentFilter);
                // Starting from "" lets startSave's equals check run without a null test while no
                // save is running. loadingFileName is set up the same way below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Create an intent filter for the LOADED, FILE_NOT_FOUND, CANCELLED, ERROR actions.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, statusIntentFilter);
                loadingFileName = "";
            }
        }
        // The updater replies only about downloads that finished for a cache other than the
        // current one; see FileDownloaderReceiver.
        if (updaterReceiver == null) {
            // Create an intent filter for the SAVED, CANCELLED and ERROR actions.
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
        // service; the other actions map onto the public methods below.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.SAVE_CACHE")) {
            String filePath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache name. If that is
            // empty too, startSave receives an empty name and does nothing.
            if ((filePath == null || filePath.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filePath = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when a status change has happened
            // since the last completed save began.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                queueSave(filePath);
            }
        }
        else if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
            if ((filePath == null || filePath.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filePath = currentCacheName;
            }
            // Uses the same name fallback as SAVE_CACHE. startLoad ignores an empty name or a name
            // that is already loading.
            startLoad(filePath);
        }
        else if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent by a receiver when the file
            // lands, if autoplay is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev746621.app851884.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
            // The return value is dropped here; outcomes reach clients only through the DELETED
            // and ERROR broadcasts.
            deleteFromCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentCacheName only when there are unsaved changes. It is called when the last
     * active download finishes and from onDestroy.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            long timeStamp = System.currentTimeMillis();
            startSave(currentCacheName, cacheMap);
        }
    }

    /**
     * There is no separate queue: the save starts at once, and startSave drops the call if a save
     * under the same name is already running.
     */
    private void queueSave(String filePath) {
        startSave(filePath, cacheMap);
    }

    /**
     * Requires a non-empty name, a non-null map and no save already running under that name. The
     * map is registered under the name before the saver starts, because the intent carries only
     * the name. On API 26 and up, ContextCompat.startForegroundService obliges AudioCacheSaver to
     * call startForeground promptly.
     */
    private void startSave(String filePath, AudioCacheMap map) {
        if (filePath != null && filePath.length() > 0 && map != null && !filePath.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filePath, map);
            saveIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", filePath);
            savingFileName = filePath;
            // Stamped before the saver starts, so any change made while it runs is later than
            // lastSaveTime and stays unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Requires a non-empty name that is not already loading. Clearing a matching pendingFileName
     * stops the saver receiver from starting the same load a second time.
     */
    final void startLoad(String filePath) {
        if (filePath != null && filePath.length() > 0 && !filePath.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", filePath);
            loadingFileName = filePath;
            startService(loadIntent);
            if (filePath.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the name from the registry, and a null or empty name is ignored. The
     * registry is a ConcurrentHashMap created on first use and held statically, so registered maps
     * outlive this service instance.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also when nothing has ever been registered.
     */
    public static AudioCacheMap findMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(fileName);
        }

        return result;
    }

    /**
     * Starts a merging load of another cache file unless preferences mark it as not found or it is
     * the current cache. The LOADED reply folds the current map into that file's map, deletes the
     * file and flags it, so a later call skips it. fileName must be non-null.
     */
    public final void loadIfNotMissing(String fileName) {
        if (fileName.length() > 0) {
            boolean notNotFound = true;
            if (fileName.length() > 0) {
                // The key is "notfound_" plus the file name, the same key markNotFound writes. It
                // defaults to false, so a name that was never flagged is loaded.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notNotFound = !preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (notNotFound && !fileName.equals(currentCacheName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", fileName);
                // This flag routes the loader's reply into the merge branch of
                // AudioCacheLoaderReceiver instead of the plain-load branch.
                loadIntent.putExtra("com.mivorio.dev746621.app851884.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * If no map is registered under the name, a new one becomes current at once and a load is
     * started; its LOADED reply comes back here with merge set. A registered map is adopted and
     * given this service's listeners. merge copies entries from the outgoing map into the new or
     * adopted one, when the two differ.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newMap = findMap(fileName);
        if (newMap == null) {
            // Keeps a reference to the outgoing map so its entries can be copied before cacheMap
            // is replaced.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && gathered != null) {
                cacheMap.mergeFrom(gathered);
            }
            cacheMap.statusListener = mapStatusListener;
            // The fresh map is registered under the name before the load starts, so the LOADED
            // reply finds this same map through findMap.
            registerMap(fileName, cacheMap);
            startLoad(fileName);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapStatusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set after the load has started. The LOADED reply only compares names later, so by then
        // it matches and takes the plain-load branch.
        currentCacheName = fileName;
    }

    /**
     * Does nothing when the name is already current. When no cache has been selected yet, the
     * current map's entries are merged into the new one. Otherwise the current map is registered
     * and saved under its own name, and the switch happens without a merge. Example: going from
     * "a" to "b" registers and saves "a", then calls switchCache("b", false). fileName must be
     * non-null.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentCacheName)) {
                    // Already selected
                    return;
                }
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // No cache selected yet: merge the current map into the new one.
                    switchCache(fileName, true);
                    return;
                }
                // Registering before the save lets the saver reach this map by name even after
                // cacheMap points to another map.
                registerMap(currentCacheName, cacheMap);
                queueSave(currentCacheName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Both stamps start at zero, so this is false until the first status change after creation.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores duplicates, so marking a URI twice leaves a single entry.
     */
    private void markQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return (queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri));
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The channel id matches the one created in onCreate. The notification is ongoing, alerts only
     * once and shows no time, so repeated progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already queued, when the file is already cached, or when the
     * download was handed off. Returns false for a null map, a null or empty URI, or no network.
     * Only the hand-off path raises activeDownloadCount and shows the foreground notification.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            // Already queued
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, an entry whose file exists on disk is set READY and announced with
        // ALREADY_IN_CACHE. This check comes before the network test, so cached files are reported
        // even when offline.
        if (!overwrite) {
            if (cacheMap.containsEntry(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // File is already downloaded
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev746621.app851884.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(localIntent);
                    return true;
                }
            }
        }
        boolean online = NetworkState.isAvailable();
        if (!online) {
            return false;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();

        // The count is raised before startForeground. Each finishing reply for a queued URI lowers
        // it by one, and the notification is removed only when it reaches zero.
        ++activeDownloadCount;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure the cache directory exists
        new File(cacheMap.getDirectory()).mkdirs();

        // A fresh path is made and stored in the map, and the intent then reads it back from the
        // map, so both hold the same value.
        String toPath = cacheMap.makeFilePath(fromUri);
        cacheMap.setFilePath(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", autoplay);
        // The cache name tags the download. FileDownloaderReceiver compares it with
        // currentCacheName to decide whether the reply belongs to the map still in use.
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.OVERWRITE", false);
        // The downloader receives text/html as a type to reject.
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html"); // Unacceptable mime types
        downloadIntent.putStringArrayListExtra("com.mivorio.dev746621.app851884.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

        startService(downloadIntent);

        // The URI is marked only after the service has started, so the early isQueued check at the
        // top does not catch a download that is still being set up.
        markQueued(fromUri);

        return true;
    }

    /**
     * Sends CANCEL only while the status is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * reply then sets the status and releases the queue slot in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "com.mivorio.dev746621.app851884.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev746621.app851884.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the map holds the entry and the network is available, even if the file is
     * missing or its deletion is still pending. An existing file is deleted on a FileDeleteTask.
     * On success the entry is unretained and set READY and DELETED is broadcast; on failure ERROR
     * is broadcast. A missing file only resets the entry, with no broadcast.
     */
    public final boolean deleteFromCache(final String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean hasNetwork = NetworkState.isAvailable();
            if (hasNetwork && cacheMap.containsEntry(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    // An effectively final copy of the path for the callback's messages.
                    final String path = filePath;
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cacheMap.setRetained(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    }
                    else {
                        cacheMap.setRetained(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * This accessor and the ones below delegate to the current map. After onDestroy they fall back
     * to CacheItem.empty(), false, "" or no action.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean containsEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsEntry(fromUri);
        }
        return false;
    }

    public final void setRetained(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setRetained(fromUri, value);
        }
    }

    public final void setProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, value);
        }
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no late reply changes state during teardown.
     * saveCurrent then registers the map statically and starts the saver under currentCacheName.
     * Last, the map's listeners are detached, so the map no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sent when a download lands in a map, carrying the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * A generic error with FILE set to "" and no ERROR_MESSAGE extra. broadcastErrorMessage below
     * adds both.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILE", "");
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Writes the persistent "notfound_" flag that loadIfNotMissing reads. Null or empty names are
     * ignored, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Receives status broadcasts from AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * SAVED is the updater's report that a download from a non-current cache has been
         * recorded. Its KEY and PATH extras are the ones FileDownloaderReceiver added when it
         * forwarded the reply.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.KEY");
                if (fromUri != null && fromUri.length() > 0){
                    String toPath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.PATH");

                    // Fire the autoplay intent if autoplay was requested
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that has been cancelled throws here; the
                                // autoplay is then skipped and handling carries on.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI this instance queued releases a slot. Otherwise DOWNLOADED is
                    // still broadcast, but the count and the notification are left alone.
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Reaching zero clamps the count, saves if changed, and removes the
                        // notification by leaving the foreground. CANCELLED and ERROR below
                        // release the slot the same way, without a broadcast.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.KEY");
                if (fromUri != null && fromUri.length() > 0){
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.KEY");
                if (fromUri != null && fromUri.length() > 0){
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receives status broadcasts from FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * isCurrent is true when the download was tagged with the current cache name. Otherwise a
         * reply is handled only if the current map tracks the URI. Example: a download starts
         * under "a" and the user then selects "b". The reply's tag "a" does not equal "b", so it
         * updates "b" only if "b" tracks the URI, and DOWNLOADED is also forwarded to
         * AudioCacheUpdater for "a".
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentCacheName));

            if ("com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Re-marking the URI lets a download that is reported here count as
                        // queued, even if startDownload did not mark it in this instance.
                        markQueued(fromUri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.mivorio.dev746621.app851884.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.mivorio.dev746621.app851884.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.TO_PATH");
                        // A finished file is marked retained and DOWNLOADED in the map, which also
                        // stamps lastChangeTime through the status listener.
                        cacheMap.setRetained(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Fire the autoplay intent if autoplay was requested
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A reply for the current cache counts as queued even when queuedUrls
                        // lacks the URI, so it lowers activeDownloadCount too.
                        boolean wasQueued = isCurrent;
                        if (!wasQueued) {
                            if (isQueued(fromUri)) {
                                wasQueued = true;
                            }
                        }
                        if (wasQueued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            broadcastDownloaded(fromUri, toPath);

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                        else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }

                    // Runs whether or not the branch above ran. The reply's extras are copied into
                    // the updater intent, and the updater records the file in the cache named by
                    // the tag. It answers through AudioCacheUpdaterReceiver, and all three values
                    // must be non-empty.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent(
                                            "com.mivorio.dev746621.app851884.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updaterIntent.putExtra("com.mivorio.dev746621.app851884.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.mivorio.dev746621.app851884.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.mivorio.dev746621.app851884.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev746621.app851884.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        }
                        else {
                            int start = toPath.lastIndexOf('/');
                            if (start < 0) {
                                start = toPath.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                toPath = toPath.substring(start + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(toPath)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so the one notification
                        // updates in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasQueued = isCurrent;
                        if (!wasQueued) {
                            if (isQueued(fromUri)) {
                                wasQueued = true;
                            }
                        }
                        if (wasQueued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        boolean wasQueued = isCurrent;
                        if (!wasQueued) {
                            if (isQueued(fromUri)) {
                                wasQueued = true;
                            }
                        }
                        if (wasQueued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes loader replies. Merging loads come from loadIfNotMissing. Plain loads come from
     * startLoad and are matched by currentCacheName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A merging load whose map is registered folds the current map into it, makes it
            // current under currentCacheName, deletes the source file and flags it as not found.
            // If the name is current or has no registered map, nothing changes and no LOADED
            // broadcast is sent.
            if ("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean modified = false;
                        if (fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            AudioCacheMap newMap = findMap(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = mapStatusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }

                                cacheMap = newMap;
                                // The merged map is registered under the current name, and the
                                // loaded name's entry is removed below, so its entries survive
                                // only in the current cache.
                                registerMap(currentCacheName, cacheMap);

                                // The file is looked up in the app's private files directory and
                                // deleted in the background; the delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // Nothing to do, whatever the result
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                modified = true;

                                if (fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                            }
                        }

                        // Stamping the change makes the next save include the merged entries.
                        if (modified) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentCacheName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app851884.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts only replies that match savingFileName. Each of the three outcomes clears it and
     * then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time is the one the save began at, so changes stamped while it ran
                    // still count as unsaved. Replies whose name differs from savingFileName are
                    // ignored.
                    lastSaveTime = saveStartTime;

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev746621.app851884.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev746621.app851884.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(localIntent);
                    // Cleared so that the next startSave under the same name is accepted.
                    savingFileName = "";

                    // The pending load waits for the save to end, so the saved file is not read
                    // while it is still being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // A cancelled save still frees the way for the pending load.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // After a failed save the pending load still starts, so it is not held up by
                    // the error.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
