package com.mivorio.dev746621.app851884;

/**
 * Marker of the audio cache service as the screens hold it while bound.
 */
public interface CacheBinding {
}
