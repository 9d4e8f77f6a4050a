package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the activity the bound audio service, then shares a matching playlist or hands ours to the
 * service.
 */
final class Audio82778_AudioServiceConnection implements ServiceConnection {
   final Audio82778 audio;

   Audio82778_AudioServiceConnection(Audio82778 audio) {
      super();
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName compName, IBinder binder) {
      // Get the service instance from the binder
      ServiceBinder serviceBinder = (ServiceBinder) binder;

      // The binder must be a ServiceBinder, or this cast throws ClassCastException.
      audio.audioService = (AudioService) serviceBinder.getService();

      // The service is now bound
      audio.bound = true;

      // Update playback controls
      audio.refreshControls();

      // Refresh UI

      if (audio.audioService.getState() == PlayerState.Paused)
         audio.progressIndicator.startBlinking();

      if (audio.playlist != null && audio.audioService != null) {
         // Get a reference to the playlist managed by the service
         Playlist servicePlaylist = audio.audioService.getPlaylist();

         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // Take over the service's playlist when it matches ours
            if (audio.playlist.isSamePlaylist(servicePlaylist)) {
               // Both sides now share one playlist instance, and the adapter is switched to it
               // too.
               audio.playlist = servicePlaylist;
               audio.audioService.saveState();
               audio.audioService.setAutoPlay(Audio82778.firstLaunch);


               // Ensure view is updated
               PlaylistAdapter ad = (PlaylistAdapter) audio.getListAdapter();

               if (ad != null)
                  ad.setPlaylist(servicePlaylist);
            }
         }

         else {
            // Service has no playlist or it is empty
            audio.audioService.setPlaylist(audio.playlist);
            audio.audioService.saveState();
            audio.audioService.setAutoPlay(Audio82778.firstLaunch);
         }


         // Sync playlist with cache now bindings are ready
         if (audio.pendingPlaylistSync) {
            audio.playTrack(0);
            audio.pendingPlaylistSync = false;
         }
      }

      audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
   }

   /**
    * Only the flag is cleared; the audioService reference is kept.
    */
   @Override
   public final void onServiceDisconnected(ComponentName compName) {
      // The service is no longer bound
      audio.bound = false;
   }
}
