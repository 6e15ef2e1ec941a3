/*
 * Lets callers check whether a player can seek before calling seekTo.
 */
package com.mivorio.dev746621.app851884;

/**
 * What a player can do beyond start and pause, asked before seeking.
 */
public interface PlaybackControl {

    enum Capability { SEEK_TO }

    boolean supports(Capability c);

    void seekTo(int ms);
}
