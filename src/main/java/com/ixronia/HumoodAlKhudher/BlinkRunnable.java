package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class BlinkRunnable
        implements Runnable {
    BlinkRunnable(Audio58855 audio) {
        this.audio = audio;
    }

    /**
     * Each run toggles currentTimeView, and currentTimeHidden records the state just applied. The first run
     * hides the view when the flag starts false.
     */
    public void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.currentTimeHidden)
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            else
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            this.audio.currentTimeHidden = (!this.audio.currentTimeHidden);
        }
    }

    final Audio58855 audio;
}
