package com.garvario.hakim2016;

import android.app.Activity;

/**
 * Hooks an ad network into the screens' lifecycle; a network overrides the calls it needs.
 */
class ActivityHook {

	void onActivityCreated(Activity activity) {
	}

	void onActivityStarted(Activity activity) {
	}

	void onActivityResumed(Activity activity) {
	}
}
