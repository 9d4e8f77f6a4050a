/*
 * In the background, brings each playlist item's cache entry in line with two NetworkUtil checks
 * and, when present, the player service. Then, on the UI thread, it redraws the list if any entry
 * changed. doInBackground walks the playlist once and stops early when the task is cancelled.
 * onPostExecute reads the Boolean result. Without a playlist or a cache service, nothing is
 * touched and the result is false.
 */
package com.garvario.hakim2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{

    CacheRefreshTask()
    {
    }

    // Brings the cache states of the playlist's items in line with the player; returns true if any changed.
    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Both checks are taken once, before the loop, so every item in a run is judged
            // against the same answers.
            boolean online = NetworkUtil.isCacheReadable();
            boolean downloadAllowed = NetworkUtil.isCacheWritable();
            if(audio.audioService != null)
            {
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays another playlist, the current item is AudioItem.empty();
                // isCurrent is only ever used together with samePlaylist.
                if(samePlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = audio.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = audio.playlist.getItem(i);
                    if(item == null)
                        continue;
                    String key = item.getUri();
                    boolean isCurrent = AudioItem.isSameTrack(item, currentItem);
                    if(audio.audioCacheService.hasItem(key))
                    {
                        CacheItem cacheItem = audio.audioCacheService.getItem(key);
                        // An available entry is marked unavailable when isCacheReadable was false
                        // or Audio82775.isCached rejects the key. With isCacheReadable false, for
                        // example, every available entry in the list is marked unavailable.
                        if(cacheItem.isAvailable() && (!online || !Audio82775.isCached(audio, key)))
                        {
                            audio.audioCacheService.setAvailable(key, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // A QUEUED entry is requested again only for cacheable, non-local tracks,
                        // and only if isCacheWritable allowed it.
                        if(downloadAllowed && state == CacheState.QUEUED)
                        {
                            if(item.isCacheable() && !item.getTrackType().isLocal())
                                audio.audioCacheService.requestDownload(item.getUri(), false, false);
                        } else
                        if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            // A PLAYING or STREAMING mark survives only on the current item of the
                            // shared playlist; every other such entry is reset to STOPPED.
                            audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Runs whether or not hasItem matched. Each state set here counts as a change
                    // even if it was already set, so a run while the current track plays or is
                    // paused always returns true.
                    if(samePlaylist && isCurrent)
                    {
                        if(audio.audioService.isPlaying())
                        {
                            if(audio.audioService.isStreaming())
                            {
                                audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(audio.audioService.isPaused())
                        {
                            audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // Without a player service, only availability is checked and play states stay as
                // they are.
                int count = audio.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = audio.playlist.getItem(i);
                    if(item == null)
                        continue;
                    String key = item.getUri();
                    if(audio.audioCacheService.hasItem(key) && audio.audioCacheService.getItem(key).isAvailable() && (!online || !Audio82775.isCached(audio, key)))
                    {
                        audio.audioCacheService.setAvailable(key, false);
                        changed = true;
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // A cancelled task or an unchanged run skips the redraw.
        if(isCancelled() || !changed.booleanValue())
        {
            return;
        } else
        {
            BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
    }

    Audio82775 audio;
}
