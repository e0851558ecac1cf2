/*
 * Receives the two ringtone result broadcasts for the activity it holds and tells them apart by
 * comparing the intent's action with each action string.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the two SetRingtoneService result broadcasts; registered in onStart and unregistered
 * in onStop.
 */
public class Audio58867SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * The activity this receiver was built for.
     */
    final Audio58867 activity;

    public Audio58867SetRingtoneReceiver(Audio58867 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
