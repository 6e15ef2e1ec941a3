/*
 * Writes a cache map to the app's private files and reports the result by local broadcast. The map
 * must already be registered with AudioCacheService under the same file name. Both an unknown name
 * and a write failure produce ERROR. The static startForeground helper is shared with
 * AudioCacheUpdater.
 */
package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the private
 * files directory, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev746621.app851884.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services, so each shows this at once.
     */
    static void startForeground(android.app.Service service) {
        // The notification id is fixed, so the saver and the updater post into the same
        // notification slot.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        // Stays ERROR unless a map was found and written without an exception.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE truncates the file, so on success it holds exactly this map.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev746621.app851884.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
