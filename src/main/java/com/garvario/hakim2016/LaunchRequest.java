package com.garvario.hakim2016;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start that ActivityLifecycleHelper.launch carries out: the intent, started from
 * the activity that asked for it.
 */
final class LaunchRequest {

	final Activity activity;
	final Intent intent;

	LaunchRequest(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}
}
