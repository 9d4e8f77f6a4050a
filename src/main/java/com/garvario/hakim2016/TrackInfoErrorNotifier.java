package com.garvario.hakim2016;

/**
 * When a track's tags can't be read, Audio82778 shows what the item itself tells: its title and
 * description.
 */
final class TrackInfoErrorNotifier implements Runnable {

	final Audio82778 audio;
	final AudioItem item;

	TrackInfoErrorNotifier(Audio82778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio82778.TRACK_INFO_PROGRESS_DIALOG);
		audio.pendingItem = null;
		audio.loadTask = null;
		audio.trackTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio82778.TRACK_INFO_DIALOG);
	}
}
