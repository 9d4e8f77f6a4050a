package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio83008's "getting track info" dialog stops the lookup and drops its item.
 */
final class GettingInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio83008 activity;

	GettingInfoCancelListener(Audio83008 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			Audio83008.clearTrackInfoTask(activity);
			Audio83008.clearTrackInfoItem(activity);
			activity.removeDialog(3);
		}
	}
}
