package com.garvario.hakim2016;

import android.view.View;

/**
 * Blinks the current-time label: each run flips blinkVisible, so successive runs alternate
 * visible and invisible.
 */
final class BlinkTask implements Runnable
{
    BlinkTask(Audio82775 audio)
    {
        this.audio = audio;
    }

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

    final Audio82775 audio;
}
