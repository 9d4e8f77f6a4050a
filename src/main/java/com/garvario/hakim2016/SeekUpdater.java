package com.garvario.hakim2016;

/**
 * Moves Audio82795's seek bar and current time with playback, again every second while playing.
 */
final class SeekUpdater implements Runnable {

	final Audio82795 audio;

	SeekUpdater(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null && audio.seekBar != null) {
			int position = audio.audioService.getCurrentPosition();
			// -1 means the position is unknown; the label then reads 0:00.
			audio.seekBar.setProgress(position);
			Audio82795.showCurrentTime(audio, position != -1 ? Audio82795.formatTime(position) : "0:00");
			if (audio.audioService.isPlaying()) {
				audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
			}
		}
	}
}
