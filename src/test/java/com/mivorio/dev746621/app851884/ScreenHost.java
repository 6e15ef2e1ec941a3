/*
 * Sets up, in a fixed order, the pieces a screen needs. The loopback server starts first. The
 * media shadows' durations and metadata come next, keyed by the exact sources the service will
 * open. Last comes the AudioService, whose binder is registered for any bind to that component.
 * After a screen acts, run drains the started-service queue and advances the main looper,
 * repeating while new starts appear; close clears the port, the service and the
 * LocalBroadcastManager singleton so that a later test does not inherit them.
 */
package com.mivorio.dev746621.app851884;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The host's part for the audio screen tests: it runs the app's own AudioService and hands its
 * binder to the screen's bind, runs the services the screen starts (the AudioService by
 * onStartCommand, the playlist managers' IntentServices on the test thread), and serves the sample
 * tracks' addresses (http://127.0.0.1:18746/...) from a loopback server with their media info.
 */
class ScreenHost implements AutoCloseable {
    /**
     * Same host and port as the addresses in the app's arrays, so the shadows and the server are
     * keyed by the strings the app uses.
     */
    static final String BASE = "http://127.0.0.1:18746/";
    static final String REMOTE = BASE + "sample.mp3";
    /**
     * The live stream's address, ending in ";" exactly as registered below; a different string
     * would find no media info.
     */
    static final String STREAM = BASE + ";";
    /**
     * Served at /7.html until a test sets shoutcastPage otherwise.
     */
    static final String SHOUTCAST_PAGE = "<html><body>7,1,12,50,5,128,Artist - Song</body></html>";
    /**
     * Two episodes pointing at the same server, served at /feed.xml.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description><author>Host</author>"
            + "<pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate><enclosure url=\"" + BASE + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"" + BASE + "ep2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final HttpServer server;
    /** The body served for /7.html; a test may change it. */
    volatile String shoutcastPage = SHOUTCAST_PAGE;

    ScreenHost(String assetFolder) throws Exception {
        server = startServer();
        // Turns a descriptor source into a key made from its offset alone. The descriptor the
        // service later opens on the same asset therefore yields the same key as the one
        // registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(assetFolder + "/sample.ogg");
        // The asset gets a 2000 ms duration and no preparation delay, and the same source gets an
        // artist for metadata reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        // The registrations are keyed by strings, so the descriptor can be closed now.
        afd.close();
        for (String uri : new String[] {REMOTE, STREAM, BASE + "ep1.mp3", BASE + "ep2.mp3"}) {
            // Remote files get 3000 ms and the stream 1000 ms, all with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(uri.equals(STREAM) ? 1000 : 3000, 0));
        }
        DataSource remote = DataSource.toDataSource(REMOTE);
        // Only the remote sample carries artist, album and year metadata.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this one service's binder, so the screen and run work on
        // the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
    }

    private HttpServer startServer() throws Exception {
        HttpServer created = null;
        // Another test JVM may still hold the port for a moment.
        for (int attempt = 0; created == null; attempt++) {
            try {
                created = HttpServer.create(new InetSocketAddress("127.0.0.1", 18746), 0);
            } catch (BindException e) {
                // Attempts 0 to 51 make up to 52 binds with 200 ms between them, about ten seconds
                // in all.
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Only /7.html and /feed.xml have real bodies; every other path gets four bytes labelled
        // audio/mpeg.
        created.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = "audio/mpeg";
            byte[] body;
            if (path.equals("/7.html")) {
                body = shoutcastPage.getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.equals("/feed.xml")) {
                body = FEED.getBytes(StandardCharsets.UTF_8);
                type = "application/rss+xml";
            } else {
                body = new byte[] {0, 1, 2, 3};
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body also ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        created.start();
        return created;
    }

    /**
     * Runs every service the app started since the last call, then the main looper for the given
     * time, until nothing more is started.
     */
    void run(Duration duration) throws Exception {
        Intent intent;
        do {
            // getNextStartedService removes each intent as it returns it, so each start is handled
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (AudioService.class.isAssignableFrom(type)) {
                    // All AudioService starts go to the single instance created in the
                    // constructor.
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Each IntentService start gets a new instance, and onHandleIntent is called
                    // by reflection on the test thread because it is protected. The class must
                    // declare it itself, since getDeclaredMethod does not search superclasses;
                    // starts of any other type are dropped.
                    @SuppressWarnings("unchecked")
                    Service started = Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(started, intent);
                }
            }
            // Runs looper tasks due within the duration. That work may start more services, which
            // peek sees without removing, so the next pass handles them.
            shadowOf(Looper.getMainLooper()).idleFor(duration);
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    void run() throws Exception {
        // Duration.ZERO runs only tasks that are already due.
        run(Duration.ZERO);
    }

    @Override
    public void close() {
        server.stop(0);
        service.onDestroy();
        // Robolectric keeps the support library's LocalBroadcastManager from test to test: drop
        // it, so that a screen left started does not hear the services of later tests.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulling the static field makes the next getInstance build a new manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: removeDialog does not
     * dismiss, onPrepareDialog runs only when a dialog is created, and nothing is saved across a
     * recreate. This shadow leaves showDialog and removeDialog to the platform's Activity code, as
     * on a device. Use with {@code @Config(shadows = {ScreenHost.ManagedDialogs.class,
     * ScreenHost.ManagedDialogsCompat.class})}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // reflector with @Direct reaches Activity's real showDialog, not this shadow, so
            // dialog creation and onPrepareDialog run as the platform does them.
            return reflector(PlatformDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // The same holds for removeDialog, which on the platform also dismisses the dialog.
            reflector(PlatformDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * The same shadow for AppCompatActivity, the screens' first instrumented class, which creates
     * their shadow: naming it makes Robolectric drop the ShadowActivity it bound there for earlier
     * test classes in the same sandbox. It implements no method of its own.
     */
    @Implements(AppCompatActivity.class)
    public static class ManagedDialogsCompat extends ManagedDialogs {
    }

    @ForType(Activity.class)
    interface PlatformDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
