/*
 * Handles loaded metadata for one item: removes dialog 3, fills the activity's track info fields
 * with the item's title and description plus the metadata's artist, album and year, resets scroll
 * and opens dialog 2.
 */
package com.garvario.hakim2016;

final class TrackMetadataDialogListener implements MetadataListener {

	TrackMetadataDialogListener(Audio82952 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio82952 activity;
	final AudioItem item;
	
	public void onMetadataLoaded(Metadata metadata) {
		activity.removeDialog(3);
		activity.gettingTrackInfoItem = null;

		activity.trackInfoTitle = item.getTitle();
		// Null metadata blanks artist, album and year, so nothing from a previously shown item
		// remains.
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
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
