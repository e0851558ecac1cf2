/*
 * Moves a ScrollView back to the vertical offset that Audio58859 keeps in trackInfoScrollY. It
 * holds only the two references and checks neither, so both must be non-null.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

// Runnable to restore scroll position
final class ScrollRunnable58859 implements Runnable {

    final Audio58859 activity;
    final ScrollView scrollView;

    ScrollRunnable58859(Audio58859 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is posted. The horizontal position
        // is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
