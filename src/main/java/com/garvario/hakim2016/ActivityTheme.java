package com.garvario.hakim2016;

import android.app.Activity;

/**
 * The last step of a screen's onCreate. The screens use the one theme the manifest sets, so
 * there is nothing more to apply.
 */
final class ActivityTheme {

	private ActivityTheme() {
	}

	static void apply(Activity activity) {
	}
}
