/*
 * Closes the progress dialog and shows a long toast with the track-info failure message; it opens
 * no info dialog.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	
	private final Audio58856 audio;
	TrackInfoToastRunnable(Audio58856 a) {
		audio = a;
	}

	@Override
	public final void run() {
				//cancel the progress display
				audio.removeDialog(3);

				//alert user
				Toast.makeText(audio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
