package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
	final Audio58861 audio;
	CacheServiceConnection3(Audio58861 owner) {
		audio = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		Object service = (AudioCacheService)((ServiceBinder)binder)
				.getService();
		audio.audioCacheService = ((AudioCacheService)service);
		audio.playerActive = true;
		// Selects this screen's own cache file as soon as the service is bound.
		audio.audioCacheService.switchCache("Audio58861_cache.dat");
		Audio58861.access$4600();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The player is marked inactive before access$7400 runs.
		audio.playerActive = false;
		Audio58861.access$7400(audio);
		Audio58861.access$4600();
	}
};
