package com.garvario.hakim2016;

import android.widget.SeekBar;

/**
 * Seeks Audio82778's playback when the user drags the seek bar, and updates the time label.
 */
final class Audio82778_SeekListener implements SeekBar.OnSeekBarChangeListener {

	final Audio82778 audio;

	Audio82778_SeekListener(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
