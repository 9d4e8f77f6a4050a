package com.garvario.hakim2016;

import android.content.DialogInterface;

/**
 * Cancelling Audio82795's "getting track info" dialog stops the lookup and drops its item.
 */
final class ItemInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio82795 audio;

	ItemInfoCancelListener(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			Audio82795.clearInfoTask(audio);
			Audio82795.clearPendingItem(audio);
			audio.removeDialog(Audio82795.DIALOG_GETTING_ITEM_INFO);
		}
	}
}
