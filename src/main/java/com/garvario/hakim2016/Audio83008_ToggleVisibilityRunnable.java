package com.garvario.hakim2016;

import android.view.View;

final class Audio83008_ToggleVisibilityRunnable implements Runnable {

	Audio83008_ToggleVisibilityRunnable(Audio83008 activity) {
		this.activity = activity;
	}

	final Audio83008 activity;
	
	/**
	 * Each run flips the time view's visibility; blinkVisible holds the current phase.
	 */
	public void run() {
		// While the view is null the flag is not flipped.
		if (activity.timeCurrent != null) {
			if (activity.blinkVisible) {
				activity.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
