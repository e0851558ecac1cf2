/*
 * Repeats a task on the main looper: start() posts this runnable at once, and each run() calls the
 * task and then reposts itself 500 ms later, so the chain lasts until stop() removes the pending
 * post.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class UpdateTimer implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public UpdateTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing first keeps a second start() from running two chains side by side.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, 500L);
    }
}
