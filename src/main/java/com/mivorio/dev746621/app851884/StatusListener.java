/*
 * Callback for changes of a cache entry's state, keyed by the entry's key.
 */
package com.mivorio.dev746621.app851884;

/**
 * Told of every actual change of a cache entry's state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
