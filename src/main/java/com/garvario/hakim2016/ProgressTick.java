package com.garvario.hakim2016;

import android.view.View;

/**
 * Blinks Audio82795's current-time label: each run applies the flag's state, then flips it.
 */
final class ProgressTick implements Runnable {

	final Audio82795 audio;

	ProgressTick(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			audio.currentTimeView.setVisibility(audio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
