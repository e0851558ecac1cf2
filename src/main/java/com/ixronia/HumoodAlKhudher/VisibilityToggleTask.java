package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class VisibilityToggleTask implements Runnable {
	final Audio58861 audio;
	VisibilityToggleTask(Audio58861 owner) { audio = owner; }
	@Override
	public final void run() {
		// Each run shows or hides the current-time view by currentTimeHidden and then flips the flag;
		// nothing happens without a view.
		if (audio.currentTimeView != null) {
			if (audio.currentTimeHidden)
				audio.currentTimeView.setVisibility(View.VISIBLE);
			else
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			audio.currentTimeHidden = !audio.currentTimeHidden;
		}
	}
};
