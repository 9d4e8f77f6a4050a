package com.garvario.hakim2016;

import android.widget.SeekBar;

/**
 * Register to get SeekBar change updates. @see SeekBar.
 * 
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	SeekBarListener(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;

	// update when user set position
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; setProgress calls from the progress updater arrive with fromUser
		// false and are ignored.
		if (fromUser && activity.audioService != null) {
			// Seeks only while the service plays this playlist, but the position text follows the
			// drag either way.
			if (activity.isServicePlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}
	
	// ignore others
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
