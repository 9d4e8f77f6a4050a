package com.garvario.hakim2016;

/**
 * Why the current track moves on: the user asked for it, or the track came to its end.
 */
public enum TrackChangeReason {
	MANUAL, AUTOMATIC
}
