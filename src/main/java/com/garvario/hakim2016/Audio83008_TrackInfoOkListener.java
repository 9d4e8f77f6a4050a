package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * OK on Audio83008's track info dialog: the info is no longer showing.
 */
final class Audio83008_TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio83008 audio;

	Audio83008_TrackInfoOkListener(Audio83008 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		audio.showingTrackInfo = false;
	}
}
