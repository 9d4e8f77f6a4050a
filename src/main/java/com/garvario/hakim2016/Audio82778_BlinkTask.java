package com.garvario.hakim2016;

import android.view.View;

/**
 * Blinks Audio82778's current-time label: each run applies the flag's state, then flips it.
 */
final class Audio82778_BlinkTask implements Runnable {

	final Audio82778 audio;

	Audio82778_BlinkTask(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.timeCurrent != null) {
			audio.timeCurrent.setVisibility(audio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
