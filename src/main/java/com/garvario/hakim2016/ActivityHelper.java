package com.garvario.hakim2016;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Reads what the manifest declares for an activity.
 */
final class ActivityHelper {

	private ActivityHelper() {
	}

	/**
	 * The parent activity the manifest names for this one, or null.
	 */
	static String getParentActivityName(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
