/*
 * A broadcast receiver tied to one Audio58861 screen. It compares the action with the ringtone
 * success and error action strings, but both branches are empty, so any delivery returns without
 * effect.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives success and error broadcasts from SetRingtoneService and is registered in onStart;
 * neither branch changes the activity.
 */
public class Audio58861SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio58861 activity;

	public Audio58861SetRingtoneReceiver(Audio58861 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// The constant string is the receiver of equals, so a null action matches neither branch.
		if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET".equals(action))
		{	
		}
		else if ("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
