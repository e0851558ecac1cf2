/*
 * Links Audio58867 to the AudioCacheService through its audioCacheService and cacheServiceBound
 * fields. Connect casts the binder, stores the service, raises the flag and switches the cache
 * file. Disconnect lowers the flag and calls resetCacheState. The switch has to follow the
 * assignment, since it calls through the stored reference.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the activity to the AudioCacheService and loads its cache file
final class CacheServiceConnection58867 implements ServiceConnection {

     /**
      * The target activity; final and set only by the constructor.
      */
     final Audio58867 audio;

     // Constructor
     CacheServiceConnection58867(Audio58867 audio) {
          this.audio = audio;
     }

     @Override
     public void onServiceConnected(ComponentName name, IBinder service) {
          // Any binder other than a ServiceBinder throws ClassCastException here.
          ServiceBinder binder = (ServiceBinder) service;
          audio.audioCacheService = (AudioCacheService) binder.getService();
          // Raised on connect and lowered on disconnect.
          audio.cacheServiceBound = true;

          // This activity has its own cache file name, separate from Audio58867's.
          audio.audioCacheService.switchCache(
                    "Audio58866_cache.dat");

          Audio58867.getAutoResume();
     }

     @Override
     public void onServiceDisconnected(ComponentName name) {
          // The audioCacheService reference is not cleared here, only the flag and cache state.
          audio.cacheServiceBound = false;
          Audio58867.resetCacheState(audio);

          Audio58867.getAutoResume();
     }
}
