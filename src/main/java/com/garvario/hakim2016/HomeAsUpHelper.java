/*
 * Decides once per instance whether home-as-up should be used, then returns the cached answer.
 */
package com.garvario.hakim2016;

import android.app.Activity;

public final class HomeAsUpHelper {

	private boolean useHomeAsUp;
	private boolean checked;

	// the result is computed once and cached
	public boolean shouldUseHomeAsUp(final Activity activity, final String homeAsUpPref) {
		if (!checked) {
			// True unless the preference is exactly "none" (a null preference counts as not none)
			// and no parent activity is declared; later calls ignore their arguments.
			useHomeAsUp = (!"none".equals(homeAsUpPref) || (ActivityHelper.getParentActivityName(activity) != null));
			checked = true;
		}
	    return useHomeAsUp;
	  }
	
}
