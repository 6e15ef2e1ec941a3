/*
 * Repeats an action through a main-thread Handler: start() posts the tick once, each tick runs the
 * action and then posts itself again, and stop() clears the flag and removes any pending tick so
 * nothing runs after it.
 */
package com.mivorio.dev746621.app851884;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, first 500 ms after start(), until stop(). The
 * screens use it to blink the current time while paused.
 */
public class DelayedBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    /**
     * Keeps a second start() from posting a second tick, which would run the action twice per
     * interval; stop() resets it so start() works again.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public DelayedBlinker(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; does nothing when already started.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
