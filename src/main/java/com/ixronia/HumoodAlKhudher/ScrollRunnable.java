package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

final class ScrollRunnable
        implements Runnable {
    ScrollRunnable(Audio58846 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    /**
     * Reads scrollPosition when it runs, not when created, and scrolls only vertically.
     */
    public void run() {
        this.view.scrollTo(0, this.audio.scrollPosition);
    }

    final Audio58846 audio;
    final ScrollView view;
}
