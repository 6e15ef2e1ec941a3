/*
 * Tests the file downloader and the audio-cache services under Robolectric against a loopback HTTP
 * server that counts requests, records each Accept header and serves 5000 bytes of 7s, or for
 * paths starting with /slow sends half of a declared 10000 bytes and then waits on a latch.
 * Services the code under test starts are taken with next() and run with run(), which calls
 * onHandleIntent directly on the test thread and then idles the main looper so local broadcasts
 * reach the receivers registered by record(). Those receivers append to got in delivery order, and
 * got(prefix) reduces them to action suffixes for comparison. Services made by bound() are
 * destroyed in tearDown, which also opens the release latch before stopping the server.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download and audio-cache services, driven by Intent and by binding as the app joins them,
 * against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is this prefix plus a suffix: X for extras, FD for
     * FileDownloader actions and broadcasts, AC for AudioCache ones, so FD + "broadcast.ERROR"
     * names the downloader's error broadcast.
     */
    static final String P = "com.mivorio.dev746621.app851884.";
    static final String X = P + "extra.";
    static final String FD = P + "FileDownloader.";
    static final String AC = P + "AudioCache.";

    Application app;
    HttpServer server;
    String base;
    /**
     * Served as every response body and filled with 7 in setUp; its length of 5000 is the byte
     * count the progress and notification assertions expect.
     */
    final byte[] mp3 = new byte[5000];
    /**
     * Incremented once per request the server handles, so a test can prove a file was answered
     * from disk when the count does not rise.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on the server's pool threads and read on the test thread, hence the copy-on-write
     * list.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Counted down once a slow response has flushed its first half, which tells the test the
     * download is under way and unfinished.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds a slow response open after its first half until the test counts it down; tearDown also
     * counts it down so no handler thread is left waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> got = new ArrayList<>();
    final List<AudioCacheService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance for the process: each test gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        NetworkState.init(app);
        // AsyncTask work runs inline on the calling thread, so it has finished when the triggering
        // call returns and only main-looper posts remain to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(mp3, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a slow response waiting on release
        // cannot hold back another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Pages ending in .html are labelled text/html so a download can be refused by MIME
            // type; everything else is labelled audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A slow path declares 10000 bytes but sends only 5000 before waiting, so the client
            // cannot treat the body as complete until release opens.
            exchange.sendResponseHeaders(200, slow ? 2 * mp3.length : mp3.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mp3);
                if (slow) {
                    // The flush pushes the first half to the client before requested is signalled;
                    // the wait is bounded at 10 seconds so a test that never releases does not
                    // hang the server thread for ever.
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(mp3);
                }
            }
            catch (InterruptedException e) {
                // The handler interface cannot throw InterruptedException, so it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Destroying the bound services lets each one release what it holds before the next test
        // builds fresh instances.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        release.countDown();
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * IntentFilter matching requires every category of the intent to appear in the filter, so
     * CATEGORY_DEFAULT is listed to admit broadcasts that carry it.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    void record(String... actions) {
        // Registered on this test's own LocalBroadcastManager instance, which setUp resets, so
        // receivers from earlier tests cannot add to got.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter(actions));
    }

    /**
     * Keeps the order of got and strips the prefix, so FD + "broadcast.PROGRESS" becomes
     * "PROGRESS"; actions without the prefix are skipped.
     */
    List<String> got(String prefix) {
        List<String> result = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().startsWith(prefix)) {
                result.add(intent.getAction().substring(prefix.length()));
            }
        }
        return result;
    }

    /**
     * LocalBroadcastManager delivers sendBroadcast through a handler on the main looper, so
     * broadcasts only reach got after this runs pending tasks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes and returns the oldest service intent the app started, or null when none is waiting.
     */
    Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the next service the app started, as the system would, then delivers its broadcasts. */
    Intent runNext() throws Exception {
        Intent intent = next();
        run(intent);
        return intent;
    }

    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name an IntentService
        // explicitly; getDeclaredMethod needs onHandleIntent declared on that class itself.
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Calling onHandleIntent here does the whole job synchronously on the test thread instead
        // of on the service's worker looper.
        handle.invoke(service, intent);
        service.onDestroy();
        idle();
    }

    /** A service created by the system and reached through its binder, as the screens hold it. */
    AudioCacheService bound() {
        // Like the screens, the test works with the instance returned through the binder's
        // serviceRef; it is recorded so tearDown can destroy it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    /**
     * Returns null while no download notification is posted under that id, which the tests use to
     * check it was removed.
     */
    Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Moves both the wall clock and the main looper's clock on by 5 ms, so the next change happens
     * strictly after the previous save by either clock.
     */
    static void tick() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    @Test
    public void fileDownloaderWritesReportsRefusesAndKeeps() throws Exception {
        // All four downloader outcomes are recorded so an unexpected ERROR or a missing PROGRESS
        // shows up in the list compared below.
        record(FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS", FD + "broadcast.DOWNLOADED", FD + "broadcast.ERROR");
        File to = new File(app.getFilesDir(), "a.mp3");
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "/a.mp3").putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "KEY", "mine");
        // The run is synchronous, so the file and every broadcast exist as soon as it returns.
        run(request);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), got(FD + "broadcast."));
        // Every broadcast echoes the caller's KEY and FROM_URI, which lets a receiver match it to
        // its own request.
        for (Intent intent : got) {
            assertEquals("mine", intent.getStringExtra(X + "KEY"));
            assertEquals(base + "/a.mp3", intent.getStringExtra(X + "FROM_URI"));
        }
        // Index 1 is the PROGRESS broadcast; both counts are 5000, the full body and the declared
        // Content-Length.
        assertEquals(5000, got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(5000, got.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        // DOWNLOADED reports the absolute path, while the request gave it as built from
        // getFilesDir.
        assertEquals(to.getAbsolutePath(), got.get(2).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(mp3, Files.readAllBytes(to.toPath()));
        // The ACCEPT_HEADER extra reaches the server as the request's Accept header.
        assertEquals("audio/*", accepts.get(0));

        // An HTML page offered where text/html is unacceptable: ERROR and no file.
        got.clear();
        File page = new File(app.getFilesDir(), "b.mp3");
        // The server labels page.html as text/html, which this request lists as unacceptable.
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + "/page.html").putExtra(X + "TO_PATH", page.getPath())
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), got(FD + "broadcast."));
        // Besides the ERROR broadcast, no file is left at the target path.
        assertFalse(page.exists());

        // OVERWRITE=false keeps the file there, without fetching.
        got.clear();
        Files.write(to.toPath(), "old".getBytes());
        // Copying request keeps its URI, path and key; the file already holds "old", so with
        // OVERWRITE false only DOWNLOADED is broadcast.
        run(new Intent(request).putExtra(X + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), got(FD + "broadcast."));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        // Two requests: the first download and the HTML page; the kept file caused none.
        assertEquals(2, hits.get());
    }

    @Test
    public void downloadActionFetchesNotifiesAndAutoplays() throws Exception {
        AudioCacheService service = bound();
        record(AC + "broadcast.STATUS_CHANGE", AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE");
        // The notification is captured while PROGRESS is delivered, because it is removed once the
        // download ends.
        final Notification[] shown = new Notification[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = downloadNotification();
            }
        }, filter(FD + "broadcast.PROGRESS"));
        // Sent by the service as the autoplay step; the broadcast list checked at the end shows it
        // was fired.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), 0);
        String uri = base + "/a.mp3";

        service.onStartCommand(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The entry is QUEUED and a foreground notification is up before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs the FileDownloader the service started; its broadcasts drive the cache entry to
        // DOWNLOADED.
        runNext();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.retained);
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        // Three status changes, QUEUED, DOWNLOADING and DOWNLOADED, then the cache's own
        // DOWNLOADED with the file path.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED"), got(AC + "broadcast."));
        assertEquals("QUEUED", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals("DOWNLOADING", got.get(1).getStringExtra(X + "STATUS"));
        assertEquals("DOWNLOADED", got.get(2).getStringExtra(X + "STATUS"));
        // The FILE extra of a status change carries the source URI, not the local path.
        assertEquals(uri, got.get(2).getStringExtra(X + "FILE"));
        assertEquals(file.getAbsolutePath(), got.get(3).getStringExtra(X + "TO_PATH"));
        // Captured mid-download: title "Downloading", the file's name as text, and progress equal
        // to its maximum, 5000 bytes.
        assertEquals("Downloading", shown[0].extras.getString(Notification.EXTRA_TITLE));
        assertEquals(file.getName(), shown[0].extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5000, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5000, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // When the download ends the service leaves the foreground and the download notification
        // is removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A status set again unchanged is not broadcast; the file on disk answers a second request.
        got.clear();
        // The entry is already DOWNLOADED, so this repeats the state and adds nothing to got.
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // With the file on disk no downloader is started and the server sees no new request; the
        // entry moves to READY and ALREADY_IN_CACHE reports the path.
        assertTrue(service.startDownload(uri, false, false, null));
        idle();
        assertNull(next());
        assertEquals(1, hits.get());
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), got(AC + "broadcast."));
        assertEquals("READY", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals(file.getAbsolutePath(), got.get(1).getStringExtra(X + "TO_PATH"));
        assertNull(downloadNotification());
    }

    @Test
    public void noNetworkRefusesDownload() throws Exception {
        AudioCacheService service = bound();
        // The active network is reported as disconnected Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The refusal returns false before any entry, service or notification is created.
        assertFalse(service.startDownload(base + "/a.mp3", false, false, null));
        assertFalse(service.containsEntry(base + "/a.mp3"));
        assertNull(next());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        AudioCacheService service = bound();
        record(FD + "broadcast.CANCELLED", FD + "broadcast.DOWNLOADED", FD + "broadcast.ERROR");
        // A slow path keeps the download open until release, giving the cancels time to arrive
        // mid-transfer.
        String uri = base + "/slow.mp3";
        // The downloader's intent is taken but not run, so the cancel below is queued after it.
        assertTrue(service.download(uri));
        Intent download = next();
        // Queued: the cancel goes to the downloader, which gets it after the download request.
        service.cancelDownload(uri);
        Intent cancel = next();
        assertEquals(FD + "action.CANCEL", cancel.getAction());
        // Unlike run(), onStartCommand hands the intent to the service's worker looper, so the
        // download proceeds on that looper's thread while the test goes on.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // Waits until the server has sent the first half, so the download is in progress when the
        // checks below run.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers the DOWNLOADING broadcast so the cache entry shows that state.
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);
        // a second download waits behind the first, and outlives its cancel
        assertTrue(service.download(base + "/b.mp3"));
        // Delivered as start id 2, it waits in the worker's queue behind the slow download.
        downloader.onStartCommand(next(), 0, 2);
        // A second cancel of the same URI again starts a CANCEL intent; it is checked and never
        // delivered.
        service.cancelDownload(uri);
        assertEquals(FD + "action.CANCEL", next().getAction());

        // The first cancel arrives as start id 3; the service has not stopped itself because
        // queued work remains.
        downloader.onStartCommand(cancel, 0, 3);
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        // Waits until the worker looper has drained: the slow download ends cancelled and b.mp3 is
        // then fetched.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        idle();
        // Two CANCELLED broadcasts, then b.mp3 completes, so cancelling one URI left the other
        // download alone.
        assertEquals(Arrays.asList("CANCELLED", "CANCELLED", "DOWNLOADED"), got(FD + "broadcast."));
        assertEquals(download.getStringExtra(X + "TO_PATH"), got.get(1).getStringExtra(X + "TO_PATH"));
        // The partly written file for the cancelled URI is not left on disk.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(base + "/b.mp3").state);
        assertNull(downloadNotification());
        // Cancelling an entry already CANCELLED starts no further service.
        service.cancelDownload(uri);
        assertNull(next());

        downloader.onDestroy();

        // a cancel of everything, with no extras at all
        got.clear();
        // A CANCEL without FROM_URI or other extras, on a fresh downloader, still answers with a
        // single CANCELLED broadcast.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(new Intent(FD + "action.CANCEL"), 0, 1);
        idle();
        assertEquals(Arrays.asList("CANCELLED"), got(FD + "broadcast."));
    }

    @Test
    public void deleteActionRemovesFileOrReportsError() throws Exception {
        AudioCacheService service = bound();
        record(AC + "broadcast.DELETED", AC + "broadcast.ERROR");
        // This URI is never fetched; the entry and its empty file are set up by hand.
        String uri = "http://127.0.0.1/x.mp3";
        String path = service.cacheMap.makeFilePath(uri);
        service.cacheMap.setFilePath(uri, path);
        service.setRetained(uri, true);
        // The cache directory may not exist yet, so its parent is created before the empty file is
        // written.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        // DELETE removes the file, broadcasts DELETED with its path, clears retained and returns
        // the entry to READY.
        service.onStartCommand(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        idle();
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("DELETED"), got(AC + "broadcast."));
        assertEquals(path, got.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(service.getCacheItem(uri).retained);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);

        // A directory that is not empty cannot be deleted.
        got.clear();
        String stuck = "http://127.0.0.1/y.mp3";
        // A second URI points at the same path, where the first test's file was deleted.
        service.cacheMap.setFilePath(stuck, path);
        // Making path/child turns path into a directory that is not empty, which File.delete
        // cannot remove.
        new File(path, "child").mkdirs();
        service.onStartCommand(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", stuck), 0, 2);
        idle();
        assertEquals(Arrays.asList("ERROR"), got(AC + "broadcast."));
        // The error names the path it could not remove.
        assertEquals("Unable to delete " + path, got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void saveAndLoadCache() throws Exception {
        AudioCacheService service = bound();
        record(AC + "broadcast.SAVED", AC + "broadcast.LOADED");
        // what was gathered before any cache was named goes into the first one
        service.setStatus("http://127.0.0.1/early.mp3", CacheItem.CacheState.QUEUED);
        // Naming the cache starts a service; running it binds the cache to t1.dat and keeps the
        // early entry.
        service.selectCache("t1.dat");
        runNext();
        assertTrue(service.containsEntry("http://127.0.0.1/early.mp3"));
        String uri = "http://127.0.0.1/s.mp3";
        // A stored path that the load below rebases onto the cache directory.
        service.cacheMap.setFilePath(uri, "/any/s.mp3");
        service.setRetained(uri, true);
        service.setProgress(uri, 1234);
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver; runNext runs it and returns its intent for the class
        // check.
        service.onStartCommand(new Intent(AC + "action.SAVE_CACHE"), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
        assertEquals(Arrays.asList("SAVED"), got(AC + "broadcast."));
        assertEquals("t1.dat", got.get(0).getStringExtra(X + "FILENAME"));
        // The cache is written to the app's private files under the selected name.
        assertTrue(app.getFileStreamPath("t1.dat").exists());

        Intent onlyIfChanged = new Intent(AC + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(next());
        tick();
        // After tick this change is later than the last save, so the next ONLY_IF_CHANGED save
        // does run, writing q.mp3 to the file.
        service.setStatus("http://127.0.0.1/q.mp3", CacheItem.CacheState.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 3);
        runNext();

        // Loading: the file's entries win over the memory's, entries only in memory are kept.
        got.clear();
        // In-memory progress 999 differs from the 1234 saved to the file.
        service.setProgress(uri, 999);
        service.setStatus("http://127.0.0.1/m.mp3", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(AC + "action.LOAD_CACHE"), 0, 4);
        runNext();
        assertEquals(Arrays.asList("LOADED"), got(AC + "broadcast."));
        CacheItem item = service.getCacheItem(uri);
        // Progress, retained and state come from the file, and the path is rebuilt as the cache
        // directory plus the file's name, not the saved "/any/s.mp3".
        assertEquals(1234, item.progress);
        assertTrue(item.retained);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(service.cacheMap.getDirectory() + "/s.mp3", service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://127.0.0.1/q.mp3").state);
        assertTrue(service.containsEntry("http://127.0.0.1/m.mp3"));
    }

    @Test
    public void downloadForAnotherCacheGoesThroughUpdater() throws Exception {
        AudioCacheService service = bound();
        record(AC + "broadcast.DOWNLOADED");
        // Runs the load for c1.dat so the download below is recorded under that cache.
        service.selectCache("c1.dat");
        runNext();
        String uri = base + "/a.mp3";
        assertTrue(service.download(uri));
        // Held back so the download finishes only after another cache has been selected.
        Intent download = next();

        // Selecting another cache saves the outgoing one under its name, then loads the new one.
        service.selectCache("c2.dat");
        Intent save = runNext();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("c1.dat", save.getStringExtra(X + "FILENAME"));
        // The saved c1 file already holds the entry, still QUEUED.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("c1.dat").toPath())).contains("QUEUED"));
        // The second service started loads c2.dat.
        assertEquals("c2.dat", runNext().getStringExtra(X + "FILENAME"));

        // With c2 selected, the finished download is handed to AudioCacheUpdater instead of being
        // written into the current map.
        run(download);
        Intent update = runNext();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(Arrays.asList("DOWNLOADED"), got(AC + "broadcast."));
        // The entry does not appear in c2, and the download notification is gone.
        assertFalse(service.containsEntry(uri));
        assertNull(downloadNotification());

        // Back to c1 as read from its file: the download is recorded there.
        AudioCacheService.registerMap("c1.dat", null);
        service.selectCache("c1.dat");
        // As in the switch above, the first run saves c2 and the second loads c1 from its file.
        runNext();
        runNext();
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.retained);
        // The updater wrote the download into c1's file: DOWNLOADED, retained, and the file
        // exists.
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void loadIfNotMissingMergesOnceAndSkipsMissing() throws Exception {
        AudioCacheService service = bound();
        record(AC + "broadcast.LOADED");
        service.selectCache("m.dat");
        runNext();
        service.setStatus("http://127.0.0.1/mine.mp3", CacheItem.CacheState.QUEUED);
        // A separate map, given no directory, holds an entry the service's map lacks.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://127.0.0.1/other.mp3", "/any/other.mp3");
        other.setStatus("http://127.0.0.1/other.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerMap("o.dat", other);
        // The saver writes the map registered under o.dat to that file; unregistering it
        // afterwards leaves the file as its only copy.
        run(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "o.dat"));
        AudioCacheService.registerMap("o.dat", null);

        // The file exists, so a loader is started asking to merge it into the current cache and
        // then delete it.
        service.loadIfNotMissing("o.dat");
        assertTrue(runNext().getBooleanExtra(X + "MERGE_AND_DELETE", false));
        assertEquals(Arrays.asList("LOADED"), got(AC + "broadcast."));
        // The merge adds the file's entry and keeps the one already in memory.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("http://127.0.0.1/other.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://127.0.0.1/mine.mp3").state);
        assertFalse(app.getFileStreamPath("o.dat").exists());
        // The file was deleted by the merge, so a second call starts nothing.
        service.loadIfNotMissing("o.dat");
        assertNull(next());

        // For a file that never existed the first call still starts a loader; once that has run, a
        // second call starts nothing.
        service.loadIfNotMissing("gone.dat");
        runNext();
        service.loadIfNotMissing("gone.dat");
        assertNull(next());
    }
}
