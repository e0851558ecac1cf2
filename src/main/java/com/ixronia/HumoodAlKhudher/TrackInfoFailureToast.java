/*
 * Runnable that ends the track-info lookup with no result, using the owner activity as the context
 * for the unable_to_get_track_info toast.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio58860 audio;
	TrackInfoFailureToast(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
