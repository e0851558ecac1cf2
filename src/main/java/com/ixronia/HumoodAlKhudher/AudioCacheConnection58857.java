package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * CacheConnection.
 * <p/>
 * ServiceConnection implementation class. Stores the bound AudioCacheService and loads
 * the activity's cache file.
 */

final class AudioCacheConnection58857 implements ServiceConnection {
	
	/**
	 * The activity that receives the cache service and its bound flag.
	 */
	private final Audio58856 audio;
	AudioCacheConnection58857(Audio58856 a) {
		audio = a;
	}
	
	//store the AudioCacheService instance
	@Override
	public final void onServiceConnected(ComponentName className,
	IBinder service) {
		// Assign the service before loading the cache.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;

		// The cache file name is fixed per activity class, so each activity keeps its own cache.
		audio.cacheService.switchCache("Audio58857_cache.dat");

		Audio58856.getAutoResume();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		//unexpectedly disconnected -- that is, its process crashed.
		audio.cacheServiceBound = false;

		// The flag is cleared before release so nothing treats the service as bound while it is
		// torn down.
		audio.releaseCacheService();

		Audio58856.getAutoResume();
	}
}
