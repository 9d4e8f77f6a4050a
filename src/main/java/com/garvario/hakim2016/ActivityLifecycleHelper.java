package com.garvario.hakim2016;

import android.app.Activity;

/**
 * The lifecycle calls every screen makes, and the launch of one screen from another.
 */
final class ActivityLifecycleHelper {

	private ActivityLifecycleHelper() {
	}

	static void prepareLaunch() {
	}

	/**
	 * Starts the request's intent from the activity that made it.
	 */
	static void launch(Activity activity, LaunchRequest request) {
		request.activity.startActivity(request.intent);
	}
}
