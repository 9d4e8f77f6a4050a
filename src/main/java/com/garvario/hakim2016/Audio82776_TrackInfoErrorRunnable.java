/*
 * Error path of a track-info load that closes the progress dialog and tells the user the info
 * could not be fetched.
 */
package com.garvario.hakim2016;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio82776_TrackInfoErrorRunnable implements Runnable
{
    Audio82776_TrackInfoErrorRunnable(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // The track-info fields and showingTrackInfo are left unchanged here.
        audio.removeDialog(Audio82776.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio82776 audio;
}
