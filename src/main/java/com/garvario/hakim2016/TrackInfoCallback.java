/*
 * Receives the tags a lookup read for one AudioItem and copies them into Audio83008's track info
 * fields, with empty artist, album and year when metadata is null, while title and description
 * come from the item. It removes dialog 3 first and calls showDialog(2) last, after the fields are
 * set.
 */
package com.garvario.hakim2016;

/**
 * Fills Audio83008's track info from the tags read, then shows the track info dialog.
 */
final class TrackInfoCallback implements MetadataListener {

	final Audio83008 activity;
	final AudioItem item;

	TrackInfoCallback(Audio83008 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		activity.removeDialog(3);
		Audio83008.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
		activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
		activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio83008.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio83008.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
