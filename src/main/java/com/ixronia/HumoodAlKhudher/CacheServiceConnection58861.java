/*
 * Ties Audio58861 to the AudioCacheService. Connect stores the service, raises cacheServiceBound
 * and selects this screen's cache file. Disconnect lowers the flag and clears the screen's cache
 * state, leaving audioCacheService as it was.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection58861 implements ServiceConnection {
	final Audio58861 audio;
	CacheServiceConnection58861(Audio58861 owner) {
		audio = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		// A binder that is not a ServiceBinder throws ClassCastException on this cast.
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder)
				.getService();
		audio.cacheServiceBound = true;
		// Selects this screen's own cache file as soon as the service is bound.
		audio.audioCacheService.switchCache("Audio58861_cache.dat");
		Audio58861.getAutoResume();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The cache service is marked unbound before clearCacheState runs.
		audio.cacheServiceBound = false;
		Audio58861.clearCacheState(audio);
		Audio58861.getAutoResume();
	}
};
