package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class UnableToGetInfoRunnable
        implements Runnable {
    UnableToGetInfoRunnable(Audio58855 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and reports failure with a toast instead of showing dialog 2.
     */
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58855 audio;
}
