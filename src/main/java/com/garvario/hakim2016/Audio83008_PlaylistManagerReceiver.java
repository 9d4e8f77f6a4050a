/*
 * Takes PlaylistManager's results for the playlist screen. A loaded or expanded playlist is
 * fetched from the manager's static holder, given the stored repeat and shuffle modes, handed to
 * the service, shown in the list and used to refresh the indicators; a failed load starts an
 * expansion instead. An expansion, or an expansion error, ends the refresh spinner. PLAYLIST_SAVED
 * matches no branch.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio83008_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio83008 activity;

    public Audio83008_PlaylistManagerReceiver(Audio83008 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        	// Computed before the screen's playlist is replaced, so it compares the service with
        	// the old list; it is true when the service holds no playlist, and can only be true
        	// with a connected service.
        	boolean isCurrent = false; // if playing the current playlist
        	if (activity.audioService != null) {
        		isCurrent = activity.audioService.getPlaylist() == null ||
            	    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
        	}

        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlaylistMode shuffleMode = activity.getShuffleMode();
        	Playlist newPlaylist = Audio83008_PlaylistManager.getCurrentPlaylist();

        	if (newPlaylist != null) {
                // set the playlist
                activity.playlist = newPlaylist;

                // Set repeat and shuffle
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                // Set playlist in service
                Audio83008.applyPlaylist(activity, activity.playlist);

                // refresh the list
                Audio83008.refreshPlaylistView(activity, activity.getListView());

                // Update indicators
                Audio83008.refreshIndicators(activity);

                // A loaded playlist is saved straight back; the expanded branch skips this because
                // expandPlaylist already asked for a save after expanding.
                activity.savePlaylist();

            	// When the service played the old version of this list, or nothing, it gets the
            	// new object and saves its state.
            	if (isCurrent) {
            		activity.audioService.setPlaylist(activity.playlist);
            		activity.audioService.saveState();
            	}

                activity.updateSeekBar();

                // A paused track of this list resumes its blinking time after the seek bar
                // refresh.
                if (activity.audioService != null && activity.isPlayingFromPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    Audio83008.startProgressBlink(activity);
                }
        	}
        } // Reload original
        else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
        	activity.expandPlaylist();
        }
        else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        	boolean isCurrent = false; // if playing the current playlist
        	if (activity.audioService != null) {
        		isCurrent = activity.audioService.getPlaylist() == null ||
            	    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
        	}

        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlaylistMode shuffleMode = activity.getShuffleMode();
        	Playlist newPlaylist = Audio83008_PlaylistManager.getCurrentPlaylist();

        	if (newPlaylist != null) {
                // set the playlist
                activity.playlist = newPlaylist;

                // Set repeat and shuffle
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                // Set playlist in service
                Audio83008.applyPlaylist(activity, activity.playlist);

                // refresh the list
                Audio83008.refreshPlaylistView(activity, activity.getListView());

                // Update indicators
                Audio83008.refreshIndicators(activity);

            	if (isCurrent) {
            		activity.audioService.setPlaylist(activity.playlist);
            		activity.audioService.saveState();
            	}
        	}

        	// The spinner ends whether or not a playlist was obtained.
        	activity.hideRefreshProgress();
        } // Error
        else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String status = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
            if (status != null) {
            	// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING ends the
            	// spinner, and other errors change nothing.
            	PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
            	switch (loadStatus) {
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
