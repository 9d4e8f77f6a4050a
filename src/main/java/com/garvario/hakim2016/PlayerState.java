package com.garvario.hakim2016;

/**
 * AudioService's player state, sent by name in its STATE_CHANGED broadcast.
 */
public enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
