/*
 * Cancel listener that sets showingTrackInfo on its host activity to false, ignoring which dialog
 * sent the cancel.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling the track-info dialog clears the showing flag.
 */
final class Audio82776_OnCancelResetListener
    implements DialogInterface.OnCancelListener
{
    Audio82776_OnCancelResetListener(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Only the flag changes, and the track-info fields keep their values.
        audio.showingTrackInfo = false;
    }

    final Audio82776 audio;
}
