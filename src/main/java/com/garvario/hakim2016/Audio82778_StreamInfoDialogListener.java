/*
 * Handles stream info loaded for an item. It closes the progress dialog, fills the activity's
 * track-info fields and then shows the track info dialog. The title is the item title, followed by
 * a blank line and the song title when the stream reports one. The stats text lists status,
 * listeners, peak, maximum and bitrate on separate lines. If the info is null or the empty
 * instance, the stats text is empty.
 */
package com.garvario.hakim2016;

final class Audio82778_StreamInfoDialogListener implements StreamInfoListener {
   final Audio82778 audio;
   final AudioItem item;

   Audio82778_StreamInfoDialogListener(Audio82778 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfoLoaded(StreamInfo streamInfo) {
      // Close the loading dialog
      audio.removeDialog(Audio82778.TRACK_INFO_PROGRESS_DIALOG);

      audio.pendingItem = null;

      String title = "";
      String ster = "";

      // The comparison with StreamInfo.empty() checks identity, so only that exact instance counts
      // as no information.
      if (streamInfo == null || streamInfo == StreamInfo.empty()) {
         // Unknown information
         title = item.getTitle();
         audio.trackShoutcast = "";
      }
      else {
         String st = System.getProperty("line.separator");
         ster = streamInfo.getSongTitle();

         // For example, station title Radio and song Tune give Radio, two line separators, then
         // Tune; an empty song title leaves Radio alone.
         if (ster.length() > 0)
            // Station name and title
            title = item.getTitle() + st + st + streamInfo.getSongTitle();
         else
            // Station name only
            title = item.getTitle();

         // Stream metadata
         StringBuilder b = new StringBuilder();

         // Any nonzero status is treated as online and zero as offline.
         if (streamInfo.getStatus() != 0)
            b.append(audio.getString(R.string.metadata_status_online));
         else
            b.append(audio.getString(R.string.metadata_status_offline));

         b.append(st);
         b.append(audio.getString(R.string.metadata_current_listeners,
               streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
         audio.trackShoutcast = b.toString();
      }

      audio.trackTitle = title;
      // Artist, album and year are cleared because a stream supplies none of them, and the scroll
      // offset is reset so the dialog opens at the top.
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackDescription = item.getDescription();
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.loadTask = null;
      // The fields and flags are set before showDialog, so the dialog reads the new values when it
      // is built.
      audio.showDialog(Audio82778.TRACK_INFO_DIALOG);
   }
}
