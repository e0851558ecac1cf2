/*
 * Runnable that makes the owner's current-time view blink: each run shows it if currentTimeHidden
 * is set and hides it otherwise, then flips the flag. With no view, nothing changes.
 */
package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class BlinkTask implements Runnable {
	final Audio58860 audio;
	BlinkTask(Audio58860 owner) { audio = owner; }
	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.currentTimeHidden)
				audio.currentTimeView.setVisibility(View.VISIBLE);

			else
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			audio.currentTimeHidden = !audio.currentTimeHidden;
		}
	}
};
