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

		// A service that is already paused is shown as paused as soon as it binds.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startTimeBlink();
		}
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist updatedPlaylist = activity.audioService.getPlaylist();
			// An empty service takes our playlist; otherwise the service's copy of this same playlist
			// wins, and the adapter switches to it.
			if ((updatedPlaylist == null) || (updatedPlaylist.size() == 0)) {
				// service has no playlist yet, hand it ours
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.saveState();
				// set auto-play
				activity.audioService.setAutoPlay(Audio82952.firstLaunch);
			} else {
				if (activity.playlist.isSamePlaylist(updatedPlaylist)) {
					activity.playlist = updatedPlaylist;
					activity.audioService.saveState();
					// set auto-play
					activity.audioService.setAutoPlay(Audio82952.firstLaunch);
					PlaylistAdapter adapter = ((PlaylistAdapter) activity.getListAdapter());
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
			}

			// A pending reload waits until the service is bound and is followed by a cache sync.
			if (activity.pendingPlaylistSync) {
				activity.playTrack(0);
				activity.pendingPlaylistSync = false;
			}
		}
		// Position tracking starts on every connect, even without a playlist.
		activity.updateModeIndicators();
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
