package com.garvario.hakim2016;

import android.widget.SeekBar;

/**
 * Listener for SeekBar changes made by the user: seeks playback and updates the time label.
 */
final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
   @Override
   public final void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
      // Only user drags seek. setProgress calls from the progress updater pass fromTouch false and
      // are ignored here.
      if (fromTouch && audio.audioService != null) {
         // When our playlist isn't the one playing, only the label moves.
         if (audio.isPlayingPlaylist())
            // Seek the playback from the service
            audio.audioService.seekTo(progress); 

         // Update the label immediately
         audio.setCurrentTimeText(TimeFormatter.format(progress));
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar s) {
      // NOP
   }

   @Override
   public final void onStopTrackingTouch(SeekBar s) {
      // NOP
   }

   // Create with a reference to the main Activity
   SeekBarProgressListener(Audio82777 a) {
      audio = a;
   }

   // Reference to the main activity
   private final Audio82777 audio;
}
