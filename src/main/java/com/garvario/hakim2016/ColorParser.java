package com.garvario.hakim2016;

import android.graphics.Color;

/**
 * Parses "#rrggbb" or "#aarrggbb" colours; throws IllegalArgumentException for anything else.
 */
final class ColorParser {

	private ColorParser() {
	}

	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
