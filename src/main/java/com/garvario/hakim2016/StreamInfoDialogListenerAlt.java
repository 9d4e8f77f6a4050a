package com.garvario.hakim2016;

final class StreamInfoDialogListenerAlt implements StreamInfoListener {
   final Audio82778 audio;
   final AudioItem item;

   StreamInfoDialogListenerAlt(Audio82778 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // Close the loading dialog
      audio.removeDialog(3);

      audio.resetInfoLoadingState();

      String title = "";
      String ster = "";

      // StreamInfo.empty() is compared by reference and treated like null, which leaves only the
      // item title and an empty stream block.
      if (streamInfo == null || streamInfo == StreamInfo.empty()) {
         // Unknown information
         title = item.getTitle();
         audio.trackInfoShoutcast = "";
      }
      else {
         // A doubled separator leaves a blank line, e.g. "Station" + sep + sep + "Song".
         String st = System.getProperty("line.separator");
         ster = streamInfo.getSongTitle();

         // getSongTitle must not be null; an empty title shows the station name alone.
         if (ster.length() > 0)
            // Station name and title
            title = item.getTitle() + st + st + streamInfo.getSongTitle();
         else
            // Station name only
            title = item.getTitle();

         // Stream metadata
         StringBuilder b = new StringBuilder();

         // Any nonzero status counts as online.
         if (streamInfo.getStatus() != 0)
            b.append(audio.getString(R.string.metadata_status_online));
         else
            b.append(audio.getString(R.string.metadata_status_offline));

         b.append(st);
         // The explicit Object[] passes the same format arguments as varargs would.
         b.append(audio.getString(R.string.metadata_current_listeners, new Object[] {
               streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()
         }));
         b.append(st);
         b.append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
            streamInfo.getPeakListeners()
         }));
         b.append(st);
         b.append(audio.getString(R.string.metadata_max_listeners, new Object[] {
            streamInfo.getMaxListeners()
         }));
         b.append(st);
         b.append(audio.getString(R.string.metadata_bitrate, new Object[] {
            streamInfo.getBitrate()
         }));
         audio.trackInfoShoutcast = b.toString();
      }

      audio.trackInfoTitle = title;
      // Cleared so fields from an earlier item don't show for a stream.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoArtUrl = item.getArtUrl();
      audio.finishTrackInfoFields();
      audio.showingTrackInfo = true;
      audio.prepareTrackInfoDialog();
      audio.showDialog(2);
   }
}
