package com.garvario.hakim2016;

/**
 * Shows track info with only title and details.
 */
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
        Audio82775.resetTrackInfo(audio);
        // updateTrackInfoState runs here before the fields are filled, unlike the metadata
        // callback.
        Audio82775.updateTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetails = item.getDetails();
        Audio82775.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio82775 audio;
    final AudioItem item;
}
