package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * OK on Audio82795's track info dialog: the info is no longer showing.
 */
final class Audio82795_TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio82795 audio;

	Audio82795_TrackInfoOkListener(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		audio.showingTrackInfo = false;
	}
}
