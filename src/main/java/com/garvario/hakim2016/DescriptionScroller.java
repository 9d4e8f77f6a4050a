package com.garvario.hakim2016;

import android.widget.ScrollView;

/**
 * Scrolls Audio82795's track info back to where it was, after the text is laid out.
 */
final class DescriptionScroller implements Runnable {

	final Audio82795 audio;
	final ScrollView view;

	DescriptionScroller(Audio82795 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
