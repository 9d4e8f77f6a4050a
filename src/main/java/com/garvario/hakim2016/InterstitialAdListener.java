package com.garvario.hakim2016;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

/**
 * This is a listener that handles the AdMob InterstitialAd lifecycle events we
 * care about: ad dismissal and return to app.
 */
final class InterstitialAdListener extends AdListener {

	final InterstitialAdManager adManager;
	
	InterstitialAdListener(InterstitialAdManager manager) {
		this.adManager = manager;
	}
	
	/**
	 * Called when the interstitial is closed.
	 */
	@Override
	public final void onAdClosed() {
		// set the AdMob InterstitialAd reference to null so that we know an ad is not showing
		adManager.interstitialAd = null;
		// Audio is restored only when an ad context was recorded and audio was interrupted. The
		// context is cleared below in every case.
		final Context context = InterstitialHelperBase.adContext;
		if (context != null && InterstitialHelperBase.audioInterrupted) {
			InterstitialHelperBase.restoreAudio(context);
			// A saved item means playback was paused for the ad, so the service is asked to resume
			// it. The item is then cleared so a later close does not resume it again.
			if (InterstitialHelperBase.pausedAudioItem != null) { 
				final Intent intent = new Intent("com.garvario.hakim2016.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
				intent.putExtra("com.garvario.hakim2016.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
				context.startService(intent);
				InterstitialHelperBase.pausedAudioItem = null;
			} else {
				InterstitialHelperBase.audioPaused = false;
			}
		}
		// Cleared on every close so a later close cannot reuse this context.
		InterstitialHelperBase.adContext = null;
		adManager.onInterstitialClosed();
	}

	/**
	 * Called when the interstitial could not be retrieved from the server.
	 * @param errorCode the error code reported by the ad network
	 */
	@Override
	public final void onAdFailedToLoad(int errorCode) {
		// Loading is marked finished before the ad reference is dropped and the manager is told of
		// the failure.
		adManager.finishLoading();
		adManager.interstitialAd = null;
		adManager.onInterstitialFailed();
	}
	
	@Override
	public final void onAdLoaded() {
		adManager.finishLoading();
	}
}
