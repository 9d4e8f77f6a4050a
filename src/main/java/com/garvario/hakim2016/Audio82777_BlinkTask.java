/*
 * Flips the current-time view between visible and invisible on each run, then inverts the shared
 * blinkVisible flag. Successive runs therefore alternate, and a blink needs the task to run
 * repeatedly.
 */
package com.garvario.hakim2016;

import android.view.View;

final class Audio82777_BlinkTask implements Runnable { 
	final Audio82777 audio; // field 

	Audio82777_BlinkTask(Audio82777 a) {
		super();
		audio = a;
	}

	@Override
	public final void run() { 
		// Blink the view by toggling its visibility
		if (audio.currentTimeView != null) {
			if (audio.blinkVisible)
				audio.currentTimeView.setVisibility(View.VISIBLE);
			else
				audio.currentTimeView.setVisibility(View.INVISIBLE);

			// The flag is flipped only after it has been applied, so the next run shows the
			// opposite state; while the view is null the flag stays unchanged.
			audio.blinkVisible = !audio.blinkVisible;
		} 
	}
}
