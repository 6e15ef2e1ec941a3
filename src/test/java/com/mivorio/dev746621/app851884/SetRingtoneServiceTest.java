/*
 * Checks that the ringtone service copies a bundled asset or a downloaded file into the device's
 * audio store and makes it the default sound of the requested kind. It also checks that a missing
 * asset is reported as an error instead. A local HTTP server supplies the remote track. Each
 * request runs the service synchronously through setAs, which drains the main looper so the
 * service's local broadcast reaches the recording receiver before the next request starts. The
 * test then reads the stored bytes and MediaStore rows back through the content resolver.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra and action name; the receiver strips it, so a reply is recorded
     * as a bare name such as "RINGTONE_SET".
     */
    private static final String S = "com.mivorio.dev746621.app851884.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one request to completion: handleIntent executes the service body on the test thread,
     * and idling the main looper delivers any broadcast it posted, so replies arrive in the same
     * order as the calls.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio420995")
                .putExtra(S + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesTrackAndSetsItAsRingtoneNotificationOrAlarmSound() throws Exception {
        // Each entry is the action suffix plus the ringtone type extra: TYPE_RINGTONE gives
        // "RINGTONE_SET 1", and the failed TYPE_ALARM request gives "ERROR 4".
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // The filter also lists the default category, so replies that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(S.length()) + " " + intent.getIntExtra(S + "RINGTONE_TYPE", 0));
            }
        }, filter);
        // A few bytes served as the remote track and later compared byte for byte with what was
        // stored.
        final byte[] mp3 = {'I', 'D', '3', 4, 0, 0};
        // Port 0 lets the system pick a free port; the URL is built from the actual port after
        // start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample.mp3", exchange -> {
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        try {
            setAs(new AudioItem("sample.ogg", "Sample tone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
            String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/sample.mp3";
            setAs(new AudioItem(remote, "Remote sample", null, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
            // No asset by this name exists in the folder, so this request must end in ERROR and
            // leave the alarm default unset.
            setAs(new AudioItem("missing.ogg", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopped in finally so a failing request cannot leave the port bound for later tests.
            server.stop(0);
        }
        assertEquals("[RINGTONE_SET 1, RINGTONE_SET 2, ERROR 4]", replies.toString());

        // Each stored sound is a MediaStore audio entry in its public folder, and the default of its kind.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets().open("Audio420995/sample.ogg")) {
            assertArrayEquals(asset.readAllBytes(), read(ringtone));
        }
        // The columns come back in the order row asks for them: folder, file name, title, MIME
        // type, then the ringtone, notification and alarm flags, where only the requested kind is
        // 1.
        assertEquals("Ringtones|sample.ogg|Sample tone|audio/ogg|1|0|0", row(ringtone));
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(mp3, read(notification));
        assertEquals("Notifications|sample.mp3|Remote sample|audio/mpeg|0|1|0", row(notification));
        // The failed alarm request must not have set any default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Reads the whole stored entry through the content resolver, the same path any app would use
     * to play it.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the requested columns of the single row behind the URI, joined with "|" in the order
     * of the columns array; the test fails if the URI has no row.
     */
    private String row(Uri uri) {
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                values.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            return values.toString();
        }
    }
}
