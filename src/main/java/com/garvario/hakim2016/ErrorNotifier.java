package com.garvario.hakim2016;

/**
 * When a track's tags can't be read, Audio82795 shows what the item itself tells: its title and
 * description.
 */
final class ErrorNotifier implements Runnable {

	final Audio82795 audio;
	final AudioItem item;

	ErrorNotifier(Audio82795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio82795.DIALOG_GETTING_ITEM_INFO);
		Audio82795.clearPendingItem(audio);
		Audio82795.clearInfoTask(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio82795.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio82795.DIALOG_TRACK_INFO);
	}
}
