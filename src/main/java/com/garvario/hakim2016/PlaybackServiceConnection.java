package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound playback service on the activity and reconciles the activity's playlist with the
 * service's.
 */
final class PlaybackServiceConnection implements ServiceConnection {

	PlaybackServiceConnection(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Typecast the binder to the service's LocalBinder class
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;

		activity.refreshPlaybackUi();
		Audio82952.getLogTag();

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
				activity.audioService.setCacheService(Audio82952.getCacheService());
			} else {
				if (activity.playlist.differsFrom(updatedPlaylist)) {
					activity.playlist = updatedPlaylist;
					activity.audioService.updatePlaylistStatus();
					// set cache status
					activity.audioService.setCacheService(Audio82952.getCacheService());
					Audio82952.getCacheService();
					PlaylistAdapter adapter = ((PlaylistAdapter) activity.getListAdapter());
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
			}

			Audio82952.getCacheService();
			// A pending reload waits until the service is bound and is followed by a cache sync.
			if (activity.playlistReloadPending) {
				activity.startPlaylistLoad();
				activity.startCacheSync();
			}
		}
		// Position tracking starts on every connect, even without a playlist.
		activity.startTrackingCurrentPosition();
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
