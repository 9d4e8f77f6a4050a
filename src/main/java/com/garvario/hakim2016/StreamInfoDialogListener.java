package com.garvario.hakim2016;

/**
 * Called when stream info appears.
 */
final class StreamInfoDialogListener implements StreamInfoListener {

   /** Called once stream information is available */
   @Override
   public final void onStreamInfoLoaded(StreamInfo streamInfo) {
      // Close the loading dialog
      audio.removeDialog(3);

      audio.pendingTrackInfoItem = null;

      String title = "";
      String ster = "";

      // StreamInfo.empty() is compared by reference, and that instance is handled like null: only
      // the item title shows and the stream block is empty.
      if (streamInfo != null && streamInfo != StreamInfo.empty()) {
         // Two separators leave a blank line, e.g. "Station" + sep + sep + "Song".
         String st = System.getProperty("line.separator"); 
         ster = streamInfo.getSongTitle();
         // getSongTitle must not return null here; an empty song title falls back to the station
         // name alone.
         if (ster.length() > 0) {
            // Station name and title
            title = item.getTitle() + st + st + streamInfo.getSongTitle(); 
         }
         else { 
            // Station name only
            title = item.getTitle();
         } 

         // Stream metadata
         StringBuilder b = new StringBuilder();

         // Any nonzero status counts as online.
         if (streamInfo.getStatus() != 0)
            b.append(audio.getString(R.string.metadata_status_online));
         else 
            b.append(audio.getString(R.string.metadata_status_offline));
         b.append(st);
         b.append(audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()));
         b.append(st);
         b.append(audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));

         audio.trackInfoShoutcast = b.toString();
      }
      else {
         // Unknown information
         title = item.getTitle();
         audio.trackInfoShoutcast = ""; 
      }

      // Artist, album and year are cleared so values from an earlier item don't show for a stream.
      audio.trackInfoTitle = title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoDescription = item.getDescription();
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.itemInfoTask = null;
      audio.showDialog(2); 
   }

   // Create with a reference to the main Activity
   StreamInfoDialogListener(Audio82777 a, AudioItem i) {
      audio = a;
      item = i; 
   }

   // Reference to the main activity
   private final Audio82777 audio;

   // Item we are fetching information for
   private final AudioItem item;
}
