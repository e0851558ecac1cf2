/*
 * Binds the cache service into the owner. On connect it stores the service, raises pendingPlay and
 * switches the service to the Audio58862_cache.dat cache. On disconnect it lowers pendingPlay and
 * clears the owner's cache state through clearCacheState.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio58862CacheConnection
    implements ServiceConnection
{

    Audio58862CacheConnection(Audio58862 audio)
    {
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        audio.pendingPlay = true;
        audio.audioCacheService.switchCache("Audio58862_cache.dat");
        Audio58862.getAutoResume();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        audio.pendingPlay = false;
        Audio58862.clearCacheState(audio);
        Audio58862.getAutoResume();
    }

    final Audio58862 audio;
}
