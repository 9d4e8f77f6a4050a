/*
 * Runs when a stream's status has loaded: removes the getting-info dialog and clears the pending
 * item. It builds the title and a multi-line status block from the StreamInfo and clears artist,
 * album and year. It then resets the scroll, clears the info task and shows the track info dialog.
 */
package com.garvario.hakim2016;

/**
 * Fills Audio82795's track info from a live stream's status, then shows the track info dialog.
 */
final class Audio82795_StreamInfoListener implements StreamInfoListener {

	final Audio82795 audio;
	final AudioItem item;

	Audio82795_StreamInfoListener(Audio82795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo info) {
		audio.removeDialog(Audio82795.DIALOG_GETTING_ITEM_INFO);
		Audio82795.clearPendingItem(audio);
		// Without a status the dialog shows the item's own title and no stream details.
		if (info == null || info == StreamInfo.empty()) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after two separators; for item
			// "Radio X" and song "Tune" the title reads "Radio X", an empty line, then "Tune".
			audio.trackInfoTitle = info.getSongTitle().length() > 0
					? item.getTitle() + separator + separator + info.getSongTitle() : item.getTitle();
			// Any nonzero status reads as online; the block then lists current and unique
			// listeners, peak, maximum and bitrate, one per line.
			audio.trackInfoShoutcast = audio.getString(info.getStatus() != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator
					+ audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator
					+ audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator
					+ audio.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		Audio82795.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio82795.clearInfoTask(audio);
		audio.showDialog(Audio82795.DIALOG_TRACK_INFO);
	}
}
