/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the Audio82778 screen, which
 * registers it in onStart and unregisters it in onStop. Neither branch acts on the broadcast.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver(Audio82778 activity) {
        this.activity = activity;
    }

    final Audio82778 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
