/*
 * Shows the basic info for one item: clears dialog 3, the pending item and the task, then fills
 * title and description with blank artist, album, year and stream fields, resets scroll and opens
 * dialog 2.
 */
package com.garvario.hakim2016;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio82952 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio82952 activity;
	final AudioItem item;
	
	@SuppressWarnings("boxing")
	public void run() {
		activity.removeDialog(3);
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
