/*
 * Binds the audio activity to the cache service: on connect it stores the service, marks it bound,
 * points it at the activity's cache file and starts syncing; on disconnect it clears the bound
 * flag and the cache manager.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles the binding to the AudioCacheService for the Audio instance.
 */
final class AudioCacheServiceConnection implements ServiceConnection {

    final Audio82775 audio;

    AudioCacheServiceConnection(final Audio82775 audio) {
        this.audio = audio;
    }


    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
    	audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
		// The cache file is switched before startCacheSync so the sync works on this activity's
		// file.
		audio.audioCacheService.switchCache("Audio82775_cache.dat");
		audio.startCacheSync();
    }


    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        audio.cacheServiceBound = false;
        audio.cacheManager = null;
    }
}
