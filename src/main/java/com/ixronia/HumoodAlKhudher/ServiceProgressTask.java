/*
 * Runnable for Audio58861 that mirrors the service position onto the seek bar and the time text,
 * using "0:00" when the position is -1.
 */
package com.ixronia.HumoodAlKhudher;

final class ServiceProgressTask implements Runnable {
	final Audio58861 audio;
	ServiceProgressTask(Audio58861 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		int position = -1;
		if (audio.audioService != null) {
			if (audio.seekBar != null)
			{

				position = audio.audioService.getPosition();
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}

				// seekBarUpdater is rescheduled after one second only while playing, so updates
				// stop once playback stops.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
				}

			}
			else
			{
				Audio58861.refreshPlaybackUi();
			}

		}
	}
}
