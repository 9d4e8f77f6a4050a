package com.garvario.hakim2016;

import android.view.View;

final class ViewUtils {

	private ViewUtils() {
	}

	/**
	 * The view with the id in view's tree, or null.
	 */
	static View findView(View view, int id) {
		return view.findViewById(id);
	}
}
