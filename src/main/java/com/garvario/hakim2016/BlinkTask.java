package com.garvario.hakim2016;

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
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the label's space in the layout.
        if(audio.blinkVisible)
            audio.currentTimeView.setVisibility(0);
        else
            audio.currentTimeView.setVisibility(4);
        audio.blinkVisible = !audio.blinkVisible ? true : false;
    }

    final Audio82775 audio;
}
