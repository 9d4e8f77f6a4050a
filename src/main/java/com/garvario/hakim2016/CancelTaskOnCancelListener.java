/*
 * When its dialog is cancelled, cancels any running track info task (allowing interruption),
 * clears the task and the pending item, and removes dialog 3; with no task it does nothing.
 */
package com.garvario.hakim2016;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {

	CancelTaskOnCancelListener(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.gettingTrackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
