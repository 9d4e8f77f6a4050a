/*
 * Handles loaded stream info for one item through the activity's helpers: removes dialog 3, fills
 * the track info fields and opens dialog 2. Without info only the item's title and description are
 * shown; with info the song title is appended and a status, listener and bitrate block is built.
 */
package com.garvario.hakim2016;

final class Audio83008_StreamInfoDialogListener implements StreamInfoListener {

	Audio83008_StreamInfoDialogListener(Audio83008 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final Audio83008 activity;
	final AudioItem item;
	
	public void onStreamInfoLoaded(StreamInfo info) {
		activity.removeDialog(3);
		Audio83008.clearTrackInfoItem(activity);

		// The check is by reference against the shared empty instance, so an info object with
		// empty fields but a different identity takes the detailed path.
		if ((info == null) || (info == StreamInfo.empty())) {
			// no stream info, show the regular track info
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			// Any nonzero status, for example 1 or -1, shows online; only 0 shows offline.
			String status = ((info.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
			StringBuilder details = new StringBuilder();
			if (info.getSongTitle().length() > 0) {
				// Two line separators leave a blank line between the item title and the song
				// title.
				activity.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			details.append(status).append(separator);
			details.append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(separator);
			details.append(activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(separator);
			details.append(activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(separator);
			details.append(activity.getString(R.string.metadata_bitrate, info.getBitrate()));
			activity.trackInfoShoutcast = details.toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		// Each new info opens the dialog scrolled back to the top.
		Audio83008.resetTrackInfoScrollY(activity);

		activity.showingTrackInfo = true;
		Audio83008.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
