/*
 * On connection, this stores the cache service, marks it bound and switches it to
 * "Audio82776_cache.dat". Only after that does it start the sync, so the sync works on that cache.
 * On disconnection it clears the bound flag and cacheManager, but keeps the audioCacheService
 * reference.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
    implements ServiceConnection
{
    CacheServiceConnection(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.switchCache("Audio82776_cache.dat");
        audio.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.cacheServiceBound = false;
        audio.cacheManager = null;
    }

    final Audio82776 audio;
}
