package com.garvario.hakim2016;

/**
 * Told the status a live stream's server gave.
 */
interface StreamInfoListener {

	void onStreamInfoLoaded(StreamInfo streamInfo);
}
