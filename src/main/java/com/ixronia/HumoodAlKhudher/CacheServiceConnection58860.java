/*
 * Binds Audio58860 to the AudioCacheService and keeps the activity's cacheService and
 * cacheServiceBound fields in step with the connection. Connect stores the service and selects
 * this activity's cache file. Disconnect lowers the flag and then clears the activity's cache
 * state. The cacheService reference is not reset and keeps its last value.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection58860 implements ServiceConnection {

    /**
     * The activity whose cacheService and cacheServiceBound fields are written here; set once by
     * the constructor.
     */
    final Audio58860 activity;

    CacheServiceConnection58860(Audio58860 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // We've bound to CacheService, cast the IBinder and get CacheService instance
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // cacheServiceBound follows the connection: it is set here and cleared on disconnect. The file
        // switch below keeps this activity's entries in Audio58860_cache.dat, apart from other
        // activities' entries.
        activity.cacheServiceBound = true;

        // Switch to our cache file
        activity.cacheService.switchCache("Audio58860_cache.dat");

        Audio58860.getAutoResume();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The flag is already false while clearCacheState runs.
        activity.cacheServiceBound = false;

        // Clear our cache state
        Audio58860.clearCacheState(activity);

        Audio58860.getAutoResume();
    }

}
