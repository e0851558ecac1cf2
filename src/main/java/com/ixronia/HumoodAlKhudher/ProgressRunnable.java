/*
 * Refreshes the seek bar and the elapsed-time label from the service position, repeating once a
 * second while playback continues.
 */
package com.ixronia.HumoodAlKhudher;

final class ProgressRunnable
        implements Runnable {
    ProgressRunnable(Audio58855 audio) {
        this.audio = audio;
    }

    public void run() {
        // Nothing happens until both the service and the seek bar exist.
        if (this.audio.audioService != null)
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }
                // Keep updating once a second while playing
                if (this.audio.audioService.isPlaying())
                    this.audio.seekBar.postDelayed(this.audio.positionUpdater, 1000L);
            }
    }

    final Audio58855 audio;
}
