/*
 * Copies the service's playback position into the seek bar and the time label. While the service
 * reports playing, it posts positionUpdater again after 1000 ms, so updates repeat only during
 * playback.
 */
package com.garvario.hakim2016;

final class Audio82777_ProgressUpdateTask implements Runnable {
   final Audio82777 audio;

   Audio82777_ProgressUpdateTask(Audio82777 audio) {
      super();
      this.audio = audio;
   }

   @Override
   public final void run() {
      if (audio.audioService != null) {
         if (audio.seekBar != null) {
            int position = audio.audioService.getCurrentPosition();

            // A position of -1 means the time is unknown: the bar still receives -1, but the label
            // shows 0:00 instead of a formatted time.
            if (position != -1) {
               audio.seekBar.setProgress(position);

               String timeString = TimeFormatter.format(position);

               audio.setCurrentTimeText(timeString);
            }
            else {
               // Time is unknown
               audio.seekBar.setProgress(position);

               audio.setCurrentTimeText("0:00");
            }

            // The re-post uses the activity's positionUpdater field, and it stops as soon as
            // isPlaying returns false.
            if (audio.audioService.isPlaying())
               audio.seekBar.postDelayed(audio.positionUpdater, 1000L); 
         }
         else {
            // Refresh UI
         }
      }

   }
}
