/*
 * A broadcast receiver whose onReceive returns without acting on its intent, with a field that can
 * reference the Audio82778 screen.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio82778 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
