package com.garvario.hakim2016;

final class TrackMetadataDialogListener implements MetadataListener {

	TrackMetadataDialogListener(Audio82952 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio82952 activity;
	final AudioItem item;
	
	/**
	 * Builds the track info from metadata and replaces dialog 3 with dialog 2.
	 */
	public void onTrackMetadataReceived(Metadata metadata) {
		activity.removeDialog(3);
		activity.cancelStreamInfoTask();

		activity.trackInfoTitle = item.getTitle();
		// Null metadata clears artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoArtUrl = item.getArtUrl();
		activity.loadTrackInfoArt();

		activity.showingTrackInfo = true;
		activity.cancelTrackInfoTask();
		activity.showDialog(2);
	}
}
