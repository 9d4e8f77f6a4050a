package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * OK on Audio82778's track info dialog: the info is no longer showing.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio82778 audio;

	TrackInfoOkListener(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		audio.showingTrackInfo = false;
	}
}
