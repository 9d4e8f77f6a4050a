/*
 * Applies player broadcasts to the Audio82778 screen, which registers this receiver in onStart and
 * unregisters it in onStop. Every broadcast is ignored unless the service is playing the screen's
 * own playlist. Position changes move the seek bar, text changes and errors set the title line,
 * and state changes update the buttons, the blinking time and the list rows.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver(Audio82778 activity) {
        this.activity = activity;
    }

    final Audio82778 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The check runs on every broadcast, so events for another screen's playlist never change
        // this screen's controls.
        if (activity.isPlayingPlaylist()) {
            if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int seekPosition =
                            intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text arriving while the player
                // is stopped blanks the title, unless the title already shows no_track. For
                // example, with statusText "Song A" and the player stopped, the title becomes "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                activity.setTrackTitle(nowPlaying);
            } else if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
           
                // The state arrives as a PlayerState name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                switch (PlayerState.valueOf(state)) {
                // Preparing shows the new title and the pause button and resets the position to
                // "0:00". It also stops any blinking left over from a pause.
                case Preparing:
                    if (activity.audioService != null) {
                        final String title = activity.audioService.getNowPlayingText();
                        activity.setTrackTitle(title);
                    }
                    activity.updatePlayPause(true);
                    if (activity.progressIndicator != null && activity.timeCurrent != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;
                case Playing:
                    // Playing goes through refreshControls, which sets the bar's maximum and
                    // restarts the one-second progress updater.
                    activity.refreshControls();
                    activity.updatePlayPause(true);
                    if (activity.progressIndicator != null && activity.timeCurrent != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayPause(false);
                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.startBlinking();
                    }
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop clears the field. The
                    // title is blanked unless it already reads no_track.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    activity.updatePlayPause(false);
                    if (activity.progressIndicator != null && activity.timeCurrent != null) {
                        activity.progressIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // The rows are redrawn after every state change so their per-track indicators
                // follow the player.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvario.hakim2016.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message. A missing message
                // changes nothing.
                final String errorMessage = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
