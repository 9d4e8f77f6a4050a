/*
 * Updates the playlist screen from the player broadcasts onStart registers it for: state changes
 * set the title, buttons, seek bar and blinking, position changes move the seek bar and elapsed
 * time, text changes replace the title, and errors show their message as the title. Every
 * broadcast is dropped unless the service is playing the screen's own playlist. It works through
 * the screen's package fields and static bridge methods on the main thread.
 */
package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio83008_AudioServiceReceiver extends BroadcastReceiver {

    final Audio83008 activity;

    public Audio83008_AudioServiceReceiver(Audio83008 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // TRACK_CHANGED matches none of the branches below.
        if (activity.isPlayingFromPlaylist()) {

            // State
            if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
                // The STATE extra must name a PlayerState constant; valueOf throws for anything
                // else, including a missing extra.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and a steady 0:00 at the start of the new
                    // track.
                    case Preparing:

                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        // Update the play, pause buttons
                        Audio83008.showPlayingButtons(activity, true);

                        // Start progress indicator
                        Audio83008.stopProgressBlink(activity);

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        Audio83008.showCurrentTime(activity, "0:00");
                        break;
                    // Stopped resets bar and time, shows play and empties the title unless it
                    // already reads no_track.
                    case Stopped:
                        Audio83008.resetProgress(activity);

                        // Update the play, pause buttons
                        Audio83008.showPlayingButtons(activity, false);

                        // Start progress indicator
                        Audio83008.stopProgressBlink(activity);

                        // Clear the track title unless it already shows no track.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Playing hands over to updateSeekBar, which also schedules the once-a-second
                    // progress update.
                    case Playing:
                        activity.updateSeekBar();

                        // Update the play, pause buttons
                        Audio83008.showPlayingButtons(activity, true);

                        // Start progress indicator
                        Audio83008.stopProgressBlink(activity);

                        break;
                    // Paused keeps the position but blinks the elapsed time.
                    case Paused:

                        // Update the play, pause buttons
                        Audio83008.showPlayingButtons(activity, false);

                        // Pause progress indicator
                        Audio83008.startProgressBlink(activity);

                        break;
                    default:
                        break;
                }

                // Rows redraw after any state change so their marks follow the player.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // Position
            else if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Positions apply only while the seek bar reference is live; a missing extra
                    // reads as 0.
                    int position = intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    Audio83008.showCurrentTime(activity, Audio83008.formatTime(position));
                }
            } // Now playing text
            else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while stopped becomes an empty
                // title unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    // When stopped, clear the title unless it already shows no track.
                    PlayerState playerState = activity.audioService.getState();
                    if (playerState == PlayerState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                activity.setTrackTitle(nowPlaying);
            } // Error
            else if ("com.garvario.hakim2016.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
