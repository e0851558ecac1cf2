/*
 * Runnable that scrolls the given view vertically to the owner's infoScrollY, read when it runs,
 * with a horizontal offset of zero.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	final Audio58860 audio;
	final ScrollView scrollView;
	ScrollToPositionTask(Audio58860 owner, ScrollView view) {
		audio = owner;
		scrollView = view;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, audio.infoScrollY);
	}
};
