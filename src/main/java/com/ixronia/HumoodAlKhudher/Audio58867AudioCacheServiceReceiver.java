/*
 * A broadcast receiver for Audio58867 whose onReceive only copies the field into a local, so
 * delivering any intent changes nothing.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding an Audio58867 reference in activity.
 */
public class Audio58867AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio58867 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio58867 activity = this.activity;
    }
}
