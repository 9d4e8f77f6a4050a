package com.garvario.hakim2016;

import android.view.View;

/**
 * Blinks the current-time label: each run flips blinkVisible, so runs alternate visible and
 * invisible.
 */
final class Audio82776_BlinkTask implements Runnable
{

    @Override
    public final void run()
    {
        if(audio.currentTimeView == null)
            return;
        // View.INVISIBLE keeps the label's space in the layout.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(View.VISIBLE);
        else
            audio.currentTimeView.setVisibility(View.INVISIBLE);
        audio.blinkVisible = !audio.blinkVisible;
    }

    Audio82776_BlinkTask(Audio82776 audio)
    {
        this.audio = audio;
    }

    final Audio82776 audio;
}
