package com.garvario.hakim2016;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps an interstitial ad loaded and shows it before a screen is launched: the launch goes on
 * when the ad closes, and playback, paused for the ad, resumes. A new ad is loaded after each
 * one shown.
 */
final class InterstitialAdManager {

	InterstitialAd interstitialAd;
	private final Context context;
	private boolean loading;
	private LaunchRequest pendingLaunch;

	InterstitialAdManager(Context context) {
		this.context = context.getApplicationContext();
		InterstitialHelperBase.bindAudio(context);
	}

	void load() {
		if (interstitialAd == null && !loading) {
			loading = true;
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdListener(new InterstitialAdListener(this));
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}

	void finishLoading() {
		loading = false;
	}

	boolean isLoaded() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	void show(Activity activity, LaunchRequest request) {
		pendingLaunch = request;
		InterstitialHelperBase.interruptAudio(activity);
		interstitialAd.show();
	}

	void onInterstitialClosed() {
		startPendingLaunch();
		load();
	}

	void onInterstitialFailed() {
		startPendingLaunch();
	}

	private void startPendingLaunch() {
		LaunchRequest request = pendingLaunch;
		pendingLaunch = null;
		if (request != null) {
			request.activity.startActivity(request.intent);
		}
	}
}
