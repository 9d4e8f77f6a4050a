package com.garvario.hakim2016;

import android.widget.ScrollView;

/**
 * Scrolls Audio82778's track info back to where it was, after the text is laid out.
 */
final class TrackInfoScrollRestorer implements Runnable {

	final Audio82778 audio;
	final ScrollView view;

	TrackInfoScrollRestorer(Audio82778 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
