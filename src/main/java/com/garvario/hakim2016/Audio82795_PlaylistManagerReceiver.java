package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the screen's playlist
 * with the manager's, reapply stored modes, sync the service and redraw. NOT_LOADED starts an
 * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
 */
public class Audio82795_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio82795 activity;

	public Audio82795_PlaylistManagerReceiver(Audio82795 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the swap: true when the service has no playlist or holds one matching
			// the old screen playlist.
			boolean currentPlaylistPlaying = false;
			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				currentPlaylistPlaying = true;
			// The stored modes replace whatever the manager's playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio82795_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio82795.syncServicePlaylist(activity, activity.playlist);
				Audio82795.refreshList(activity, activity.getListView());
				Audio82795.updateModeIcons(activity);
				// The loaded playlist is written back through the manager; the expanded path does
				// not do this, since expandPlaylist already asks for saving after expanding.
				activity.savePlaylist();
				if (currentPlaylistPlaying) {
					// currentPlaylistPlaying is true only with a bound service, so this call has a
					// service.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
				activity.refreshPlayerControls();
				// A paused track of this playlist resumes blinking after the controls are rebuilt.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused)
					Audio82795.startProgressBlink(activity);
			}
		} else if ("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();
		else if ("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean currentPlaylistPlaying = false;
			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				currentPlaylistPlaying = true;
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio82795_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio82795.syncServicePlaylist(activity, activity.playlist);
				Audio82795.refreshList(activity, activity.getListView());
				Audio82795.updateModeIcons(activity);
				if (currentPlaylistPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		} else if ("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
			if (status != null) {
				// An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted on.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
