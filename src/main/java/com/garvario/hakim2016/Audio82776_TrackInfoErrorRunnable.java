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
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio82776 audio;
}
