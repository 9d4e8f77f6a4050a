package com.garvario.hakim2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that aligns the cache service's cached flags and play states with the playlist
 * and the player; the result reports whether any entry changed.
 */
final class PlaylistCacheSyncTask extends AsyncTask {

   /**
    * Must be set before execute, because doInBackground dereferences it without a null check.
    */
   Audio82776 audio; // field

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final Object doInBackground(Object[] arrayOfParams) {
      boolean changed;

      if (audio.playlist != null && audio.audioCacheService != null) {
         boolean canRead = NetworkUtil.isCacheReadable();
         boolean canWrite = NetworkUtil.isCacheWritable();

         if (audio.audioService != null) {
            // The current item only counts when the service plays our playlist
            boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
            AudioItem current = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
            int count = audio.playlist.size();
            changed = false;

            // Checking isCancelled each step lets a cancel stop the pass between items; entries
            // already changed stay changed.
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = audio.playlist.getItem(i);

               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrent = AudioItem.isSameTrack(item, current);

                  if (audio.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = audio.audioCacheService.getItem(key);

                     // Drop the cached flag when the cached entry can no longer be used
                     if (cacheItem.isAvailable() && !(canRead && audio.isCached(key))) {
                        audio.audioCacheService.setAvailable(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();

                     // Only queued items are downloaded, and only cacheable ones with a remote
                     // link, so local links never reach requestDownload.
                     if (canWrite && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getTrackType().isLocal()) {
                           audio.audioCacheService.requestDownload(item.getUri(), false, false);
                        }
                     }
                     else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Runs even when the cache service has no entry for the key, so the current
                  // item's state is always set.
                  if (samePlaylist && isCurrent) {
                     if (audio.audioService.isPlaying()) {
                        if (audio.audioService.isStreaming()) {
                           audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        }
                        else {
                           audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     }
                     else if (audio.audioService.isPaused()) {
                        audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            int count = audio.playlist.size();
            changed = false;

            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = audio.playlist.getItem(i);

               if (item != null) {
                  String key = item.getUri();

                  if (audio.audioCacheService.hasItem(key) && audio.audioCacheService.getItem(key).isAvailable()
                        && !(canRead && audio.isCached(key))) {
                     audio.audioCacheService.setAvailable(key, false);
                     changed = true;
                  }
               }
            }
         }
      }
      else {
         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      /* Nothing changed, so the view needs no refresh */
      if (isCancelled() || !changed)
         return;

      // onPostExecute runs on the UI thread, so the adapter can be notified directly.
      BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

      if (adapter != null)
         adapter.notifyDataSetChanged(); 

   }
}
