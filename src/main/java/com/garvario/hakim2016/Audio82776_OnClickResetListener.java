/*
 * Clears showingTrackInfo when a dialog button is clicked; the button index is never read, so
 * every button has the same effect.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class Audio82776_OnClickResetListener
    implements DialogInterface.OnClickListener
{
    Audio82776_OnClickResetListener(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio82776 audio;
}
