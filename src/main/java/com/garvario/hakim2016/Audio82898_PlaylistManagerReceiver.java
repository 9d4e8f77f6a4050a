package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio82898's playlist manager receiver: a loaded or expanded playlist is shown; one that could
 * not be loaded is expanded from the screen's arrays.
 */
final class Audio82898_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio82898 activity;

	Audio82898_PlaylistManagerReceiver(Audio82898 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
			activity.expandPlaylist();
		} else {
			activity.showPlaylist(Audio82898_PlaylistManager.getPlaylist());
		}
	}
}
