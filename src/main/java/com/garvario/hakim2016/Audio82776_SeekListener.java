/*
 * Acts only on drags by the user; setProgress calls, such as those in
 * Audio82776_ProgressUpdateTask, arrive with fromUser false and are ignored. The service seeks
 * only when the current playlist is playing, but the label follows the thumb in both cases.
 */
package com.garvario.hakim2016;

import android.widget.SeekBar;

final class Audio82776_SeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    Audio82776_SeekListener(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(!fromUser || audio.audioService == null)
            return;
        if(audio.isCurrentPlaylistPlaying())
            audio.audioService.seekTo(i);
        audio.setCurrentTime(TimeFormatter.format(i));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio82776 audio;
}
