/*
 * Receives the ringtone service's result broadcasts for the playlist screen, which registers it
 * for the RINGTONE_SET and ERROR actions in onStart and unregisters it in onStop; both actions are
 * matched but change nothing.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio83008_SetRingtoneReceiver extends BroadcastReceiver {

	final Audio83008 activity;

    public Audio83008_SetRingtoneReceiver(Audio83008 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Set ringtone
        if ("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	// Currently does nothing
        } // Error
        else if ("com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action)) {
        	// Currently does nothing
        }
    }
}
