package com.garvario.hakim2016;

/**
 * What happens at the end of a track: go on and stop after the last one, play the same track
 * again, or go on and start over after the last one.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
