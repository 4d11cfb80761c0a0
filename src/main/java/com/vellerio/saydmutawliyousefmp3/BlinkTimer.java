/*
 * Repeats a callback on the main looper: each run of the loop Runnable reposts itself, and start()
 * and stop() both remove that one Runnable first.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped. Starting again restarts the cycle,
 * so repeated start() calls never stack up ticks.
 */
class BlinkTimer {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The repost comes after the tick, so each 500 ms gap is measured from the end of the
            // previous tick.
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
