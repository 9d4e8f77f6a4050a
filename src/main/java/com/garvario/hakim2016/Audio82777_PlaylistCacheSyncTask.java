/*
 * Reconciles the cache service's per-track records with the player's playlist in the background
 * and reports whether any record changed. With an audio service bound, each item is checked in
 * turn: unusable cached entries lose their available flag, queued remote cacheable items are sent
 * for download, stale playing or streaming statuses become STOPPED, and the current track gets
 * STREAMING, PLAYING or PAUSED. Without a service, only the availability check runs. onPostExecute
 * refreshes the list adapter only when the result is true and the task was not cancelled.
 */
package com.garvario.hakim2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio82777_PlaylistCacheSyncTask extends AsyncTask {
   /**
    * Read without a null check in both background and UI callbacks, so it must be assigned before
    * the task is executed.
    */
   Audio82777 player;

   @Override
   protected final void onCancelled() {
      // no-op
   }

   @Override
   protected final Object doInBackground(Object[] object) {
      boolean changed;

      if (player.playlist != null && player.audioCacheService != null) {
         boolean canRead = NetworkUtil.isCacheReadable();
         boolean canWrite = NetworkUtil.isCacheWritable();

         if (player.audioService != null) {
            // The current item only counts when the service plays our playlist
            boolean samePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
            // When the playlists differ, samePlaylist being false already keeps every item from
            // being treated as current below, whatever isSameTrack returns.
            AudioItem current = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
            int count = player.playlist.size();
            changed = false;

            // The loop checks isCancelled on every pass, so a cancel stops the walk early while
            // changes already made stay in place.
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = player.playlist.getItem(i);

               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrent = AudioItem.isSameTrack(item, current);

                  if (player.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = player.audioCacheService.getItem(key);

                     // Drop the cached flag when the cached entry can no longer be used
                     if (cacheItem.isAvailable() && !(canRead && player.isCached(key))) {
                        player.audioCacheService.setAvailable(key, false);
                        changed = true;
                     }

                     // The state comes from the cacheItem fetched before setAvailable, and drives
                     // the download and reset branches.
                     CacheState state = cacheItem.getState();

                     // A download is requested only while the cache is writable, and only for
                     // cacheable items whose track type is not local; queued items change no flag
                     // here.
                     if (canWrite && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getTrackType().isLocal()) {
                           player.audioCacheService.requestDownload(item.getUri(), false, false);
                        }
                     }
                     else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        // For example, an entry left PLAYING after the service moved to another
                        // track is reset to STOPPED.
                        player.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // A current track that is neither playing nor paused keeps its status; each
                  // write sets changed even if the status was already the same.
                  if (samePlaylist && isCurrent) {
                     if (player.audioService.isPlaying()) {
                        if (player.audioService.isStreaming()) {
                           player.audioCacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        }
                        else {
                           player.audioCacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     }
                     else if (player.audioService.isPaused()) {
                        player.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            // With no audio service there is no current track, so only stale availability flags
            // are cleared.
            int count = player.playlist.size();
            changed = false;

            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = player.playlist.getItem(i);

               if (item != null) {
                  String key = item.getUri();

                  if (player.audioCacheService.hasItem(key) && player.audioCacheService.getItem(key).isAvailable()
                        && !(canRead && player.isCached(key))) {
                     player.audioCacheService.setAvailable(key, false);
                     changed = true;
                  }
               }
            }
         }
      }
      else {
         changed = false;
      }

      // The flag is boxed because this raw AsyncTask passes results as Object to onPostExecute.
      return new Boolean(changed);
   }

   @Override
   protected final void onPostExecute(Object object) {
      Boolean active = (Boolean) object;

      /* Nothing changed, so the view needs no refresh */
      if (isCancelled() || !active)
         return;

      // notifyDataSetChanged makes the list redraw rows that show the updated cache flags.
      BaseAdapter adapter = (BaseAdapter) player.getListAdapter();

      if (adapter != null)
         adapter.notifyDataSetChanged();
   }
}
