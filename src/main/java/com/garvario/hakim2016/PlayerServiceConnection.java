/*
 * Wires Audio82776 to the player service once it connects. It stores the service, refreshes the
 * seek bar, starts blinking if playback is paused, and reconciles the two playlists. It then plays
 * the first track if a sync was pending and refreshes the shuffle and repeat indicators. On
 * disconnection only serviceBound is cleared, and the audioService reference stays set.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection
    implements ServiceConnection
{
    PlayerServiceConnection(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The service is stored first, so updateSeekBar and every later step in this method can
        // see it.
        audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        if(audio.audioService.getState() == PlayerState.Paused)
            audio.progressTimer.startBlinking();
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // When it is this screen's playlist, whatever its items, the activity adopts the
                // service's instance so both share one object. When the service plays another
                // screen's playlist, both are left as they are.
                if(audio.playlist.isSamePlaylist(playlist))
                {
                    audio.playlist = playlist;
                    audio.audioService.saveState();
                    audio.audioService.setAutoPlay(Audio82776.firstLaunch);
                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else
            {
                // The service has no playlist, or an empty one, so it takes this screen's
                // playlist, saves that state, and gets its auto-play setting from firstLaunch.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.saveState();
                audio.audioService.setAutoPlay(Audio82776.firstLaunch);
            }
            // A pending sync plays track 0 once; the flag is cleared afterwards, so a later
            // reconnect does not play it again.
            if(audio.pendingPlaylistSync)
            {
                audio.playTrack(0);
                audio.pendingPlaylistSync = false;
            }
        }
        // The indicators are refreshed even when the activity has no playlist, using the modes the
        // activity reports.
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.serviceBound = false;
    }

    final Audio82776 audio;
}
