package com.garvario.hakim2016;

/**
 * A playlist entry's state in the offline cache: its download, and whether it plays, from a
 * downloaded copy or streamed.
 */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
