package com.garvario.hakim2016;

import android.view.View;

final class ArtworkBlinkTask implements Runnable { 
	final Audio82777 audio; // field 

	ArtworkBlinkTask(Audio82777 a) {
		super();
		audio = a;
	}

	@Override
	public final void run() { 
		// Blink the view by toggling its visibility
		if (audio.currentTimeView != null) {
			// The flag gives the state to apply now and is then flipped, so successive runs
			// alternate visible and invisible.
			if (audio.flagH)
				audio.currentTimeView.setVisibility(View.VISIBLE);
			else
				audio.currentTimeView.setVisibility(View.INVISIBLE);

			audio.flagH = !audio.flagH;
		} 
	}
}
