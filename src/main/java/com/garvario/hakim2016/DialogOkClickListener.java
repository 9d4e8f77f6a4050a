/*
 * Clears showingTrackInfo whichever button fires the callback, because the button argument is
 * ignored.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Ok listener for track info dialog.
 */
final class DialogOkClickListener implements DialogInterface.OnClickListener {
   final Audio82777 audio;

   DialogOkClickListener(Audio82777 a) {
      audio = a;
   }

   @Override
   public final void onClick(DialogInterface dlg, int button) {
      audio.showingTrackInfo = false;
   }
}
