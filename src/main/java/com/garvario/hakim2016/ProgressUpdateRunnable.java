/*
 * Copies the playback service's position into the seek bar and the current time label, then posts
 * seekUpdater again after 1000 ms while the service is playing.
 */
package com.garvario.hakim2016;

final class ProgressUpdateRunnable implements Runnable {

	ProgressUpdateRunnable(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void run() {
		// Returning here, before the postDelayed at the end, means no further update is scheduled
		// from this run.
		if (activity.audioService == null) {
			return;
		}

		if (activity.playbackSeekBar == null) {
			return;
		}

		int currentPosition = activity.audioService.getCurrentPosition();
		// A position of -1 still goes to setProgress, but the label shows 0:00 instead of a
		// formatted -1.
		if (currentPosition != -1) {
			activity.playbackSeekBar.setProgress(currentPosition);
			activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
		} else {
			activity.playbackSeekBar.setProgress(currentPosition);
			activity.setCurrentTimeText("0:00");
		}
		if (activity.audioService.isPlaying()) {
			activity.playbackSeekBar.postDelayed(activity.seekUpdater, 1000L);
		}
	}
}
