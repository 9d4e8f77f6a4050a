package com.garvario.hakim2016;

/**
 * Singleton type whose instance is held by SettingsHolderRef.
 */
public final class SettingsHolder {
	SettingsHolder() { 
		// created only by SettingsHolderRef
	}
}
