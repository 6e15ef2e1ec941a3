/*
 * Static checks that hold one application context set by init: isAvailable and canDownload query
 * the ConnectivityManager through it, and isCacheEnabled reads the external storage state without
 * it. Before init both network checks answer true.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage state that decides whether audio may be fetched or cached. Callers pass
 * no Context, so the application context is kept from init, which the base activity and the audio
 * service call in onCreate.
 */
public class NetworkState {
    private static Context appContext;

    static void init(Context context) {
        // The application context is kept even when an Activity is passed, so the static field
        // never holds a screen, and a later call only replaces it.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The active network is connected. True before init, when nothing can be asked.
     */
    public static boolean isAvailable() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The cache lives on external storage, so it works only while that is mounted.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Connected, and not on a metered network.
     */
    public static boolean canDownload() {
        if (!isAvailable()) {
            return false;
        }
        // isAvailable has already returned true before init; this return keeps the null appContext
        // from being used below.
        if (appContext == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, downloading is refused, and any metered network, mobile
        // data for example, blocks it too.
        return manager != null && !manager.isActiveNetworkMetered();
    }
}
