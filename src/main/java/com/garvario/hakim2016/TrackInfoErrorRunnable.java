/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast; loadTask and
 * trackInfoItem are left as they are.
 */
package com.garvario.hakim2016;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio82775 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio82775 audio;
}
