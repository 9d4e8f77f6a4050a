package com.garvario.hakim2016;

import android.widget.ScrollView;

/**
 * Scrolls Audio83008's track info back to where it was, after the text is laid out.
 */
final class Audio83008_ScrollRunnable implements Runnable {

	final Audio83008 activity;
	final ScrollView scrollView;

	Audio83008_ScrollRunnable(Audio83008 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
