package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class UnableToGetInfoRunnable
        implements Runnable {
    UnableToGetInfoRunnable(Audio58855 audio) {
        this.audio = audio;
    }

    /**
     * Closes the progress dialog and reports failure with a toast instead of showing the track info dialog.
     */
    public void run() {
        this.audio.removeDialog(Audio58855.DIALOG_DOWNLOAD_PROGRESS_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58855 audio;
}
