/*
 * Shows dialog 2 from the item alone, after removing dialog 3. loadTask and trackInfoItem are
 * cleared, title and description come from the item, and artist, album, year and shoutcast text
 * are blanked.
 */
package com.garvario.hakim2016;

final class ResetMetadataRunnable implements Runnable
{
    ResetMetadataRunnable(Audio82775 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.loadTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // ScrollToRunnable scrolls to this offset, so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio82775 audio;
    final AudioItem item;
}
