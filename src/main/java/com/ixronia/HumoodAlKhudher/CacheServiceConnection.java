package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
        implements ServiceConnection {
    CacheServiceConnection(Audio58846 audio) {
        this.audio = audio;
    }

    /**
     * Once bound, the service switches to this screen's own cache file, "Audio58846_cache.dat".
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.cacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        this.audio.cacheServiceBound = true;
        this.audio.cacheService.switchCache("Audio58846_cache.dat");
        Audio58846.access$4600();
    }

    /**
     * Android calls this when the connection drops unexpectedly, not on unbindService.
     */
    public void onServiceDisconnected(ComponentName name) {
        this.audio.cacheServiceBound = false;
        Audio58846.access$7400(this.audio);
        Audio58846.access$4600();
    }

    final Audio58846 audio;
}
