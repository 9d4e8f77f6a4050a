package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio82778's "getting track info" dialog stops the lookup and drops its item.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	final Audio82778 audio;

	TrackInfoProgressCancelListener(Audio82778 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.loadTask != null) {
			audio.loadTask.cancel(true);
			audio.loadTask = null;
			audio.pendingItem = null;
			audio.removeDialog(Audio82778.TRACK_INFO_PROGRESS_DIALOG);
		}
	}
}
