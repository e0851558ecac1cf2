/*
 * Toggles the visibility of Audio58859's current-time label on each run. The activity's
 * currentTimeHidden flag records which state the label is in.
 */
package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class BlinkRunnable58859 implements Runnable {

    final Audio58859 activity;

    BlinkRunnable58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no label, the run does nothing and the flag is left unchanged.
        if (activity.timeCurrent != null) {
            if (activity.currentTimeHidden) {
                // Each run flips the flag, so repeated posts blink the label. This runnable never
                // reschedules itself.
                activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            activity.currentTimeHidden = !activity.currentTimeHidden;
        }
    }

}
