/*
 * Copies the player's current position into Audio82776's seek bar and time label, then posts
 * audio.seekUpdater again after 1000 ms, but only while the service reports playing.
 */
package com.garvario.hakim2016;

final class Audio82776_ProgressUpdateTask
    implements Runnable
{

    Audio82776_ProgressUpdateTask(Audio82776 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.audioService == null)
            return;
        // A null seek bar skips both the update and the repost, so the loop ends there.
        if(audio.seekBar != null)
        {
            int i = audio.audioService.getCurrentPosition();
            // A position of -1 still goes to the bar unchanged, but the label shows 0:00 instead.
            if(i != -1)
            {
                audio.seekBar.setProgress(i);
                audio.setCurrentTime(TimeFormatter.format(i));
            } else
            {
                audio.seekBar.setProgress(i);
                audio.setCurrentTime("0:00");
            }
            if(audio.audioService.isPlaying())
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
        } else
        {
        }
    }

    final Audio82776 audio;
}
