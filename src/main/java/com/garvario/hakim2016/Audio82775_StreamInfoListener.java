/*
 * Fills the host activity's track-info fields when stream details arrive, then swaps dialogs: it
 * removes dialog 3, writes title, stream status text and description into the host's
 * package-private fields, clears the host's load task and shows dialog 2.
 */
package com.garvario.hakim2016;

/**
 * Receives StreamInfo updates asynchronously and fills the track info
 * fields of the Audio Activity before showing the track info dialog.
 *
 */
final class Audio82775_StreamInfoListener implements StreamInfoListener {
    final Audio82775 host;
    final AudioItem item;

    Audio82775_StreamInfoListener(final Audio82775 host, final AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(final StreamInfo streamInfo) {
        // Dialog 3 is removed and trackInfoItem cleared whether or not stream details arrived.
        host.removeDialog(3);
        host.trackInfoItem = null;
        // An identity check: null, or the very object StreamInfo.empty() returns, takes the else
        // branch, which keeps just the item title and empty stream text.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line, e.g. item "Radio" and song "Tune"
            // give "Radio", an empty line, then "Tune".
            if (streamInfo.getSongTitle().length() > 0) {
                host.trackInfoTitle = item.getTitle()
                        + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                host.trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the platform line separator: online or offline (any status
            // other than 0 counts as online), current and unique listeners, peak, max and bitrate,
            // each formatted from a string resource.
            host.trackInfoShoutcast =
                    (streamInfo.getStatus() != 0
                            ? host.getString(R.string.metadata_status_online)
                            : host.getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + host.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())
                    + lineSeparator
                    + host.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())
                    + lineSeparator
                    + host.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())
                    + lineSeparator
                    + host.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        } else {
            host.trackInfoTitle = item.getTitle();
            host.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every path; only title, stream text and
        // description come from the data.
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";

        host.trackInfoDescription = item.getDescription();
        host.trackInfoScrollY = 0;
        // Every field above is set before showDialog, so dialog 2 opens with the new values.
        host.showingTrackInfo = true;
        host.loadTask = null;
        host.showDialog(2);
	}
}
