package com.garvario.hakim2016;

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
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the label's space in the layout.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(0);
        else
            audio.currentTimeView.setVisibility(4);
        audio.blinkVisible = !audio.blinkVisible ? true : false;
    }

    Audio82776_BlinkTask(Audio82776 audio)
    {
        this.audio = audio;
    }

    final Audio82776 audio;
}
