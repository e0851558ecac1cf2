/*
 * Receiver for the ringtone service's two result broadcasts, RINGTONE_SET and ERROR. It holds the
 * Audio58855 it was created for, matches each action by its full string, and takes no action in
 * either branch.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the ringtone service's success and error broadcasts. Both actions are matched,
 * and neither changes the screen.
 */
public class Audio58855SetRingtoneReceiver extends android.content.BroadcastReceiver {
    /**
     * Kept for the receiver's lifetime, though neither branch reads it.
     */
    final Audio58855 activity;

    public Audio58855SetRingtoneReceiver(Audio58855 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
