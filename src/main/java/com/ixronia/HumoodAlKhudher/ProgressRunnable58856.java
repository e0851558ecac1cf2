package com.ixronia.HumoodAlKhudher;

/**
 * Updates the seek bar from the service position.
 */
final class ProgressRunnable58856 implements Runnable {
	
	ProgressRunnable58856(Audio58856 a) {
		audio = a;
	}
	
	/**
	 * Shows the current playing position on the seek bar and runs again
	 * one second later while playing.
	 */
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int current = audio.audioService.getPosition();
				// -1 means the service has no position; the text then shows "0:00".
				if (current != -1) {
					//now progress it
					audio.seekBar.setProgress(current);

					//set the Text on SeekBar
					audio.setTextOnSeekBar(Audio58856.formatTime(current));
				} else {
					//no position available, display 0
					audio.seekBar.setProgress(current);

					// Fixed text, not formatTime, so no negative position is formatted.
					audio.setTextOnSeekBar("0:00");
				}

				//make sure thread still needed
				if (audio.audioService.isPlaying()) {
					//check again in one second
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			} else {
				// Without a seek bar there is nothing to draw, so controls are rebuilt and no
				// repost happens.
				Audio58856.updateControls();
			}
		}
	}
	
	private final Audio58856 audio;
}
