/*
 * Drives the three playlist managers through the same action intents the screens send. It checks
 * the broadcasts they answer with, the status and list their static accessors report, and the file
 * they leave in the app's files dir. listen registers one receiver for all fifteen result actions
 * before each test. run handles an intent on a fresh manager, and delivered idles the main looper
 * so queued local broadcasts reach the receiver, then returns and clears what was collected. serve
 * binds the loopback HTTP server behind the feed addresses but only creates one while the server
 * field is null, so a test that swaps replies stops and nulls it first.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The three playlist managers, driven through their own intents as the screens send them. Audio421005's
 * manager is taken in depth (its real arrays expand a podcast feed served on 127.0.0.1:18746); the two
 * others only along the branches the first one does not take.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot, so class names and action prefixes are appended to it directly.
     */
    private static final String PKG = "com.mivorio.dev746621.app851884.";
    /**
     * Prefix of every extra key the managers read or send, such as FILENAME, SAVE_AFTER_EXPANDING,
     * the four array ids and STATUS.
     */
    private static final String X = PKG + "PlaylistManager.extra.";
    /**
     * Per-manager prefixes: "action." plus a name makes a request, and "broadcast." plus a name
     * makes a result the receiver listens for.
     */
    private static final String MANAGER_420995 = PKG + "Audio420995.PlaylistManager.";
    private static final String MANAGER_421003 = PKG + "Audio421003.PlaylistManager.";
    private static final String MANAGER_421005 = PKG + "Audio421005.PlaylistManager.";
    /**
     * Written as folder/title. template takes the part before the slash as the owner's class name,
     * and the expected description shows the two parts as title and folder.
     */
    private static final String ID_421005 = "Audio421005/playlist_851884_746621_421005";
    /**
     * The second item has no enclosure and is absent from the expected list. The others give their
     * author by a namespaced author element, by dc:creator, or not at all, which the expected rows
     * show as Host One, Guest and the template's creator.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Test Cast</title>"
            + "<image><title>Logo</title><url>http://127.0.0.1:18746/logo.png</url></image>"
            + "<item><title>Ep 1</title><description><![CDATA[<p>First</p>]]></description><author>a@b.c (Plain)</author>"
            + "<itunes:author>Host One</itunes:author><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:18746/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title><description>text only</description></item>"
            + "<item><title>Ep 2</title><dc:creator>Guest</dc:creator><enclosure url=\"http://127.0.0.1:18746/ep2.mp3\"/></item>"
            + "<item><title>Ep 3</title><enclosure url=\"http://127.0.0.1:18746/ep3.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast is stored as the last segment of its action, plus ":" and the STATUS extra
     * when one is present. It is filled on the main looper and emptied by delivered.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Null while this test holds no server; serve keeps trying to bind only while it is null.
     */
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches any filter, and adding the default category also
        // admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Three prefixes times five names gives fifteen actions on one receiver, so each test sees
        // every manager's results in arrival order.
        for (String prefix : new String[] {MANAGER_420995, MANAGER_421003, MANAGER_421005}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, ...Audio421005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with
                // STATUS NOT_FOUND is recorded as PLAYLIST_NOT_LOADED:NOT_FOUND, while
                // PLAYLIST_LOADED without STATUS stays PLAYLIST_LOADED.
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every path with the handler on the port the app's arrays name, waiting while another test holds it. */
    private void serve(HttpHandler handler) throws Exception {
        // Attempts 0 to 60 make at most 61 binds with 500 ms between them, about thirty seconds
        // before the last BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18746), 0);
            } catch (BindException busy) {
                if (attempt == 60) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        // A single context on "/" gives every request path the same handler.
        server.createContext("/", handler);
        server.start();
    }

    private static HttpHandler reply(int code, String body) {
        // The request is ignored. The body length is sent up front, so the response has a fixed
        // length, and close ends the exchange.
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /** Handles the intent on a new manager as its worker thread would, and returns the broadcasts it sent. */
    private String run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs the manager's work on the test thread, so its broadcasts are already
        // queued when delivered idles the looper.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        return delivered();
    }

    private String delivered() {
        // LocalBroadcastManager hands broadcasts over on the main looper; without idling it,
        // received would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        String result = received.toString();
        received.clear();
        return result;
    }

    private Intent action(Class<?> manager, String prefix, String action, String filename) {
        // The intent is explicit to the manager class. The filename may be null, as in the CANCEL
        // request.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", filename);
    }

    /** EXPAND as the screens send it, with one screen's four arrays. */
    private Intent expand(Class<?> manager, String prefix, String screen, boolean save) {
        Intent intent = action(manager, prefix, "EXPAND", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", save);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, TRACK_TYPES becomes track_types and then types, naming
            // Audio421005_track_types, and FILES names Audio421005_track_files. A missing array
            // gives the id 0.
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** The empty list a screen hands over before EXPAND: id, modes and owner, no tracks. */
    private Playlist template(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = id;
        // The owner is PKG plus the part of the id before the slash; an id without a slash makes
        // substring throw.
        builder.ownerClassName = PKG + id.substring(0, id.indexOf('/'));
        Playlist playlist = builder.build();
        // Set after build, so it is the value the expected rows show for an episode with no author
        // of its own.
        playlist.creator = "Default Host";
        return playlist;
    }

    @Test
    public void audio421005LoadsExpandsTheFeedSavesAndGoesStale() throws Exception {
        Class<Audio421005_PlaylistManager> pm = Audio421005_PlaylistManager.class;
        String file = "Audio421005_playlist.json";
        // Nothing has been saved yet, so the first load is expected to report NOT_FOUND both by
        // broadcast and by status.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(pm, action(pm, MANAGER_421005, "LOAD", file)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio421005_PlaylistManager.getStatus(app));

        // The feed must be served, and the empty template set as current, before EXPAND runs,
        // since expansion starts from the current list.
        serve(reply(200, FEED));
        Audio421005_PlaylistManager.setCurrentPlaylist(template(ID_421005));
        // With SAVE_AFTER_EXPANDING true, one request is expected to give both results in that
        // order and to write Audio421005_playlist.json.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(pm, expand(pm, MANAGER_421005, "Audio421005", true)));
        assertEquals(PlaylistStatus.SAVED, Audio421005_PlaylistManager.getStatus(app));
        Playlist expanded = Audio421005_PlaylistManager.getCurrentPlaylist();
        // The three episodes come first, each with the channel title as album and type REMOTE. The
        // bundled asset track from the screen's arrays follows them, and the current index stays
        // -1.
        assertEquals(ID_421005 + "|playlist_851884_746621_421005|Audio421005|Default Host|null|null|null|" + PKG + "Audio421005|SEQUENTIAL|OFF|-1\n"
                + "Ep 1|http://127.0.0.1:18746/ep1.mp3|<p>First</p>|Host One|Test Cast|2024|REMOTE\n"
                + "Ep 2|http://127.0.0.1:18746/ep2.mp3|null|Guest|Test Cast|null|REMOTE\n"
                + "Ep 3|http://127.0.0.1:18746/ep3.mp3|null|Default Host|Test Cast|null|REMOTE\n"
                + "Sample tone|sample.ogg|A short tone bundled with the app|null|null|null|ASSET", PlaylistTest.describe(expanded));

        // Loading the file just written gives a new object whose description equals the expanded
        // one, with the status FRESH.
        assertEquals("[PLAYLIST_LOADED]", run(pm, action(pm, MANAGER_421005, "LOAD", file)));
        assertEquals(PlaylistStatus.FRESH, Audio421005_PlaylistManager.getStatus(app));
        Playlist loaded = Audio421005_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(PlaylistTest.describe(expanded), PlaylistTest.describe(loaded));

        File saved = new File(app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Pushes the saved timestamp back 25 hours, so the plain LOAD action is expected to refuse
        // the file as STALE.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(pm, action(pm, MANAGER_421005, "LOAD", file)));
        assertEquals(PlaylistStatus.STALE, Audio421005_PlaylistManager.getStatus(app));
        assertEquals("the screens' load intent keeps any age", "[PLAYLIST_LOADED]", run(pm, Audio421005_PlaylistManager.createLoadIntent(app, file)));

        Playlist current = Audio421005_PlaylistManager.getCurrentPlaylist();
        // Stopping and nulling the server lets serve bind a new one that answers every path with
        // 404.
        server.stop(0);
        server = null;
        serve(reply(404, "gone"));
        assertEquals("[ERROR:ERROR_EXPANDING]", run(pm, expand(pm, MANAGER_421005, "Audio421005", true)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio421005_PlaylistManager.getStatus(app));
        assertSame("a failed expansion leaves the current list", current, Audio421005_PlaylistManager.getCurrentPlaylist());

        // One kept instance, so the CANCEL given to onStartCommand is seen by the onHandleIntent
        // call that follows on the same manager.
        Audio421005_PlaylistManager manager = Robolectric.buildIntentService(pm).create().get();
        manager.onStartCommand(action(pm, MANAGER_421005, "CANCEL", null), 0, 1);
        manager.onHandleIntent(expand(pm, MANAGER_421005, "Audio421005", true));
        assertEquals("a cancel before the expansion ends it once, as cancelled", "[ERROR:CANCELLED_EXPANDING]", delivered());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio421005_PlaylistManager.getStatus(app));
    }

    @Test
    public void audio420995SavesOnRequestAndCopiesPlainTracks() {
        Class<Audio420995_PlaylistManager> pm = Audio420995_PlaylistManager.class;
        String file = "Audio420995_playlist.json";
        Audio420995_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, both a save and an expansion are expected to fail, each with its
        // own error status.
        assertEquals("[ERROR:ERROR_SAVING]", run(pm, action(pm, MANAGER_420995, "SAVE", file)));
        assertEquals("[ERROR:ERROR_EXPANDING]", run(pm, expand(pm, MANAGER_420995, "Audio420995", false)));

        Audio420995_PlaylistManager.setCurrentPlaylist(template("Audio420995/playlist_851884_746621_420995"));
        // Without SAVE_AFTER_EXPANDING, only EXPANDED is broadcast and no file is written, as the
        // check below confirms.
        assertEquals("[PLAYLIST_EXPANDED]", run(pm, expand(pm, MANAGER_420995, "Audio420995", false)));
        assertEquals(PlaylistStatus.EXPANDED, Audio420995_PlaylistManager.getStatus(app));
        Playlist expanded = Audio420995_PlaylistManager.getCurrentPlaylist();
        // The expanded tracks keep the order of PlaylistTest.build's list, and the third one is a
        // live stream.
        assertTrue(expanded.hasSameOrder(PlaylistTest.build(app, "x")));
        assertEquals("LIVE_STREAM", expanded.getItem(2).type.name());
        assertTrue(!new File(app.getFilesDir(), file).exists());

        assertEquals("[PLAYLIST_SAVED]", run(pm, action(pm, MANAGER_420995, "SAVE", file)));
        assertEquals(PlaylistStatus.SAVED, Audio420995_PlaylistManager.getStatus(app));
        // createLoadIntent reads back the file the SAVE request wrote, and the loaded list matches
        // the expanded one.
        assertEquals("[PLAYLIST_LOADED]", run(pm, Audio420995_PlaylistManager.createLoadIntent(app, file)));
        assertTrue(Audio420995_PlaylistManager.getCurrentPlaylist().matches(expanded));
        // An empty filename is expected to fail as ERROR_LOADING rather than report NOT_FOUND.
        assertEquals("[ERROR:ERROR_LOADING]", run(pm, action(pm, MANAGER_420995, "LOAD", "")));
    }

    @Test
    public void audio421003CancelStopsARunningExpansion() throws Exception {
        Class<Audio421003_PlaylistManager> pm = Audio421003_PlaylistManager.class;
        // requested opens when the manager's feed request reaches the server, and released lets
        // the handler answer. Between the two, the expansion is held mid-request.
        CountDownLatch requested = new CountDownLatch(1), released = new CountDownLatch(1);
        HttpHandler feed = reply(200, FEED);
        serve(exchange -> {
            requested.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            feed.handle(exchange);
        });
        Playlist template = template(ID_421005);
        Audio421003_PlaylistManager.setCurrentPlaylist(template);
        // The Audio421005 screen's arrays and template go to the Audio421003 manager, so a saved
        // file would be named Audio421005_playlist.json.
        Intent expand = expand(pm, MANAGER_421003, "Audio421005", true);
        Audio421003_PlaylistManager manager = Robolectric.buildIntentService(pm, expand).create().get();
        // The worker thread blocks inside the feed request, leaving the test thread free to check
        // status and send CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio421003_PlaylistManager.getStatus(app));
        // While the expansion runs, the manager is expected to report itself busy both loading and
        // saving.
        assertTrue(Audio421003_PlaylistManager.isBusyLoading(app) && Audio421003_PlaylistManager.isBusySaving(app));
        // CANCEL goes to the same instance the worker is running, with start id 2.
        manager.onStartCommand(new Intent(MANAGER_421003 + "action.CANCEL", null, app, pm), 0, 2);
        // Released only after CANCEL, so the feed answer arrives when the expansion is already
        // cancelled.
        released.countDown();
        worker.join(20000);
        // The worker has finished by now, so idling the looper delivers everything it broadcast.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", delivered());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio421003_PlaylistManager.getStatus(app));
        assertSame(template, Audio421003_PlaylistManager.getCurrentPlaylist());
        assertTrue(!new File(app.getFilesDir(), "Audio421005_playlist.json").exists());

        // This is the same instance as the cancelled expansion, so this LOAD is expected to end as
        // cancelled too. run's fresh manager on the next line loads normally.
        manager.onHandleIntent(action(pm, MANAGER_421003, "LOAD", "Audio421005_playlist.json"));
        assertEquals("a cancelled manager cancels what follows", "[ERROR:CANCELLED_LOADING]", delivered());
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(pm, Audio421003_PlaylistManager.createLoadIntent(app, "none.json")));
    }
}
