package com.garvario.hakim2016;

/**
 * When a track's tags can't be read, Audio83008 shows what the item itself tells: its title and
 * description.
 */
final class ItemErrorRunnable implements Runnable {

	final Audio83008 activity;
	final AudioItem item;

	ItemErrorRunnable(Audio83008 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio83008.clearTrackInfoItem(activity);
		Audio83008.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio83008.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
