/*
 * When track info can't be fetched, removes dialog 3 and shows a long toast with the error text,
 * leaving the activity's track info fields as they were.
 */
package com.garvario.hakim2016;

import android.widget.Toast;

final class Audio82952_TrackInfoErrorRunnable implements Runnable {

	Audio82952_TrackInfoErrorRunnable(Audio82952 activity) {
		this.activity = activity;
	}

	final Audio82952 activity;
	
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
