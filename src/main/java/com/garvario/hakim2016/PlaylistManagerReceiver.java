/*
 * Receives Audio82778_PlaylistManager's broadcasts for the Audio82778 screen. LOADED and EXPANDED
 * take the finished list from the manager's static getPlaylist. The stored modes are applied to
 * it, and it is attached to the player when the player holds the same list. The screen's adapter
 * and indicators are then rebuilt. NOT_LOADED falls back to expanding from the resource arrays,
 * and an ERROR with status ERROR_EXPANDING stops the refresh spinner.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver(Audio82778 activity) {
        this.activity = activity;
    }

    final Audio82778 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before the screen's playlist is replaced, so it compares the
            // service's list with the old one. It is true when the service has no playlist, and
            // false when there is no service at all.
            boolean albumsMatch;
            if (activity.audioService != null) {
                final Playlist audioPlaylist = activity.audioService.getPlaylist();
                albumsMatch = audioPlaylist == null ? true
                        : audioPlaylist.isSamePlaylist(activity.playlist);
            } else {
                albumsMatch = false;
            }

            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            final Playlist loadedPlaylist = Audio82778_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // The attach block leaves the service alone if it holds a different list. For the
                // same list, it keeps the service's index when the item there is the playing
                // track. Otherwise it searches for the playing item in the loaded list, first by
                // item and then by URI. For example, a track playing at index 3 that now sits at 5
                // gives currentIndex 5. A service with no playlist receives the loaded list
                // directly.
                attach: if (activity.audioService != null && loadedPlaylist != null) {
                    final Playlist audioPlaylist = activity.audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (!audioPlaylist.isIdenticalTo(activity.playlist)) {
                            if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                                break attach;
                            }
                            int currentIndex = audioPlaylist.getCurrentIndex();
                            if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex),
                                    activity.audioService.getCurrentItem())) {
                                final AudioItem currentItem =
                                    activity.audioService.getCurrentItem();
                                if (currentItem != null) {
                                    currentIndex = loadedPlaylist.indexOf(currentItem);
                                    if (currentIndex == -1) { 
                                        currentIndex = loadedPlaylist.indexOfUri(
                                            currentItem.getUri());
                                    }
                                } else {
                                    currentIndex = -1;
                                }
                            }
                            // Only a valid index is copied, so -1 or a missing track leaves the
                            // loaded list's own current index.
                            if (loadedPlaylist.isValidIndex(currentIndex)) {
                                loadedPlaylist.setCurrentIndex(currentIndex);
                            }
                        }
                        loadedPlaylist.setPlayerState(activity.audioService.getState());
                    }
                    activity.audioService.setPlaylist(loadedPlaylist);
                    activity.audioService.saveState();
                }
                // Saving right after loading writes the list back with the current modes and
                // index.
                activity.bindListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                activity.persistPlaylist();
                // albumsMatch can be true only when the service existed at the start, so the
                // service reference is present here.
                if (albumsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.saveState();
                }
                activity.refreshControls();
                // A paused player on this list gets the blinking time back, since the controls
                // were just refreshed.
                if (activity.audioService != null) {
                    if (activity.isPlayingPlaylist()) {
                        final PlayerState state = activity.audioService.getState();
                        if (state == PlayerState.Paused) {
                            if (activity.progressIndicator != null) {
                                activity.progressIndicator.startBlinking();
                            }
                        }
                    }
                }
            }
        } else if ("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list was accepted, so the list is built from the resource arrays instead.
            activity.expandPlaylist();
        } else if ("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as for LOADED, except that the file is not saved again, because the
            // expand request asked the manager to save. The spinner stops even when no playlist
            // came back.
            boolean albumsMatch;
            if (activity.audioService != null) {
                final Playlist audioPlaylist = activity.audioService.getPlaylist();
                albumsMatch = audioPlaylist == null ? true
                        : audioPlaylist.isSamePlaylist(activity.playlist);
            } else {
                albumsMatch = false;
            }

            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode playlistMode = activity.getPlaylistMode();
            final Playlist expandedPlaylist =
                Audio82778_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                attach: if (activity.audioService != null && expandedPlaylist != null) {
                    final Playlist audioPlaylist = activity.audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (!audioPlaylist.isIdenticalTo(activity.playlist)) {
                            if (!audioPlaylist.isSamePlaylist(expandedPlaylist)) {
                                break attach;
                            }
                            int currentIndex = audioPlaylist.getCurrentIndex();
                            if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex),
                                    activity.audioService.getCurrentItem())) {
                                final AudioItem currentItem =
                                    activity.audioService.getCurrentItem();
                                if (currentItem != null) {
                                    currentIndex = expandedPlaylist.indexOf(currentItem);
                                    if (currentIndex == -1) { 
                                        currentIndex = expandedPlaylist.indexOfUri(
                                            currentItem.getUri());
                                    }
                                } else {
                                    currentIndex = -1;
                                }
                            }
                            if (expandedPlaylist.isValidIndex(currentIndex)) {
                                expandedPlaylist.setCurrentIndex(currentIndex);
                            }
                        }
                        expandedPlaylist.setPlayerState(activity.audioService.getState());
                    }
                    activity.audioService.setPlaylist(expandedPlaylist);
                    activity.audioService.saveState();
                }
                activity.bindListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (albumsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.saveState();
                }
            }
            activity.hideRefreshing();
        } else if ("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusText = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // Only ERROR_EXPANDING stops the spinner, and other statuses are ignored. valueOf
                // throws on a name that is not a PlaylistStatus.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshing();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
