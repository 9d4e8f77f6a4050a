package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio82778's track info dialog: the info is no longer showing.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio82778 audio;

	TrackInfoCancelListener(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
