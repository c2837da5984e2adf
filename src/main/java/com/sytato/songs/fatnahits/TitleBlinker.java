package com.sytato.songs.fatnahits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop().
 */
final class TitleBlinker {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop;

    TitleBlinker(final Runnable tick) {
        loop = new Runnable() {
            @Override public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
