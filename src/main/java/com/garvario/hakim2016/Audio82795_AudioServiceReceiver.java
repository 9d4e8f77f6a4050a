/*
 * Updates the screen's controls from player broadcasts, which it gets between onStart and onStop.
 * Broadcasts while the service holds another playlist are ignored. State changes set the buttons,
 * time, blinking and rows; position changes move the seek bar; text changes and errors replace the
 * title.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio82795_AudioServiceReceiver extends BroadcastReceiver {
	final Audio82795 activity;

	public Audio82795_AudioServiceReceiver(Audio82795 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
				// A missing or unknown state name makes valueOf throw.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
				case Playing:
					activity.refreshPlayerControls();
					Audio82795.showPlayingState(activity, true);
					Audio82795.stopProgressBlink(activity);
					break;
				// Preparing shows the new title and resets the bar and time to 0:00 before
				// playback starts.
				case Preparing:
					if (activity.audioService != null) {
						String title = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(title);
					}
					Audio82795.showPlayingState(activity, true);
					Audio82795.stopProgressBlink(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Audio82795.showCurrentTime(activity, "0:00");
					break;
				// A stop blanks the title but keeps the no_track placeholder if that is what is
				// shown.
				case Stopped:
					Audio82795.resetSeekBar(activity);
					Audio82795.showPlayingState(activity, false);
					Audio82795.stopProgressBlink(activity);
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				// A pause makes the current time blink until playing or stopping ends it.
				case Paused:
					Audio82795.showPlayingState(activity, false);
					Audio82795.startProgressBlink(activity);
					break;
				default:
					break;
				}
				// Every handled state change redraws the rows.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					Audio82795.showCurrentTime(activity, Audio82795.formatTime(position));
				}
			} else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
				// Example: text "Song" arriving while stopped, with a title other than no_track
				// shown, becomes empty. Empty or missing text shows no_track.
				if (text != null && text.length() != 0) {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track)))
						text = "";
				} else
					text = activity.getString(R.string.no_track);
				activity.setTrackTitle(text);
			} else if ("com.garvario.hakim2016.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvario.hakim2016.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
				if (message != null)
					activity.setTrackTitle(message);
			}
		}
	}
}
