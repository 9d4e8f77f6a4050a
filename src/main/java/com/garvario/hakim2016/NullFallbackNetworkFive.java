package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullFallbackNetworkFive extends FallbackNetwork {
	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	protected final boolean canShow(final Activity activity, final View view) {
		return false;
	}

	/**
	 * Not implemented.
	 */
	@Override
	public final boolean showAd(final Activity activity, final ViewGroup fallbackContainer, final AdPlacement location) {
		// a null fallback network cannot ever show an ad
		return false;
	}

	@Override
	protected final int getPriority() {
		// a null fallback network has no priority
		return 0;
	}

}
