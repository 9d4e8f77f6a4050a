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
        Audio82775.onAudioServiceBound();

        // A paused service is handled before the playlists are reconciled.
        if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
            audio.handlePausedPlayback();
        }

        // grab a local reference to the playlist associated with the playback
        // service
        if (audio.playlist != null && audio.audioService != null) {
            // An empty or missing service playlist is filled from the activity's. Otherwise a
            // differing service playlist replaces the activity's playlist and the adapter's, so
            // the service copy wins.
            final Playlist audioServicePlaylist = audio.audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.applyServiceOption(Audio82775.getServiceOption());
            } else {
                if (audio.playlist.differsFrom(audioServicePlaylist)) {
                    audio.playlist = audioServicePlaylist;
                    audio.audioService.refreshPlaylist();
                    audio.audioService.applyServiceOption(Audio82775.getServiceOption());
                    Audio82775.getServiceOption();

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (playlistAdapter != null) playlistAdapter.setPlaylist(audioServicePlaylist);
                }
            }

            Audio82775.getServiceOption();
            // A pending sync runs only after the playlists are reconciled, and only when the
            // activity had a playlist.
            if (audio.pendingPlaylistSync) {
                audio.executeSyncFeed();
                audio.executeSynchronizePlaylist();
            }
        }
        // The UI is refreshed last, after the service state above is applied.
        audio.updateMediaUI();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
