package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio83008_CacheServiceConnection implements ServiceConnection {

	Audio83008_CacheServiceConnection(Audio83008 activity) {
		this.activity = activity;
	}

	final Audio83008 activity;
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Typecast the binder to the service's LocalBinder class
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;

		// The cache file is named after this activity, apart from the one Audio82952 uses.
		activity.audioCacheService.switchCache("Audio83008_cache.dat");
		activity.startCacheSync();

	}

	public void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		// The cache manager is dropped once the cache is no longer ready.
		Audio83008.clearCacheManager(activity);
	}
}
