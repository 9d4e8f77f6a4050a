package com.garvario.hakim2016;

import android.widget.SeekBar;

/**
 * Seeks Audio83008's playback when the user drags the seek bar, and updates the time label.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final Audio83008 activity;

	SeekBarChangeListener(Audio83008 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingFromPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			Audio83008.showCurrentTime(activity, Audio83008.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
