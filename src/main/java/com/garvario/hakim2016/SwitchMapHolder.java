/*
 * Maps the ordinals of four enums to fixed case numbers starting at 1, so a switch can branch on a
 * stable number instead of on the ordinal. Each table is sized to its enum's value count, and any
 * constant not listed keeps 0.
 */
package com.garvario.hakim2016;

/**
 * Ordinal lookup tables for switch statements on enums.
 */
final class SwitchMapHolder {
	/**
	 * This table is created in its field initializer, which runs before the static block that
	 * fills it; the other three tables are created inside that block.
	 */
	static final int[] $SwitchMap$com$garvario$hakim2016$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$garvario$hakim2016$PlaylistStatus;
	static final int[] $SwitchMap$com$garvario$hakim2016$PlayerState;
	static final int[] $SwitchMap$com$garvario$hakim2016$RepeatMode;

	static {
		try {
			// Each entry has its own catch for NoSuchFieldError, which is thrown when a named
			// constant is absent from the enum loaded at run time; only that slot stays 0 and the
			// rest are still filled.
			$SwitchMap$com$garvario$hakim2016$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$garvario$hakim2016$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$garvario$hakim2016$PlayerState = new int[PlayerState.values().length];
		try {
			// For example, Paused always maps to 4 whatever its ordinal, so reordering the enum
			// does not change which case runs.
			$SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$garvario$hakim2016$RepeatMode = new int[RepeatMode.values().length];
		try {
			// A repeat mode missing from this table reads as 0, which matches none of the numbers
			// 1 to 3.
			$SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
