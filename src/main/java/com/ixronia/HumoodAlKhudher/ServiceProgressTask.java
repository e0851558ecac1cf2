package com.ixronia.HumoodAlKhudher;

/**
 * Copies the service position to the seek bar and time text, and reposts itself every second only
 * while playing.
 */
final class ServiceProgressTask implements Runnable {
	final Audio58861 audio;
	ServiceProgressTask(Audio58861 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		int i = -1;
		if (audio.audioService != null) {
			if (audio.seekBar != null)
			{

				i = audio.audioService.getPosition();
				// A position of -1 shows 0:00.
				if (i != -1) {
					audio.seekBar.setProgress(i);
					audio.setCurrentTimeText(TimeFormat.format(i));
				}
				else
				{
					audio.seekBar.setProgress(i);
					audio.setCurrentTimeText("0:00");
				}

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
