package com.garvario.hakim2016;

/**
 * Holder class for the ConstantsHolder singleton.
 */
final class ConstantsHolderRef {
	/**
	 * Holds the singleton instance (lazy initialization holder class idiom).
	 */
	public static final ConstantsHolder instance = new ConstantsHolder();
}
