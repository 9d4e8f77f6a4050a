/*
 * Fills Audio82775's track-info fields once metadata for one AudioItem arrives, then replaces
 * dialog 3 with dialog 2. Title and description come from the item; artist, album and year come
 * from the metadata. loadTask and trackInfoItem are cleared, so no load counts as pending.
 */
package com.garvario.hakim2016;

final class Audio82775_MetadataListener implements MetadataListener
{
    Audio82775_MetadataListener(Audio82775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null metadata gives empty strings, not nulls, for artist, album and year.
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
        // ScrollToRunnable scrolls to this offset, so new info opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.loadTask = null;
        audio.showDialog(2);
    }

    final Audio82775 audio;
    final AudioItem item;
}
