/*
 * Runnable that applies the activity's trackInfoScrollY to one ScrollView, reading the value when
 * it runs, not when it is built.
 */
package com.garvario.hakim2016;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset. Horizontal is always 0.
 */
final class Audio82776_ScrollToRunnable
    implements Runnable
{
    Audio82776_ScrollToRunnable(Audio82776 audio, ScrollView scrollview)
    {
        this.audio = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        // A value of 0, which the track-info loaders set, shows the top.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio82776 audio;
    final ScrollView scrollView;
}
