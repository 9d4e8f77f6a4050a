package com.garvario.hakim2016;

/**
 * The order a playlist plays in: as listed, or shuffled.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
