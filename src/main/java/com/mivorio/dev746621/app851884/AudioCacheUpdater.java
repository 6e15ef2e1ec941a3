/*
 * Marks one downloaded key in a named cache and writes that cache back to its file. It prefers the
 * live map registered with AudioCacheService; otherwise it loads the file into a fresh map. Every
 * reply carries the key. A SAVED reply also passes back the path, the caller's AUTOPLAY flag and
 * its AUTOPLAY_INTENT.
 */
package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not the selected one: the entry KEY gets the file
 * PATH, is retained and DOWNLOADED, and the cache file AUDIO_CACHE_FILENAME is written again.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.mivorio.dev746621.app851884.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev746621.app851884.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev746621.app851884.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the action check, so an intent that is then ignored still puts up the
        // foreground notification.
        AudioCacheSaver.startForeground(this);
        if (!"com.mivorio.dev746621.app851884.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action gets no reply at all.
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The action is set later, once the outcome is known.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        try {
            // A registered map is the live one; otherwise the cache is read from its file, and a
            // cache never saved starts empty.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                }
                catch (FileNotFoundException e) {
                }
            }
            // The file name is set first, then retained, then the status. setStatus comes last, so
            // a status listener on a live map sees an entry that is already complete.
            map.setFilePath(key, path);
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map came from the live registry, so the file matches it.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            reply.setAction("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            reply.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<android.app.PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        catch (IOException e) {
            e.printStackTrace();
            // A read error other than a missing file also lands here, as do the JSON errors that
            // read wraps.
            reply.setAction("com.mivorio.dev746621.app851884.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
