/*
 * Updates an Audio82775 screen from the audio service's broadcasts, ignoring all of them unless
 * the service holds the screen's playlist. STATE_CHANGED sets the play/pause buttons, seek bar,
 * time text and blinking, then redraws the rows; POSITION_CHANGED moves the seek bar;
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio82775_AudioServiceReceiver extends BroadcastReceiver {

	final Audio82775 activity;

	public Audio82775_AudioServiceReceiver(Audio82775 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked first, so broadcasts about another screen's playlist change nothing here.
		boolean updateSwipe = activity.isPlayingCurrentPlaylist();

		if (updateSwipe) {
			if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.garvario.hakim2016.extra.STATE");

				int playerType = intent.getIntExtra(
						"com.garvario.hakim2016.extra.PLAYER_TYPE", 0);

				switch (PlayerState.valueOf(state)) {
				case Playing:
					activity.updateSeekBar();

					Audio82775.showPlaying(activity, true);

					// Blinking may have left the time hidden, so it is stopped and the time shown
					// again.
					if (activity.progressIndicator != null) {
						if (activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					Audio82775.showPlaying(activity, true);

					if (activity.progressIndicator != null) {
						if (activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// initial update
					if (activity.seekBar != null) {
						// A preparing track starts the bar and time at zero until positions
						// arrive.
						activity.seekBar.setProgress(0);
					}

					Audio82775.showCurrentTime(activity, "0:00");
					break;
				case Stopped:
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					Audio82775.showCurrentTime(activity, "0:00");

					Audio82775.showPlaying(activity, false);

					if (activity.progressIndicator != null) {
						if (activity.currentTimeView != null) {
							activity.progressIndicator.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// A stopped player clears the title unless it already shows the no_track text.
					if (activity.statusText != null) {
						if (!activity.statusText.equals(activity
								.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;
				case Paused:
					Audio82775.showPlaying(activity, false);

					if (activity.progressIndicator != null) {
						// While paused, the current time blinks.
						activity.progressIndicator.startBlinking();
					}
					break;
				}

				// The rows are redrawn after any state change so they reflect the new player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					int index = intent.getIntExtra(
							"com.garvario.hakim2016.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(index);
					Audio82775.showCurrentTime(activity, TimeFormatter.format(index));
				}
			} else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a real text arriving while stopped is blanked
				// unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					if (activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity
									.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				activity.setTrackTitle(text);
			} else if ("com.garvario.hakim2016.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.garvario.hakim2016.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
