/*
 * Keeps the screen's reference to the audio cache service in step with the binding: set and marked
 * bound on connect, cleared on disconnect.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
        implements ServiceConnection {
    CacheServiceConnection(Audio58855 audio) {
        this.audio = audio;
    }

    /**
     * Once bound, the service switches to this screen's own cache file, "Audio58855_cache.dat".
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        this.audio.cacheBound = true;
        this.audio.audioCacheService.switchCache("Audio58855_cache.dat");
    }

    public void onServiceDisconnected(ComponentName name) {
        this.audio.cacheBound = false;
        // Nulling the field means code reading it after a disconnect sees null, not a stale
        // service.
        this.audio.audioCacheService = null;
    }

    final Audio58855 audio;
}
