package com.bradator.jordansandhupunjabisongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again while running restarts the cycle; it never runs the task twice per interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
