package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the activity the bound audio service, and either hands it our playlist or adopts the
 * service's own when they match.
 */
final class Audio82777_AudioServiceConnection implements ServiceConnection {
   @Override
   public final void onServiceConnected(ComponentName n, IBinder s) {
      // Get the service instance from the binder
      ServiceBinder serviceBinder = (ServiceBinder) s;
      // The binder must be a ServiceBinder, or this cast throws ClassCastException.
      audio.audioService = (AudioService) serviceBinder.getService();

      // The service is now bound
      audio.bindingActive = true;

      // Update playback controls
      audio.updatePlaybackControls();


      if (audio.audioService.getState() == PlayerState.Paused)
         audio.progressIndicator.startBlinking(); 

      if (audio.playlist != null && audio.audioService != null) {

         // Get a reference to the playlist managed by the service
         Playlist p = audio.audioService.getPlaylist();

         // A null or empty service playlist is replaced by ours, keeping our list position.
         if (p == null || p.size() == 0) {
            // Service has no playlist or it is empty
            audio.audioService.setPlaylist(audio.playlist);
            audio.audioService.saveState();
            audio.audioService.setAutoPlay(Audio82777.firstLaunch);
         }
         else {
            // Take over the service's playlist when it matches ours
            if (audio.playlist.isSamePlaylist(p)) {
               // After this both sides share one playlist instance, and the adapter is pointed at
               // it as well.
               audio.playlist = p;
               audio.audioService.saveState();
               audio.audioService.setAutoPlay(Audio82777.firstLaunch);


               // Ensure view is updated
               PlaylistAdapter ad = (PlaylistAdapter) audio.getListAdapter();
               if (ad != null) {
                  ad.setPlaylist(p);
               }
            }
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
    * Only the flag is cleared; audioService keeps its last reference.
    */
   @Override
   public final void onServiceDisconnected(ComponentName n) {
      // The service is no longer bound
      audio.bindingActive = false;
   }

   // Field passed in from the main Activity
   final Audio82777 audio;

   // Constructor for access to main Activity
   Audio82777_AudioServiceConnection(Audio82777 a) {
      audio = a; 
   }
}
