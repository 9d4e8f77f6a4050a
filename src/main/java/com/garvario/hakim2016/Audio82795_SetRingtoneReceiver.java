/*
 * Handles SetRingtoneService result broadcasts for Audio82795: the action is compared with
 * RINGTONE_SET and then with ERROR, but no outcome, nor any other action, changes the activity or
 * its views.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the two SetRingtoneService results; neither one changes anything on screen.
 */
public class Audio82795_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio82795 activity;

	public Audio82795_SetRingtoneReceiver(Audio82795 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action);
		}
	}
}
