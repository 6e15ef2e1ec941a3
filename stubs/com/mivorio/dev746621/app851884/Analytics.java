/*
 * STAND-IN for the analytics service, which is not rebuilt here: it sends nothing anywhere and
 * only writes each event to the log under the tag "Analytics".
 */
package com.mivorio.dev746621.app851884;

import android.app.Activity;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logCustomEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }

    public static void activityStart(Activity activity, String screen) {
        Log.i(TAG, "start " + screen);
    }

    public static void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
