/*
 * Formats a playback position given in milliseconds, dropping the part below one second.
 */
package com.mivorio.dev746621.app851884;

import java.util.Locale;

/**
 * Playback times as m:ss, or h:mm:ss from one hour up.
 */
public class TimeFormatter {

    static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 here: 3,725,000 ms is 3725 s, which is 1 h, 62 % 60 = 2 min and 5
            // s, giving "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
