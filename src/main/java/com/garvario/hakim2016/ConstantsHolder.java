package com.garvario.hakim2016;

/**
 * Singleton type whose instance is held by ConstantsHolderRef.
 */
public final class ConstantsHolder {
	ConstantsHolder() { 
		// created only by ConstantsHolderRef
	}
}
