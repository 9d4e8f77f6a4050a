package com.garvario.hakim2016;

import android.widget.Toast;

/**
 * Closes Audio82795's loading dialog and reports that there is no track to get info for.
 */
final class ItemMissingNotifier implements Runnable {

	final Audio82795 audio;

	ItemMissingNotifier(Audio82795 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio82795.DIALOG_GETTING_ITEM_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
