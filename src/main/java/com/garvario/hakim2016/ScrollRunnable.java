/*
 * Scrolls the given view vertically to the activity's trackInfoScrollY, read when run rather than
 * when built, with x fixed at 0.
 */
package com.garvario.hakim2016;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

	ScrollRunnable(Audio82952 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	final Audio82952 activity;
	final ScrollView scrollView;
	
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
