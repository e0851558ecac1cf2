/*
 * Receives the ringtone service's result broadcasts for an Audio58859 screen. onReceive compares
 * the action with the success and the error action string, and neither match changes any state.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService results. Both the success and the error action
 * arrive here and are ignored.
 */
public class Audio58859SetRingtoneReceiver extends BroadcastReceiver {
    final Audio58859 activity;

    public Audio58859SetRingtoneReceiver(Audio58859 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant string is the receiver of equals, so a null action matches neither branch
        // instead of throwing.
        if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET".equals(action)
                || "com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR".equals(action)) {
            // Both results are received but need no handling.
        }
    }
}
