package com.garvario.hakim2016;

/**
 * Told by a cache map of each change of an entry's state.
 */
interface CacheListener {

	void onStatusChanged(String uri, CacheState state);
}
