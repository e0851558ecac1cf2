/*
 * Runnable that copies the service's playback position into the seek bar and the time label. While
 * the service is playing, it posts the owner's seekUpdater again after one second.
 */
package com.ixronia.HumoodAlKhudher;

final class PlaybackProgressTask implements Runnable {
	final Audio58860 audio;
	PlaybackProgressTask(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		// A position of -1 is still passed to the seek bar, but the label shows "0:00". Without a
		// seek bar, only the static refreshPlaybackUi runs.
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				if (position != -1)
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(TimeFormat.format(position));
				}
				else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
				}
			}
			else {
				Audio58860.refreshPlaybackUi();
			}
		}
	}
};
