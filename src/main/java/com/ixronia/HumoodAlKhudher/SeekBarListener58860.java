/*
 * Turns user drags on the playback seek bar into seeks and time-label updates for Audio58860;
 * progress is treated as milliseconds.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class SeekBarListener58860 implements SeekBar.OnSeekBarChangeListener {
	final Audio58860 audio;
	SeekBarListener58860(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignores progress set from code. User drags update the time text, and seek only while
		// this playlist is playing.
		if (fromUser) {
			// With no bound audio service a drag changes nothing, not even the time text.
			if (audio.audioService == null) {
				return;
			}

			if (audio.isPlayingPlaylist())
				audio.audioService.seekTo(progress);

			// Example: progress 75000 shows "1:15".
			audio.setCurrentTime(TimeFormat.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
};
