package com.garvario.hakim2016;

/**
 * Moves Audio82778's seek bar and current time with playback, again every second while playing.
 */
final class ProgressUpdater implements Runnable {

	final Audio82778 audio;

	ProgressUpdater(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null && audio.seekBar != null) {
			int position = audio.audioService.getCurrentPosition();
			// -1 means the position is unknown; the label then reads 0:00.
			audio.seekBar.setProgress(position);
			audio.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audio.audioService.isPlaying()) {
				audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
			}
		}
	}
}
