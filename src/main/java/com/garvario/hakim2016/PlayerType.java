package com.garvario.hakim2016;

/**
 * The kind of player a screen asks for.
 */
public enum PlayerType {
	STREAM
}
