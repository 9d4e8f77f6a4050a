/*
 * On connecting, the AudioCacheService is taken from the binder, marked bound, switched to this
 * activity's cache file, and the cache sync is started. Disconnecting clears the bound flag and
 * the cache manager.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles the binding to the AudioCacheService for Audio82795, which keeps its cache file.
 */
final class Audio82795_CacheServiceConnection implements ServiceConnection {

	final Audio82795 audio;

	Audio82795_CacheServiceConnection(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder holding an AudioCacheService, or the cast throws.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.cacheServiceBound = true;
		audio.cacheService.switchCache("Audio82795_cache.dat");
		audio.startCacheSync();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheServiceBound = false;
		Audio82795.clearCacheManager(audio);
	}
}
