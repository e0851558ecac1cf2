/*
 * Switches the activity's blink view between visible and invisible on each run, steered by a flag
 * it shares with the activity.
 */
package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class BlinkRunnable58856 implements Runnable {
	
	private final Audio58856 audio;
	BlinkRunnable58856(Audio58856 a) {
		audio = a;
	}
	
	/**
	 * Toggles the visibility of the blinking view.
	 */
	@Override
	public final void run() {
		if (audio.blinkView != null) {
			boolean shown = false;

			if (audio.blinkState) {
				audio.blinkView.setVisibility(View.VISIBLE);
				shown = true;
			} else {
				audio.blinkView.setVisibility(View.INVISIBLE);
			}

			// Flips the flag so the next run does the opposite; nothing here schedules the next
			// run.
			audio.blinkState = !shown;
		}
	}
}
