package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;

/**
 * Told by a fallback network that it showed no ad, so the next one is tried.
 */
interface FallbackManagerListener {

	void resetFallbackIndex();

	void getNextFallbackNetwork(Activity activity, View view);
}
