/*
 * Shows the track-info dialog from the item alone. It removes the getting-track-info dialog,
 * clears the pending task and item, keeps the item's title and description, and blanks artist,
 * album, year and shoutcast text. The result matches Audio82776_MetadataCallback given null
 * metadata.
 */
package com.garvario.hakim2016;

final class Audio82776_ResetMetadataRunnable implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(Audio82776.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoItem = null;
        audio.pendingLoadTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio82776.DIALOG_TRACK_INFO);
    }

    Audio82776_ResetMetadataRunnable(Audio82776 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio82776 audio;
    final AudioItem item;
}
