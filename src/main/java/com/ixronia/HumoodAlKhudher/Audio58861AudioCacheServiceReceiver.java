/*
 * A broadcast receiver with a package-visible Audio58861 field that this class never assigns.
 * onReceive returns immediately for any intent.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps an activity reference; onReceive takes no action for any broadcast.
 */
public class Audio58861AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio58861 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
