/*
 * A broadcast receiver bound to one Audio58860 screen through its constructor. onReceive reads
 * nothing from the intent, not even its action, so every delivery returns without effect.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
 */
public class Audio58860SetRingtoneReceiver extends BroadcastReceiver {
    final Audio58860 activity;

    public Audio58860SetRingtoneReceiver(Audio58860 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the ringtone-set and the error broadcast are accepted without further handling
    }
}
