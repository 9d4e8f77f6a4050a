package com.garvario.hakim2016;

/**
 * The kind of a playlist entry, as named in the AudioNNNNN_track_types arrays: a file bundled
 * in the app's assets, a remote file that can be downloaded, a live stream, or a remote playlist
 * that expanding turns into its tracks.
 */
public enum TrackType {
	ASSET, FILE, STREAM, PLAYLIST;

	static TrackType fromName(String name) {
		return valueOf(name.trim().toUpperCase(java.util.Locale.US));
	}

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}
}
