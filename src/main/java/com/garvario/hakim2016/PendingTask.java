package com.garvario.hakim2016;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * Brings a screen's cache states in line with its playlist and the player, in the background:
 * a copy that can't be read any more is no longer available, queued downloads start, and the
 * current track shows as playing, streaming or paused, the others as stopped. The rows are
 * redrawn when anything changed.
 */
final class PendingTask extends AsyncTask<Void, Void, Boolean> {

	private final ListActivity activity;
	private final Playlist playlist;
	private final AudioService audioService;
	private final AudioCacheService cache;

	PendingTask(ListActivity activity, Playlist playlist, AudioService audioService,
			AudioCacheService cache) {
		this.activity = activity;
		this.playlist = playlist;
		this.audioService = audioService;
		this.cache = cache;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean changed = false;

		if (playlist != null && cache != null) {
			boolean readable = NetworkUtil.isCacheReadable();
			boolean writable = NetworkUtil.isCacheWritable();
			boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				AudioItem item = playlist.getItem(i);
				String key = item.getUri();
				boolean isCurrent = AudioItem.isSameTrack(item, current);

				if (cache.hasItem(key)) {
					CacheItem cacheItem = cache.getItem(key);
					if (cacheItem.isAvailable() && !(readable && new File(cache.getFilePath(key)).exists())) {
						cache.setAvailable(key, false);
						changed = true;
					}
					CacheState state = cacheItem.getState();
					if (audioService != null && writable && state == CacheState.QUEUED) {
						if (item.isCacheable() && !item.getTrackType().isLocal()) {
							cache.requestDownload(key, false, false);
						}
					} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrent) {
						cache.setStatus(key, CacheState.STOPPED);
						changed = true;
					}
				}
				if (isCurrent) {
					if (audioService.isPlaying()) {
						cache.setStatus(key, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
						changed = true;
					} else if (audioService.isPaused()) {
						cache.setStatus(key, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	@Override
	protected void onPostExecute(Boolean changed) {
		if (changed) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
