/*
 * Walks the activity's playlist on a background thread and brings each item's entry in the cache
 * service in line with network and playback state. Without a playback service it only marks cached
 * items unavailable when the cache can't be read or the track isn't cached. With one, it also
 * starts downloads for queued items, stops stale playing or streaming entries, and sets the
 * current track to streaming, playing or paused. It returns whether any availability or status
 * changed, and onPostExecute then redraws the list unless the task was cancelled.
 */
package com.garvario.hakim2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio82952_CacheSyncTask extends AsyncTask {

	/**
	 * Must be set before execute, since both doInBackground and onPostExecute dereference it
	 * without a null check.
	 */
	@SuppressWarnings("hiding")
	Audio82952 activity;

	@Override
	protected Object doInBackground(Object[] params) {
		// Set by every availability or status change; a download request alone leaves it false.
		boolean listRefreshRequired = false;

		if ((activity.playlist != null) && (activity.audioCacheService != null)) {
			// Both network flags are read once per run, so every item in the loop is judged
			// against the same state.
			boolean isWifi = NetworkUtil.isCacheReadable();
			boolean isCacheEnabled = NetworkUtil.isCacheWritable();
			int size = 0;
			AudioItem item = null, tmpItem = null;
			String url = null;
			CacheState cacheState = CacheState.STOPPED;

			if (activity.audioService == null) {
				// without the service only the availability can be checked
				size = activity.playlist.size();
				for (int pos = 0; pos < size; ++pos) {
					if (isCancelled())
						break;
					item = activity.playlist.getItem(pos);
					if (item != null) {
						url = item.getUri();
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// check if available
							if (cacheItem.isAvailable()) {
								// An available item goes offline when the cache isn't readable or
								// the track isn't cached; for example, with isWifi false every
								// available item is marked unavailable.
								if (!isWifi || !activity.isTrackCached(url)) {
									// set offline if not available
									activity.audioCacheService.setAvailable(url, false);
									listRefreshRequired = true;
								}
							}
						}
					}
				}
			} // audioService == null
			else {
				// audioService != null
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// isCurrentItem is only acted on together with isCurrentPlaylist, so for another
				// playlist the comparison against AudioItem.empty() never changes a state.
				if (isCurrentPlaylist) {
					tmpItem = activity.audioService.getCurrentItem();
				} else {
					tmpItem = AudioItem.empty();
				}

				size = activity.playlist.size();
				for (int pos = 0; pos < size; ++pos) {
					if (isCancelled())
						break;
					item = activity.playlist.getItem(pos);
					if (item != null) {
						url = item.getUri();
						boolean isCurrentItem = AudioItem.isSameTrack(item, tmpItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// always check if available
							if (cacheItem.isAvailable()) {
								if (!isWifi || !activity.isTrackCached(url)) {
									// set offline if not available
									activity.audioCacheService.setAvailable(url, false);
									listRefreshRequired = true;
								}
							}
							cacheState = cacheItem.getState();

							// queued items start caching
							if (isCacheEnabled && (cacheState == CacheState.QUEUED)) {
								// Only when the cache is writable, the item is cacheable and its
								// track type isn't local; this request does not set
								// listRefreshRequired.
								if (item.isCacheable()) {
									if (!item.getTrackType().isLocal()) {
										activity.audioCacheService.requestDownload(
												item.getUri(), false, false);
										// don't need to refresh immediately
									}
								}
							}
							else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
								// A PLAYING or STREAMING entry is reset to STOPPED unless it is
								// the service's current item in the shown playlist.
								if (!isCurrentPlaylist || !isCurrentItem) {
									// non-current playing items get stopped
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									listRefreshRequired = true;
								}
							}
						}
						// whether or not the item is in the cache we know if
						// it's playing
						if (isCurrentPlaylist && isCurrentItem) {
							// This runs even for items the cache service doesn't hold; when the
							// service is neither playing nor paused, the current item's state is
							// left as it was.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									// streaming
									activity.audioCacheService.setStatus(url, CacheState.STREAMING);
									listRefreshRequired = true;
								} else {
									// playing
									activity.audioCacheService.setStatus(url, CacheState.PLAYING);
									listRefreshRequired = true;
								}
							} else if (activity.audioService.isPaused()) {
								// paused
								activity.audioCacheService.setStatus(url, CacheState.PAUSED);
								listRefreshRequired = true;
							}
						}
					} // item != null
				}
			} // audioService != null
		}

		// Boxed because this raw-typed AsyncTask returns an Object, which onPostExecute casts
		// back.
		return new Boolean(listRefreshRequired);
	}

	@Override
	protected void onPostExecute(Object result) {
		Boolean listRefreshRequired = (Boolean) result;
		// A cancelled task skips the redraw even if it changed states before breaking out of the
		// loop.
		if (!isCancelled()) {
			if (listRefreshRequired) {
				// onPostExecute runs on the UI thread, so the adapter can be notified directly
				// here.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so no redraw
	 * happens.
	 */
	@Override
	protected void onCancelled() {
	}
}
