package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

/**
 * ProgressSeekListener.
 * <p/>
 * Changes the current track position when the user moves the seek bar while the service is bound.
 */

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Seeks only for user drags, never for setProgress calls made by the progress updater.
	 */
	ProgressSeekListener(Audio58856 a) {
		audio = a;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
	boolean fromUser) {
		// The fromUser check stops the updater's own setProgress from seeking in a loop.
		if (fromUser && audio.audioService != null) {
			// A non-seekable item still shows the dragged time below, though playback does not
			// move.
			if (audio.isSeekable()) {
				audio.audioService.seekTo(progress);
			}

			//show the text position
			audio.setTextOnSeekBar(Audio58856.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}
	
	private final Audio58856 audio;
}
