package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound playback service on the activity and reconciles the activity's playlist with the
 * service's.
 */
final class PlaybackServiceConnectionAlt implements ServiceConnection {

	PlaybackServiceConnectionAlt(Audio83008 activity) {
		this.activity = activity;
	}

	final Audio83008 activity;
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Typecast the binder to the service's LocalBinder class
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;

		activity.updateSeekBar();
		Audio83008.getLogTag();

		// A service that is already paused is shown as paused as soon as it binds.
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			activity.notifyPlaybackPaused();
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist updatedPlaylist = activity.audioService.getPlaylist();
			// An empty service takes our playlist; otherwise the service's playlist wins when they
			// differ, and the adapter switches to it.
			if ((updatedPlaylist == null) || (updatedPlaylist.size() == 0)) {
				// service has no playlist yet, hand it ours
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.updatePlaylistStatus();
				// set cache status
				activity.audioService.setCacheService(Audio83008.getCacheService());
			} else {
				if (activity.playlist.differsFrom(updatedPlaylist)) {
					activity.playlist = updatedPlaylist;
					activity.audioService.updatePlaylistStatus();
					// set cache status
					activity.audioService.setCacheService(Audio83008.getCacheService());
					Audio83008.getCacheService();
					PlaylistAdapter adapter = ((PlaylistAdapter) activity.getListAdapter());
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
			}

			Audio83008.getCacheService();
			// A pending load waits until the service is bound and is followed by a cache sync.
			if (activity.needPlaylistLoad) {
				activity.startPlaylistLoad();
				activity.startCacheSync();
			}
		}
		// The progress display is updated on every connect, even without a playlist.
		activity.updateProgressDisplay();
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
