/*
 * Scrolls the given view to trackInfoScrollY, with x fixed at 0. The offset is read when the task
 * runs, not when it is built, so the latest saved value applies.
 */
package com.garvario.hakim2016;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable
{
    ScrollToRunnable(Audio82775 audio, ScrollView scrollview)
    {
        this.audio = audio;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio82775 audio;
    final ScrollView scrollView;
}
