/*
 * Restores the vertical scroll of a ScrollView in Audio58856 when run. Handing it to the view's
 * post() runs it on the view's thread after the work already queued there.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

/**
 * ScrollRunnable58856.
 * <p/>
 * Scrolls a ScrollView to the stored vertical position.
 */

final class ScrollRunnable58856 implements Runnable {
	
	/**
	 * Holds the view to scroll; the offset is read from the activity at run time, not at
	 * construction.
	 */
	ScrollRunnable58856(Audio58856 a, ScrollView sv) {
		audio = a;
		scrollview = sv;
	}
	
	/**
	 * Scroll the ScrollView.
	 * <p/>
	 * Should be called by a views post().
	 */
	@Override
	public final void run() {
		// Only vertical scrolling is restored; x is always 0.
		scrollview.scrollTo(0, audio.infoScrollY);
	}
	
	private final Audio58856 audio;
	private final ScrollView scrollview;
}
