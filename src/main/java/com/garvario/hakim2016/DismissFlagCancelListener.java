/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {

	DismissFlagCancelListener(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
