package com.garvario.hakim2016;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle calls every screen makes, which drive the ads: the fallback ad networks hear of
 * each screen's creation, start and resumption, and its banner slot asks them for an ad. A
 * screen launched from another may be preceded by an interstitial ad.
 */
final class ActivityLifecycleHelper {

	private static final FallbackAdManager fallbackAdManager = new FallbackAdManager();
	private static InterstitialAdManager interstitialAdManager;

	private ActivityLifecycleHelper() {
	}

	static void onCreate(Activity activity, LinearLayout contentLayout) {
		FallbackAdManager.onActivityCreatedAll(activity);
		fallbackAdManager.resetFallbackIndex();
		fallbackAdManager.getNextFallbackNetwork(activity, contentLayout);
	}

	static void onStart(Activity activity) {
		FallbackAdManager.onActivityStarted(activity);
	}

	static void onResume(Activity activity) {
		FallbackAdManager.onActivityResumed(activity);
	}

	static void onDestroy(Activity activity) {
		FallbackAdManager.releaseNetworks();
	}

	/**
	 * Nothing to forward: the ad networks follow creation, start and resumption only.
	 */
	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onRestart() {
	}

	static void onBackPressed(Activity activity) {
	}

	/**
	 * Makes sure an interstitial is loading or loaded for the launch that follows.
	 */
	static void prepareLaunch() {
		if (interstitialAdManager != null) {
			interstitialAdManager.load();
		}
	}

	/**
	 * Starts the request's intent from its activity; a loaded interstitial shows first, and the
	 * launch follows when it closes.
	 */
	static void launch(Activity activity, LaunchRequest request) {
		if (interstitialAdManager == null) {
			interstitialAdManager = new InterstitialAdManager(activity);
			interstitialAdManager.load();
		}
		if (interstitialAdManager.isLoaded()) {
			interstitialAdManager.show(activity, request);
		} else {
			request.activity.startActivity(request.intent);
		}
	}
}
