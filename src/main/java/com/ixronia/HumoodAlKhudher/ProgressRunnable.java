package com.ixronia.HumoodAlKhudher;

final class ProgressRunnable
        implements Runnable {
    ProgressRunnable(Audio58846 audio) {
        this.audio = audio;
    }

    /**
     * Updates the seek bar and the time label from the service position. A position of -1 shows as
     * "0:00".
     */
    public void run() {
        if (this.audio.audioService != null)
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getCurrentPosition();
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    Audio58846.access$5600(this.audio, Audio58846.access$3000(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    Audio58846.access$5600(this.audio, "0:00");
                }
                // Keep updating once a second while playing
                if (this.audio.audioService.isPlaying())
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
            } else {
                Audio58846.access$3900();
            }
    }

    final Audio58846 audio;
}
