/*
 * Broadcast receiver holding an Audio82775 reference whose onReceive takes no action on any
 * intent.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio82775_AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio82775 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
