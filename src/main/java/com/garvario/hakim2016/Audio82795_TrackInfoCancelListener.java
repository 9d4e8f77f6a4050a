package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio82795's track info dialog: the info is no longer showing.
 */
final class Audio82795_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio82795 audio;

	Audio82795_TrackInfoCancelListener(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
