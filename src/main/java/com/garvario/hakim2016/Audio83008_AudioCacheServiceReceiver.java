/*
 * A broadcast receiver holding an Audio83008 reference whose onReceive acts on no intent.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio83008_AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio83008 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
