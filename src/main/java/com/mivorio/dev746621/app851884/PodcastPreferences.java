/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The user's playback settings, from the default shared preferences.
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        // A missing preference gives STREAM; an unknown stored name makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
