/*
 * Base for interstitial ad helpers. showInterstitial stores a follow-up action and runs it at the
 * point the subclass's getState picks: before the ad is shown, after it is shown, on dismissal, or
 * on dismissal or hide. Each run is reported to AdHelper. Subclasses provide loading and showing
 * and call onDismissed and onHidden from their ad callbacks. Static helpers pause AudioService
 * while an ad is up: initAudioService asks it to pause and captures the playing item from the
 * PAUSED broadcast, and restoreAudio resumes that item.
 */
package com.mivorio.dev746621.app851884;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class InterstitialHelperBase {
    protected abstract boolean isLoading();

    protected abstract boolean isAdLoaded();

    protected abstract void load();

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean showAd(Activity activity);

    /**
     * Each call replaces any action still pending. If the ad does not show, the action runs at
     * once whatever the state, so the operation is never left waiting for a callback; under
     * RUN_BEFORE_SHOW it has already run, so only the AdHelper event fires again. With
     * RUN_ON_DISMISS and a shown ad, nothing runs until onDismissed.
     */
    public final boolean showInterstitial(Activity activity, Runnable operation) {
        pendingAction = operation;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialEvent();
        }

        boolean showAd = showAd(activity);

        if (!showAd || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialEvent();
        }

        return showAd;
    }

    private Runnable pendingAction;

    /**
     * The action runs at most once, because it is cleared after run returns; later triggers then
     * find nothing to run.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * AdHelper is notified on every dismissal, even when the state means no action runs.
     */
    protected final void onDismissed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_DISMISS_OR_HIDE) {
            runPendingAction();
        }

        AdHelper.onInterstitialEvent();
    }

    protected void onShown() {

    }

    protected final void onHidden() {
        if (getState() == InterstitialState.RUN_ON_DISMISS_OR_HIDE) {
            runPendingAction();
        }

        AdHelper.onInterstitialEvent();
    }

    boolean enabled = true;

    /**
     * Item that was playing when the pause took effect; it is held until restoreAudio hands it
     * back to the service.
     */
    static AudioItem pendingItem;
    /**
     * True from the pause request until the first PAUSED broadcast, so only that broadcast sets
     * pendingItem.
     */
    static boolean awaitingPause;
    private static boolean serviceExists;
    private static Context appContext;
    private static android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static AudioServiceReceiver receiver;

    protected static void initAudioService(Context context) {
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        appContext = context;

        // The receiver is registered before the pause request is sent, so a PAUSED broadcast sent
        // in reply is not missed.
        registerReceiver();

        awaitingPause = true;
        // Send message to pause audio service.
        Intent service = new Intent("com.mivorio.dev746621.app851884.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class);
        // startService returns null when no matching service exists; in that case all the audio
        // state is reset, so restoreAudio does nothing.
        serviceExists = context.startService(service) != null;
        if (!serviceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            appContext = null;
            awaitingPause = false;
            unregisterReceiver();
        }
    }

    /**
     * Resumes playback only if a paused item was captured; otherwise it stops waiting for a pause.
     * appContext is always cleared, so a second call has no effect.
     */
    protected static void restoreAudio() {
        Context context = appContext;

        if (context != null && serviceExists) {
            unregisterReceiver();

            if (pendingItem != null) {
                Intent service = new Intent("com.mivorio.dev746621.app851884.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                service.putExtra("com.mivorio.dev746621.app851884.extra.AUDIO_ITEM", pendingItem);
                context.startService(service);

                pendingItem = null;
            } else {
                awaitingPause = false;
            }
        }

        appContext = null;
    }

    /**
     * Registers at most once; broadcastManager must already be set by initAudioService.
     */
    static void registerReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(receiver, filter);
        }
    }

    /**
     * An already unregistered receiver is only logged; the field is still cleared so that the next
     * register creates a new receiver.
     */
    static void unregisterReceiver() {
        if (receiver != null) {
            try {
                broadcastManager.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.e("InterstitialHelperBase", "IllegalArgumentException calling unRegisterReceiver: " + e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String state = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.STATE");
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // on any other value.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        break;

                    case Stopped:
                        break;

                    case Playing:
                        break;

                    case Paused:
                        if (awaitingPause) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev746621.app851884.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                }
            }
        }
    }
}
