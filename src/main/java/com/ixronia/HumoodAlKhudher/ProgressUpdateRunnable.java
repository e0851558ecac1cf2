/*
 * Updates the seek bar and elapsed-time text from the service position, and reposts the activity's
 * progress runnable every 1000 ms while playing. Once playback stops, the loop ends until
 * something posts it again.
 */
package com.ixronia.HumoodAlKhudher;

final class ProgressUpdateRunnable implements Runnable {

    final Audio58859 activity;

    ProgressUpdateRunnable(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.updateTimeText(Audio58859.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.updateTimeText("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            } else {
                // With no seek bar available, the static UI refresh is called instead.
                Audio58859.refreshPlaybackUi();
            }
        }
    }

}
