package com.garvario.hakim2016;

/**
 * Told the tags a lookup found.
 */
interface MetadataListener {

	void onMetadataLoaded(Metadata metadata);
}
