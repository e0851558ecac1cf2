package com.ixronia.HumoodAlKhudher;

final class BlinkRunnable58859 implements Runnable {

    final Audio58859 activity;

    BlinkRunnable58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrent != null) {
            if (activity.currentTimeHidden) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. Each run flips the flag, so repeated
                // posts blink the label. This runnable never reschedules itself.
                activity.timeCurrent.setVisibility(0);
            } else {
                activity.timeCurrent.setVisibility(4);
            }
            activity.currentTimeHidden = !activity.currentTimeHidden;
        }
    }

}
