/*
 * Clears Audio82775's showingTrackInfo when the dialog is cancelled, so track info no longer
 * counts as showing.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class OnCancelResetListener implements DialogInterface.OnCancelListener
{
    OnCancelResetListener(Audio82775 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio82775 audio;
}
