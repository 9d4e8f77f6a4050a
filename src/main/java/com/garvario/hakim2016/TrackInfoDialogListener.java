package com.garvario.hakim2016;

/**
 * Called when remote track information appears.
 */
final class TrackInfoDialogListener implements MetadataListener {

	/** Called once metadata is available */
	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		// Close the loading dialog
		audio.removeDialog(3);

		audio.pendingTrackInfoItem = null;

		// The title always comes from the item, even when metadata is available.
		audio.trackInfoTitle = item.getTitle();

		// Null metadata clears artist, album and year, so nothing from an earlier item shows.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Plain tracks have no stream block.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.itemInfoTask = null;
		audio.showDialog(2);     
	}

	// Create with a reference to the main Activity
	TrackInfoDialogListener(Audio82777 a, AudioItem i) {
		audio = a;
		item = i;  
	}

	// References to the main activity and item we are fetching information for
	private final Audio82777 audio;
	private final AudioItem item;
}
