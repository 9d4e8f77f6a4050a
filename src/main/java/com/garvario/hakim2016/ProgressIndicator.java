package com.garvario.hakim2016;

import android.os.Handler;

/**
 * Blinks the current-time label while playback is paused: runs the blink task, which shows or
 * hides the label, every half second until stopped. The callers show the label again after
 * stopping.
 */
final class ProgressIndicator implements Runnable {

	private static final long BLINK_INTERVAL = 500;

	private final Handler handler = new Handler();
	private final Runnable blinkTask;
	private boolean blinking;

	ProgressIndicator(Runnable blinkTask) {
		this.blinkTask = blinkTask;
	}

	void startBlinking() {
		if (!blinking) {
			blinking = true;
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	}

	void stopBlinking() {
		blinking = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (blinking) {
			blinkTask.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	}
}
