/*
 * When the dialog is cancelled while a load is pending, this cancels that task, forgets it and its
 * item, and removes the getting-track-info dialog. With no pending task, cancelling does nothing.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class Audio82776_OnCancelTaskListener
    implements DialogInterface.OnCancelListener
{
    Audio82776_OnCancelTaskListener(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.pendingLoadTask != null)
        {
            audio.pendingLoadTask.cancel(true);
            audio.pendingLoadTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(Audio82776.DIALOG_GETTING_TRACK_INFO);
        }
    }

    final Audio82776 audio;
}
