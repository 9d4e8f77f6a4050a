/*
 * On connecting, the AudioService is taken from the binder, the activity is marked bound, and the
 * controls are refreshed, with the time blinking if the service is paused. The playlists are then
 * reconciled with the service. If a sync is pending, the first track plays, and the mode icons are
 * updated. Disconnecting only clears the bound flag.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles the binding to the AudioService for Audio82795.
 */
final class Audio82795_AudioServiceConnection implements ServiceConnection {

	final Audio82795 audio;

	Audio82795_AudioServiceConnection(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes the binder is a ServiceBinder wrapping an AudioService; any other
		// binder throws ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.bound = true;
		audio.refreshPlayerControls();

		if (audio.audioService.getState() == PlayerState.Paused) {
			Audio82795.startProgressBlink(audio);
		}

		// An empty or missing service playlist is filled from the activity's; the service's copy
		// of this same playlist replaces the activity's and the adapter's.
		if (audio.playlist != null && audio.audioService != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.saveState();
				// Auto-play follows firstLaunch in both branches that reconcile playlists. A
				// service holding a different, non-empty playlist keeps it, and auto-play is not
				// set.
				audio.audioService.setAutoPlay(Audio82795.firstLaunch);
			} else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
				audio.playlist = servicePlaylist;
				audio.audioService.saveState();
				audio.audioService.setAutoPlay(Audio82795.firstLaunch);
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			if (audio.pendingPlaylistSync) {
				Audio82795.playFirstTrack(audio);
				Audio82795.clearPendingPlaylistSync(audio);
			}
		}
		Audio82795.updateModeIcons(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.bound = false;
	}
}
