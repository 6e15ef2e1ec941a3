/*
 * STAND-IN for the ad service's interstitial timing constants. No interstitial is ever shown, so
 * the helper runs a pending operation at once.
 */
package com.mivorio.dev746621.app851884;

public class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_DISMISS_OR_HIDE = 3;
}
