package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancel listener for track info dialog to reset the showing flag.
 */
final class DialogCancelDismissListener implements DialogInterface.OnCancelListener {
   final Audio82777 audio;

   DialogCancelDismissListener(Audio82777 a) {
      audio = a;
   }

   @Override
   public final void onCancel(DialogInterface d) {
      // A cancel through back or an outside touch must clear the flag too, or the dialog would
      // still count as showing.
      audio.showingTrackInfo = false;
   }
}
