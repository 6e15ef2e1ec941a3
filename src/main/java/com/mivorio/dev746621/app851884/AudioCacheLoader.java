/*
 * Loads a saved audio cache map on the IntentService worker thread and announces the outcome by
 * local broadcast. The file name arrives in the FILENAME extra. The file is read into a fresh
 * AudioCacheMap with no delete listener, and that map is registered with AudioCacheService only
 * when the read succeeds. The reply's action ends in the result word and carries back the file
 * name and the caller's MERGE_AND_DELETE flag.
 */
package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the private files directory, registers the map under that
 * name with AudioCacheService, and replies LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev746621.app851884.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev746621.app851884.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            // Registered before the reply, which looks the map up by this name.
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // A cache that was never saved is reported separately from a read error, and nothing
            // is registered.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            // Also reached for malformed JSON or an unknown state name, because read wraps both in
            // IOException. The map is then not registered.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev746621.app851884.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request did not set it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
