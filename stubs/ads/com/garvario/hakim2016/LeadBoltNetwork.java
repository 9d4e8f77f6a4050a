// Stand-in (stubs/) for the app's LeadBolt fallback network wrapper: the ad service is not
// rebuilt here, so this network is never available and shows no ads.
package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class LeadBoltNetwork extends FallbackNetwork {

	@Override
	protected boolean isAvailable() {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity, View view) {
		return false;
	}

	@Override
	public boolean showAd(Activity activity, ViewGroup fallbackContainer, AdPlacement location) {
		return false;
	}

	@Override
	protected int getPriority() {
		return 0;
	}
}
