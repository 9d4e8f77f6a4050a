package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling the track-info dialog clears the showing flag.
 */
final class LegacyOnCancelResetListener
    implements DialogInterface.OnCancelListener
{
    LegacyOnCancelResetListener(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio82776 audio;
}
