// Stand-in (stubs/) for the Google Mobile Ads SDK's AdListener, with the callbacks the app uses.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
