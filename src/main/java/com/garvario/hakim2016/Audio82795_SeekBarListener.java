package com.garvario.hakim2016;

import android.widget.SeekBar;

/**
 * Seeks Audio82795's playback when the user drags the seek bar, and updates the time label.
 */
final class Audio82795_SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final Audio82795 audio;

	Audio82795_SeekBarListener(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			Audio82795.showCurrentTime(audio, Audio82795.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
