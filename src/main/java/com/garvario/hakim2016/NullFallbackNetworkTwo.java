package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder network: every check returns false and the priority is 0, so it never shows an ad
 * and holds no state.
 */
public final class NullFallbackNetworkTwo extends FallbackNetwork {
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
