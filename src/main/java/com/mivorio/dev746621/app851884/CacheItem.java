/*
 * A mutable holder the cache code fills in place; empty() returns a new instance on every call, so
 * changing it never affects another caller's entry.
 */
package com.mivorio.dev746621.app851884;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, its state,
 * whether the file is kept, and the saved playback position in milliseconds.
 */
public class CacheItem {
    public boolean retained;
    /**
     * New and empty entries start in NONE, never null, so callers can compare the state without a
     * null check.
     */
    public CacheState state = CacheState.NONE;
    public String fileName;
    public int progress;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A fresh entry in state NONE, for keys the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
