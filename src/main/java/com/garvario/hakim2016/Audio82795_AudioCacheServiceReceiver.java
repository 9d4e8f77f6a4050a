/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio82795_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio82795 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
