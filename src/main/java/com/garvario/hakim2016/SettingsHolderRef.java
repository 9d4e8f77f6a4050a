package com.garvario.hakim2016;

/**
 * Holder class for the SettingsHolder singleton.
 */
final class SettingsHolderRef {
	/**
	 * Holds the singleton instance (lazy initialization holder class idiom).
	 */
	public static final SettingsHolder instance = new SettingsHolder();
}
