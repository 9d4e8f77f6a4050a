/*
 * Runs when an item's tags have loaded: removes the getting-info dialog, clears the pending item
 * and the info task, and fills Audio82795's track info fields from the item and the tags. It then
 * resets the scroll and shows the track info dialog.
 */
package com.garvario.hakim2016;

/**
 * Fills Audio82795's track info from the tags read, then shows the track info dialog.
 */
final class Audio82795_MetadataListener implements MetadataListener {

	final Audio82795 audio;
	final AudioItem item;

	Audio82795_MetadataListener(Audio82795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		audio.removeDialog(Audio82795.DIALOG_GETTING_ITEM_INFO);
		Audio82795.clearPendingItem(audio);
		audio.trackInfoTitle = item.getTitle();
		// Null metadata yields empty artist, album and year.
		audio.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
		audio.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
		audio.trackInfoYear = metadata != null ? metadata.getYear() : "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio82795.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio82795.clearInfoTask(audio);
		audio.showDialog(Audio82795.DIALOG_TRACK_INFO);
	}
}
