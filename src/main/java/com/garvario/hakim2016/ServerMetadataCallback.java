/*
 * Turns stream info for one item into Audio82776's track-info fields, then shows the track-info
 * dialog. The title may gain the current song, the shoutcast text lists status, listeners and
 * bitrate, and artist, album and year are always blank. First it removes the getting-track-info
 * dialog and clears trackInfoItem; later it clears pendingLoadTask.
 */
package com.garvario.hakim2016;

final class ServerMetadataCallback implements StreamInfoListener
{
    ServerMetadataCallback(Audio82776 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streaminfo)
    {
        audio.removeDialog(Audio82776.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoItem = null;
        // A null result, or the very object StreamInfo.empty() returns (compared by reference),
        // leaves only the item's title and no stream text.
        if(streaminfo == null || streaminfo == StreamInfo.empty())
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else
        {
            String separator = System.getProperty("line.separator");
            // With title "A", song "B" and separator "\n", the title becomes "A\n\nB"; an empty
            // song title leaves just "A".
            if(streaminfo.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + separator + separator + streaminfo.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            String status;
            // Any non-zero status counts as online.
            if(streaminfo.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            // Joins five lines with the platform separator: status, current and unique listeners,
            // peak, maximum and bitrate, each filled into its string resource.
            audio.trackInfoShoutcast = status + separator
                + audio.getString(R.string.metadata_current_listeners, streaminfo.getCurrentListeners(), streaminfo.getUniqueListeners()) + separator
                + audio.getString(R.string.metadata_peak_listeners, streaminfo.getPeakListeners()) + separator
                + audio.getString(R.string.metadata_max_listeners, streaminfo.getMaxListeners()) + separator
                + audio.getString(R.string.metadata_bitrate, streaminfo.getBitrate());
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingLoadTask = null;
        audio.showDialog(Audio82776.DIALOG_TRACK_INFO);
    }

    final Audio82776 audio;
    final AudioItem item;
}
