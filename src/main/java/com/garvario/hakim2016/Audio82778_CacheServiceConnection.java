/*
 * Stores the bound cache service on Audio82778, selects its cache file and then starts a cache
 * sync. Disconnecting clears the bound flag and cacheManager.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles the binding to the AudioCacheService for Audio82778, which keeps its cache file.
 */
final class Audio82778_CacheServiceConnection implements ServiceConnection {

	final Audio82778 audio;

	Audio82778_CacheServiceConnection(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder that is not a ServiceBinder makes this cast throw.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.cacheServiceBound = true;
		// The cache file is switched before startCacheSync, so the sync runs after this file is
		// selected.
		audio.audioCacheService.switchCache("Audio82778_cache.dat");
		audio.startCacheSync();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheServiceBound = false;
		// audioCacheService keeps its last reference after disconnect.
		audio.cacheManager = null;
	}
}
