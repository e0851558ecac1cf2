/*
 * A broadcast receiver for Audio58860 whose onReceive returns at once for every intent, whatever
 * its action or extras.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache broadcast receiver. It keeps an activity field but acts on no broadcast.
 */
public class Audio58860AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Package-visible and not assigned in this class, so it holds whatever other package code
     * stores in it.
     */
    Audio58860 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling here
    }
}
