/*
 * STAND-IN for the ad service, which is not rebuilt here: it loads and shows no ad, so every call
 * does nothing.
 */
package com.mivorio.dev746621.app851884;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    public static void onInterstitialEvent() {
    }
}
