package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound playback service on the activity and reconciles the activity's playlist with the
 * service's.
 */
final class Audio83008_PlaybackServiceConnection implements ServiceConnection {

	Audio83008_PlaybackServiceConnection(Audio83008 activity) {
		this.activity = activity;
	}

	final Audio83008 activity;
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Typecast the binder to the service's LocalBinder class
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.bound = true;

		activity.updateSeekBar();

		// A service that is already paused is shown as paused as soon as it binds.
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio83008.startProgressBlink(activity);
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
				activity.audioService.setAutoPlay(Audio83008.firstLaunch);
			} else {
				if (activity.playlist.isSamePlaylist(updatedPlaylist)) {
					activity.playlist = updatedPlaylist;
					activity.audioService.saveState();
					// set auto-play
					activity.audioService.setAutoPlay(Audio83008.firstLaunch);
					PlaylistAdapter adapter = ((PlaylistAdapter) activity.getListAdapter());
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
			}

			// A pending load waits until the service is bound and is followed by a cache sync.
			if (activity.pendingPlaylistSync) {
				Audio83008.playFirstTrack(activity);
				Audio83008.clearPendingPlaylistSync(activity);
			}
		}
		// The progress display is updated on every connect, even without a playlist.
		Audio83008.refreshIndicators(activity);
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.bound = false;
	}
}
