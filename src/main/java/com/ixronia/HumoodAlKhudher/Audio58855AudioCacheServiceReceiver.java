/*
 * Broadcast receiver tied to an Audio58855 through a package-visible field that no constructor
 * sets; onReceive only copies that field into a local.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity; its onReceive takes no action.
 */
public class Audio58855AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

    Audio58855 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio58855 activity = this.activity;
    }
}
