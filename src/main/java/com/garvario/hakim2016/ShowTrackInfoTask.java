package com.garvario.hakim2016;

/**
 * Runnable to show the track information available from the item itself.
 */
final class ShowTrackInfoTask implements Runnable { 

	/** Show the track info dialog */
	@Override
	public final void run() {
		// Close the loading dialog
		audio.removeDialog(3);

		audio.pendingTrackInfoItem = null;

		audio.itemInfoTask = null;

		// Only the title and art come from the item; every other field is cleared.
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		// Set before showing; the OK and cancel listeners clear it again.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} 

	// Create with a reference to the main Activity and item
	ShowTrackInfoTask(Audio82777 a, AudioItem i) {
		audio = a;
		item = i;  
	}

	// References to the main activity and item we are fetching information for
	private final Audio82777 audio;
	private final AudioItem item;
}
