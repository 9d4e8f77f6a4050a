package com.garvario.hakim2016;

import android.widget.Toast;

/**
 * Closes Audio83008's loading dialog and reports that there is no track to get info for.
 */
final class NoItemRunnable implements Runnable {

	final Audio83008 activity;

	NoItemRunnable(Audio83008 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
