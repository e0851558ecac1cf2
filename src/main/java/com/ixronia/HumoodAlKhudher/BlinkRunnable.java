package com.ixronia.HumoodAlKhudher;

final class BlinkRunnable
        implements Runnable {
    BlinkRunnable(Audio58846 audio) {
        this.audio = audio;
    }

    /**
     * Each run toggles blinkView, and blinkHidden records the state just applied. The first run
     * hides the view when the flag starts false.
     */
    public void run() {
        if (this.audio.blinkView != null) {
            if (this.audio.blinkHidden)
                this.audio.blinkView.setVisibility(0);
            else
                this.audio.blinkView.setVisibility(4);
            this.audio.blinkHidden = (!this.audio.blinkHidden);
        }
    }

    final Audio58846 audio;
}
