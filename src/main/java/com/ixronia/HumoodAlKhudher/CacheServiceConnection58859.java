/*
 * Connects Audio58859 to the AudioCacheService. On connect it stores the service, sets
 * serviceReady and switches the service to this activity's cache file. On disconnect it lowers
 * serviceReady and then clears the activity's cache state. serviceReady follows the connection,
 * while audioCacheService keeps its last value after a disconnect.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection58859 implements ServiceConnection {

    final Audio58859 activity;

    CacheServiceConnection58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not a ServiceBinder throws ClassCastException here.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceReady = true;
        // Each activity switches the service to its own cache file, so Audio58859 entries stay
        // apart from other activities' entries.
        activity.audioCacheService.switchCache("Audio58859_cache.dat");
        Audio58859.getAutoResume();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceReady = false;
        // serviceReady is already false while clearCacheState runs.
        Audio58859.clearCacheState(activity);
        Audio58859.getAutoResume();
    }

}
