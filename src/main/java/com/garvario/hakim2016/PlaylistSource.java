package com.garvario.hakim2016;

/**
 * Where a playlist comes from: built automatically from the app's resources.
 */
public enum PlaylistSource {
	AUTOMATIC
}
