/*
 * Runs when an item's tags have loaded: removes the progress dialog, clears the pending lookup,
 * fills Audio82778's track fields from the item and the tags, and shows the track info dialog.
 */
package com.garvario.hakim2016;

/**
 * Fills Audio82778's track info from the tags read, then shows the track info dialog.
 */
final class Audio82778_TrackInfoDialogListener implements MetadataListener {

	final Audio82778 audio;
	final AudioItem item;

	Audio82778_TrackInfoDialogListener(Audio82778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		audio.removeDialog(Audio82778.TRACK_INFO_PROGRESS_DIALOG);
		audio.pendingItem = null;
		audio.trackTitle = item.getTitle();
		// A null Metadata leaves artist, album and year as empty strings rather than null.
		audio.trackArtist = metadata != null ? metadata.getArtist() : "";
		audio.trackAlbum = metadata != null ? metadata.getAlbum() : "";
		audio.trackYear = metadata != null ? metadata.getYear() : "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadTask = null;
		audio.showDialog(Audio82778.TRACK_INFO_DIALOG);
	}
}
