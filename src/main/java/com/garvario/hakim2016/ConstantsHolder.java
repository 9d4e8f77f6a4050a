package com.garvario.hakim2016;

/**
 * Singleton type whose instance is held by ConstantsHolderRef.
 */
public final class ConstantsHolder {
	private ConstantsHolder() { 
		// hide constructor
	}

	/**
	 * Package-private constructor used by ConstantsHolderRef. The byte argument is ignored.
	 */
	ConstantsHolder(final byte unused) {
		this();
	}
}
