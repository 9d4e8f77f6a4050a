package com.garvario.hakim2016;

import android.view.ContextMenu;

/**
 * The long-press entries whose handlers every screen holds beside track info, sounds and share:
 * play, pause, stop and restart for the row, and the offline cache's download (and play), cancel
 * and delete. Each is offered where its handler applies to the row.
 */
final class TrackContextMenu {

	private TrackContextMenu() {
	}

	static void addPlaybackAndCacheEntries(ContextMenu menu, int position, Playlist playlist, int index,
			AudioService audioService, CacheManager cache) {
		AudioItem item = playlist.getItem(index);
		boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index) && audioService.isPlaybackActive();
		boolean playing = current && audioService.isPlaying();

		if (!playing) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if (item != null && item.isCacheable() && !item.getTrackType().isLiveStream()) {
			String uri = item.getUri();
			CacheState state = cache != null ? cache.getStatus(uri) : CacheState.NONE;

			if (state == CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cache != null && cache.isCached(uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
			} else if (state != CacheState.QUEUED) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
}
