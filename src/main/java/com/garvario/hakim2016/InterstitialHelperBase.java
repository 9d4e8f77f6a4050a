package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Pauses playback while an interstitial ad shows and records what it paused, so that the ad's
 * listener can have AudioService resume it when the ad closes. It stays bound to AudioService to
 * know what plays.
 */
class InterstitialHelperBase {

	static Context adContext;
	static boolean audioInterrupted;
	static boolean audioPaused;
	static AudioItem pausedAudioItem;

	private static AudioService audioService;

	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	static void bindAudio(Context context) {
		context.getApplicationContext().bindService(new Intent(context, AudioService.class),
				connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * An ad is about to show over context: a playing track is paused and recorded.
	 */
	static void interruptAudio(Context context) {
		adContext = context;
		audioInterrupted = true;
		if (audioService != null && audioService.isPlaying()) {
			pausedAudioItem = audioService.getCurrentItem();
			audioPaused = true;
			context.startService(new Intent(audioService.getPauseAction(), null, context, AudioService.class));
		}
	}

	/**
	 * The ad is gone: playback is no longer held by it.
	 */
	static void restoreAudio(Context context) {
		audioInterrupted = false;
		audioPaused = false;
	}
}
