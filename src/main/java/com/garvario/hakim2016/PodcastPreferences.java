package com.garvario.hakim2016;

import android.content.Context;

/**
 * The player preferences, kept with the playback modes in "com.garvario.hakim2016.AudioActivity".
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
