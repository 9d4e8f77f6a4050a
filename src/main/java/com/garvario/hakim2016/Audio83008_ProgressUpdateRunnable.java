/*
 * Copies the playback service's position into the seek bar and the current time label, then posts
 * progressUpdater again after 1000 ms while the service is playing.
 */
package com.garvario.hakim2016;

final class Audio83008_ProgressUpdateRunnable implements Runnable {

	Audio83008_ProgressUpdateRunnable(Audio83008 activity) {
		this.activity = activity;
	}

	final Audio83008 activity;
	
	public void run() {
		// Returning here, before the postDelayed at the end, means no further update is scheduled
		// from this run.
		if (activity.audioService == null) {
			return;
		}

		if (activity.seekBar == null) {
			return;
		}

		int currentPosition = activity.audioService.getCurrentPosition();
		// A position of -1 still goes to setProgress, but the label shows 0:00 instead of a
		// formatted -1.
		if (currentPosition != -1) {
			activity.seekBar.setProgress(currentPosition);
			Audio83008.showCurrentTime(activity, Audio83008.formatTime(currentPosition));
		} else {
			activity.seekBar.setProgress(currentPosition);
			Audio83008.showCurrentTime(activity, "0:00");
		}
		if (activity.audioService.isPlaying()) {
			activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
		}
	}
}
