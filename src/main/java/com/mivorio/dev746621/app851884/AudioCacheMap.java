/*
 * Holds one cache's entries in insertion order and is shared across threads, so every method that
 * touches the entries is synchronized on the map. Any setter called with an unknown key quietly
 * adds a blank CacheItem for it. Actual state changes are reported to statusListener. The whole
 * map round-trips through write and read as a single JSON object, and mergeFrom combines two maps
 * without overwriting entries this map already has.
 */
package com.mivorio.dev746621.app851884;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries, keyed by source URI. The files live in one directory on external storage;
 * an entry keeps only its file's name. AudioCacheSaver and AudioCacheLoader store the map as JSON.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteResultListener deleteListener;

    /**
     * The LinkedHashMap keeps insertion order, so write emits entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create in two steps, so callers must already hold the map's lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries that this map lacks.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock, so it can change again while this map is
            // filled. New CacheItem objects receive copies of the fields; the other map's items
            // are never shared.
            others = new HashMap<>(other.entries);
        }
        for (Map.Entry<String, CacheItem> e : others.entrySet()) {
            // Keys already present keep their own data. Example: if both maps hold key A, this
            // map's A is left untouched.
            if (!entries.containsKey(e.getKey())) {
                CacheItem from = e.getValue();
                CacheItem item = entry(e.getKey());
                item.retained = from.retained;
                item.state = from.state;
                item.fileName = from.fileName;
                item.progress = from.progress;
            }
        }
    }

    synchronized boolean containsEntry(String key) {
        return entries.containsKey(key);
    }

    /**
     * The entry has a file name, so a download was requested or done.
     */
    synchronized boolean isTracked(String key) {
        CacheItem item = entries.get(key);
        // A null or empty file name counts as untracked, for example an entry that setStatus alone
        // created.
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = entries.get(key);
        // An unknown key gets CacheItem.empty() rather than null, and no entry is created.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file of a tracked key, or else the argument taken as a file name in the cache
     * directory. "" for null or empty.
     */
    synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        String fileName = isTracked(keyOrFileName) ? entries.get(keyOrFileName).fileName : keyOrFileName;
        return getDirectory() + "/" + fileName;
    }

    synchronized void setFilePath(String key, String path) {
        // Only the last path segment is kept: ".../audio_cache/f.mp3" becomes "f.mp3". A path with
        // no '/' is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        entry(key).fileName = path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A path in the cache directory named after the key's hash, with the URL's extension.
     */
    String makeFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A name-based UUID is deterministic, so the same key always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        return getDirectory() + "/" + name + (extension.length() > 0 ? "." + extension : "");
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev746621.app851884/files/audio_cache";
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Tells the status listener only when the state actually changes.
     */
    synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        // Setting the same state twice does nothing, so the listener never sees a repeat. The
        // listener runs while the map's lock is held.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setRetained(String key, boolean retained) {
        entry(key).retained = retained;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Writes {"entries":[{"key","fileName","state","retained","progress"}]}.
     */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                list.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("retained", item.retained)
                        .put("progress", item.progress));
            }
            // Encoded as UTF-8 in one write. The caller owns the stream and closes it.
            out.write(new JSONObject().put("entries", list).toString().getBytes("UTF-8"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries of the text that write produced.
     */
    synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray list = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                // Entries are added, or overwritten by key, on top of what the map already holds;
                // read never clears the map first.
                CacheItem item = entry(json.getString("key"));
                // A missing fileName stays null, a missing state becomes NONE, a missing retained
                // becomes false and a missing progress becomes 0.
                item.fileName = json.optString("fileName", null);
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                item.retained = json.optBoolean("retained");
                item.progress = json.optInt("progress");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // An unknown state name from valueOf surfaces as IOException, the same as a JSON
            // error. Entries parsed before the failure stay in the map.
            throw new IOException(e);
        }
    }
}
