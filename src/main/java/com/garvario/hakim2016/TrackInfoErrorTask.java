/*
 * Closes dialog id 3 and shows a long toast saying track info could not be loaded, with the
 * activity as the toast's Context.
 */
package com.garvario.hakim2016;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
   final Audio82777 audio;

   TrackInfoErrorTask(Audio82777 a) {
      super();
      audio = a;
   }

   @Override
   public final void run() {
      // Close the loading dialog
      audio.removeDialog(3);

      // Toast.makeText only builds the toast, so show is needed for it to appear.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
