package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio58860 audio;
	TrackInfoFailureToast(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast (duration 1).
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
};
