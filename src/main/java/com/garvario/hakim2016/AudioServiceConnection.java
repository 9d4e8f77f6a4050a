package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles the binding to the AudioService for the Audio instance.
 */
final class AudioServiceConnection implements ServiceConnection {

    final Audio82775 audio;

    AudioServiceConnection(final Audio82775 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder fails the
        // cast.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;

        audio.updateSeekBar();

        // A paused service is handled before the playlists are reconciled.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.progressIndicator.startBlinking();
        }

        // grab a local reference to the playlist associated with the playback
        // service
        if (audio.playlist != null && audio.audioService != null) {
            // An empty or missing service playlist is filled from the activity's. Otherwise a
            // service playlist that is this same playlist replaces the activity's playlist and the adapter's, so
            // the service copy wins.
            final Playlist audioServicePlaylist = audio.audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.saveState();
                audio.audioService.setAutoPlay(Audio82775.firstLaunch);
            } else {
                if (audio.playlist.isSamePlaylist(audioServicePlaylist)) {
                    audio.playlist = audioServicePlaylist;
                    audio.audioService.saveState();
                    audio.audioService.setAutoPlay(Audio82775.firstLaunch);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (playlistAdapter != null) playlistAdapter.setPlaylist(audioServicePlaylist);
                }
            }

            // A pending sync runs only after the playlists are reconciled, and only when the
            // activity had a playlist.
            if (audio.pendingPlaylistSync) {
                audio.playTrack(0);
                audio.pendingPlaylistSync = false;
            }
        }
        // The UI is refreshed last, after the service state above is applied.
        Audio82775.updateModeIcons(audio);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
