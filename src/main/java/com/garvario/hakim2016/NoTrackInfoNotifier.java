package com.garvario.hakim2016;

import android.widget.Toast;

/**
 * Closes Audio82778's loading dialog and reports that there is no track to get info for.
 */
final class NoTrackInfoNotifier implements Runnable {

	final Audio82778 audio;

	NoTrackInfoNotifier(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio82778.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
