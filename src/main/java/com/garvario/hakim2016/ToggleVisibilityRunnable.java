package com.garvario.hakim2016;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {

	ToggleVisibilityRunnable(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	/**
	 * Each run flips the time view's visibility; blinkVisible holds the current phase.
	 */
	public void run() {
		// While the view is null the flag is not flipped.
		if (activity.currentTimeView != null) {
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
