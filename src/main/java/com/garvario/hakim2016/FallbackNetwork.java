package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network FallbackAdManager may fall back on when another shows no ad. The manager sets
 * itself as the listener and marks the network as a fallback when it picks it.
 */
public abstract class FallbackNetwork extends ActivityHook {

	FallbackManagerListener listener;
	boolean isFallback;

	protected abstract boolean isAvailable();

	protected abstract boolean canShow(Activity activity, View view);

	public abstract boolean showAd(Activity activity, ViewGroup fallbackContainer, AdPlacement location);

	protected abstract int getPriority();
}
