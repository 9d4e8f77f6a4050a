/*
 * Listens for SetRingtoneService's success and error broadcasts for Audio82775; both branches are
 * empty, so neither result changes the screen.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio82775_SetRingtoneReceiver extends BroadcastReceiver {

	final Audio82775 activity;

	public Audio82775_SetRingtoneReceiver(Audio82775 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
