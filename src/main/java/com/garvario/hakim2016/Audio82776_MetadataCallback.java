/*
 * Runs when metadata for one AudioItem has loaded. It drops the getting-track-info dialog, clears
 * trackInfoItem and pendingLoadTask, and writes the item's title and description, the metadata's
 * artist, album and year, and a blank shoutcast text into Audio82776. Every field is written
 * before showDialog is called.
 */
package com.garvario.hakim2016;

final class Audio82776_MetadataCallback implements MetadataListener
{
    @Override
    public final void onMetadataLoaded(Metadata metadata)
    {
        audio.removeDialog(Audio82776.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        // Null metadata gives empty strings, not nulls, for artist, album and year.
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Resets the saved scroll offset so the new text starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingLoadTask = null;
        audio.showDialog(Audio82776.DIALOG_TRACK_INFO);
    }

    Audio82776_MetadataCallback(Audio82776 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio82776 audio;
    final AudioItem item;
}
