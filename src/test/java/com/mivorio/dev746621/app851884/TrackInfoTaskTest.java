/*
 * Drives the background tasks that load track details and checks the results and errors they
 * report to their listeners. The stream task fetches a status page from a local HTTP server. It
 * parses the page's comma-separated numbers and title, and signals an unreadable page or a refused
 * connection with a negative code before handing over an empty track. The asset and remote tasks
 * run against Robolectric's metadata retriever, which is primed to throw, so each must still
 * report a null result. For the asset task, the descriptor must also be closed. Every task is
 * executed, awaited and then followed by an idle main looper, so listener calls are recorded
 * before assertions.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records the listener calls in order, checking each comes on the main thread. */
    static class Recorder implements StreamInfoTask.TrackLoadListener, TrackInfoListener {
        /**
         * Every listener call in arrival order; the tests compare its toString, so the order of
         * error and result calls is part of what they check.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last track and metadata handed over, kept so tests can inspect values and identity
         * after the calls.
         */
        TrackMetadata track;
        MediaMetadata media;

        private void record(String call) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add(call);
        }

        @Override
        public void onTrackLoaded(TrackMetadata result) {
            track = result;
            record("loaded");
        }

        @Override
        public void onResult(String url, int code) {
            record(url + " " + code);
        }

        @Override
        public void onTrackInfoLoaded(MediaMetadata metadata) {
            media = metadata;
            record("info");
        }
    }

    /**
     * Starts the task, waits up to ten seconds for its background work (get throws on timeout or
     * failure), then idles the main looper so the listener callbacks posted from it have run.
     */
    private static void run(TrackInfoTask task, Object param) throws Exception {
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsShoutcastPageAndReportsBadPagesAndIoErrors() throws Exception {
        // Held in a one-element array so the server handler reads the current body and the test
        // can swap the page between requests. The body holds seven comma-separated fields; the
        // last is the song title, which keeps its own comma and an escaped ampersand.
        final String[] page = {"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,9,100,2,128,Artist - Song, Live &amp; Loud</body></html>"};
        // Captures the User-Agent header of the last request for the check below.
        final String[] userAgent = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The task is given the stream URL, yet the server answers only /7.html, so the task
            // must build the status page address from the stream's host and port.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
            Recorder good = new Recorder();
            run(new StreamInfoTask(good), stream);
            assertEquals("[loaded]", good.calls.toString());
            assertEquals(3, good.track.currentListeners);
            assertEquals(1, good.track.streamStatus);
            assertEquals(9, good.track.peakListeners);
            assertEquals(100, good.track.maxListeners);
            assertEquals(2, good.track.uniqueListeners);
            assertEquals(128, good.track.bitrate);
            // The title keeps everything after the sixth comma, and &amp; comes back as a plain
            // ampersand.
            assertEquals("Artist - Song, Live & Loud", good.track.getSongTitle());
            assertTrue(userAgent[0].startsWith("Mozilla/"));

            // A page without the number list makes the task report code -3 and then still call
            // onTrackLoaded.
            page[0] = "<html><head><title>Stream</title></head><body>Welcome, listener</body></html>";
            Recorder bad = new Recorder();
            run(new StreamInfoTask(bad), stream);
            assertEquals("[" + stream + " -3, loaded]", bad.calls.toString());
            // The empty track is a shared instance, so identity is checked rather than field
            // values.
            assertSame(TrackMetadata.empty(), bad.track);
        } finally {
            server.stop(0);
        }

        // Binding and then closing a socket gives a local port with nothing listening, so the
        // request below is refused and reported with code -1.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/;";
        closed.close();
        Recorder down = new Recorder();
        run(new StreamInfoTask(down), refused);
        assertEquals("[" + refused + " -1, loaded]", down.calls.toString());
        assertSame(TrackMetadata.empty(), down.track);
    }

    @Test
    public void assetAndRemoteInfoGiveNullWhenTheRetrieverFails() throws Exception {
        String url = "http://127.0.0.1:18746/sample.mp3";
        // Primes the shadow retriever to throw when its data source is set to this URL with an
        // empty header map; nothing listens on this port.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
        Recorder remote = new Recorder();
        run(new RemoteInfoTask(remote), url);
        // Even on failure the listener is called exactly once, with null metadata.
        assertEquals("[info]", remote.calls.toString());
        assertNull(remote.media);

        // A real 16-byte file gives the task a genuine file descriptor to pass to the retriever.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Robolectric cannot close a real descriptor on this JDK, so the close is only recorded.
        final boolean[] closed = new boolean[1];
        // Only the close call is recorded, so the check below can tell whether the task closed the
        // descriptor.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 16) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The exception is keyed to this descriptor with offset 0 and length 16, the same range
        // the wrapper declares.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0L, 16L), new IllegalArgumentException());
        Recorder asset = new Recorder();
        run(new AssetInfoTask(asset), afd);
        assertEquals("[info]", asset.calls.toString());
        assertNull(asset.media);
        // The task must close the descriptor even when reading metadata failed.
        assertTrue(closed[0]);
    }
}
