package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio83008's track info dialog: the info is no longer showing.
 */
final class Audio83008_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio83008 audio;

	Audio83008_TrackInfoCancelListener(Audio83008 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
