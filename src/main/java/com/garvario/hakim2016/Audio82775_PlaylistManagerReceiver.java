/*
 * Installs playlists that Audio82775_PlaylistManager delivers into an Audio82775 screen. For
 * LOADED and EXPANDED, the manager's static playlist gets the stored modes, is synced with the
 * service and drawn, and is given to the service when it has no list or the same playlist.
 * NOT_LOADED triggers an expansion, and an ERROR_EXPANDING status hides the spinner.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio82775_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio82775 activity;

	public Audio82775_PlaylistManagerReceiver(Audio82775 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the screen's playlist is replaced, so it compares the service with
			// the old list; false when no service is bound.
			boolean startPlayback = !(activity.audioService == null || (activity.audioService
					.getPlaylist() != null && !activity.audioService.getPlaylist()
					.isSamePlaylist(activity.playlist)));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode loadedMode = activity.getPlaylistMode();
			Playlist loadedList = Audio82775_PlaylistManager.getPlaylist();

			if (loadedList != null) {
				activity.playlist = loadedList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(loadedMode);

				activity.syncPlaylist(activity.playlist);
				Audio82775.showTrackList(activity, activity.getListView());
				Audio82775.updateModeIcons(activity);

				// Only the loaded path saves here; expandPlaylist already asks the manager to save
				// after expanding.
				activity.savePlaylist();

				if (startPlayback) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}

				// update seek bar
				activity.updateSeekBar();

				// restart blink task
				if (activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressIndicator != null) {
						activity.progressIndicator.startBlinking();
					}
				}
			}
		} else if ("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean startPlayback = !(activity.audioService == null || (activity.audioService
					.getPlaylist() != null && !activity.audioService.getPlaylist()
					.isSamePlaylist(activity.playlist)));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode loadedMode = activity.getPlaylistMode();
			Playlist expandedList = Audio82775_PlaylistManager.getPlaylist();

			if (expandedList != null) {
				activity.playlist = expandedList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(loadedMode);

				activity.syncPlaylist(activity.playlist);
				Audio82775.showTrackList(activity, activity.getListView());
				Audio82775.updateModeIcons(activity);

				if (startPlayback) {
					// update audio service
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}

			// Hidden even when no playlist was delivered, so the spinner cannot stay on.
			activity.hideRefreshSpinner();
		} else if ("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		} else if ("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");

			if (status != null) {
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				}
			}
		}
	}
}
