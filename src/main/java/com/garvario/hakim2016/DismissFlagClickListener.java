/*
 * Clears showingTrackInfo on any click in its dialog, whichever button index arrives in which.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class DismissFlagClickListener implements DialogInterface.OnClickListener {

	DismissFlagClickListener(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
