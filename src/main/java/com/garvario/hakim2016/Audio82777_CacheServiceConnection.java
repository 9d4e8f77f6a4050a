package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on the activity and selects its cache file as soon as it connects.
 */
final class Audio82777_CacheServiceConnection implements ServiceConnection {
   // Field passed in from the main Activity
   final Audio82777 audio;

   // Constructor for access to main Activity
   Audio82777_CacheServiceConnection(Audio82777 a) {
      audio = a;
   }

   @Override
   public final void onServiceConnected(ComponentName n, IBinder s) {
      // Get the service instance from the binder
      ServiceBinder serviceBinder = (ServiceBinder) s;
      // The binder must be a ServiceBinder, or this cast throws.
      audio.audioCacheService = (AudioCacheService) serviceBinder.getService();

      // The service is now bound
      audio.cacheServiceBound = true;

      // Get a cache to work with
      audio.audioCacheService.switchCache("Audio82777_cache.dat");
      audio.startCacheSync();

   }

   @Override
   public final void onServiceDisconnected(ComponentName n) {
      // The flag is cleared before clearServiceState runs.
      audio.cacheServiceBound = false;

      audio.cacheManager = null;

   }
}
