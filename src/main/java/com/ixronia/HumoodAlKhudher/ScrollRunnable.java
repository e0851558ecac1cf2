package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

final class ScrollRunnable
        implements Runnable {
    ScrollRunnable(Audio58855 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    /**
     * Reads trackInfoScrollY when it runs, not when created, and scrolls only vertically.
     */
    public void run() {
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }

    final Audio58855 audio;
    final ScrollView view;
}
