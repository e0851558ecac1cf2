/*
 * Accepts cache service broadcasts without acting on them, so registering this receiver never
 * changes the activity's controls.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; onReceive ignores every intent.
 */
public class Audio58859AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio58859 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
