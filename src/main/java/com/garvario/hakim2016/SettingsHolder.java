package com.garvario.hakim2016;

/**
 * Singleton type whose instance is held by SettingsHolderRef.
 */
public final class SettingsHolder {
	private SettingsHolder() { 
		// hide constructor
	}

	SettingsHolder(final byte unused) {
		this();
	}
}
