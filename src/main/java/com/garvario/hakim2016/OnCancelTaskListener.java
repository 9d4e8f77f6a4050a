/*
 * When cancelled while a loadTask is pending, this cancels and forgets the task, clears
 * trackInfoItem and removes dialog 3. With no pending task, cancelling changes nothing.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class OnCancelTaskListener implements DialogInterface.OnCancelListener
{
    OnCancelTaskListener(Audio82775 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.loadTask != null)
        {
            audio.loadTask.cancel(true);
            audio.loadTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(3);
        }
    }

    final Audio82775 audio;
}
