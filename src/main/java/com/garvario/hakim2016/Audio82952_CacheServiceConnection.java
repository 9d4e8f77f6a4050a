/*
 * Connects the activity to the audio cache service: on connect it stores the service, marks it
 * bound, points it at this activity's own cache file and starts a cache sync; on disconnect it
 * clears the bound flag and drops the cache manager.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio82952_CacheServiceConnection implements ServiceConnection {

	Audio82952_CacheServiceConnection(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Typecast the binder to the service's LocalBinder class
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;

		// The cache file is switched before startCacheSync runs, so a sync started here works on
		// this activity's file.
		activity.audioCacheService.switchCache("Audio82952_cache.dat");
		activity.startCacheSync();

	}

	public void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		activity.cacheManager = null;
	}
}
