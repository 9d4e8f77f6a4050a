package com.garvario.hakim2016;

import android.content.DialogInterface;

final class LoadingDialogCancelListener implements DialogInterface.OnCancelListener {
   final Audio82777 audio;

   LoadingDialogCancelListener(Audio82777 a) {
      audio = a;
   }

   @Override
   public final void onCancel(DialogInterface d) {
      // With no info task, the cancel does nothing, not even removing the dialog.
      if (audio.itemInfoTask != null) {
         // Cancel the task if there is one
         audio.itemInfoTask.cancel(true);

         // Prepare the track info dialog
         audio.itemInfoTask = null;

         audio.pendingTrackInfoItem = null;

         // Close dialog now
         audio.removeDialog(3);
      }
   }
}
