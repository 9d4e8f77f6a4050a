/*
 * Shows one fixed audio playlist as a list screen and drives an audio playback service and an
 * offline cache service through intents and bound connections. The playlist comes from
 * Audio82777_PlaylistManager, which this screen asks either to load a saved JSON file or to expand
 * the tracks from resource arrays. Its replies arrive as broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, an adapter update and a sync with the service. AudioServiceReceiver
 * follows player state, position and now-playing text, but only while the service holds this
 * screen's playlist. onStart binds both services and registers the three receivers, and onStop
 * unbinds and unregisters them, so broadcast-driven updates happen only between those calls.
 * Shuffle and repeat choices persist in the shared preferences file
 * com.garvario.hakim2016.AudioActivity and are reapplied to every playlist the manager delivers.
 */
package com.garvario.hakim2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio82777 extends SherlockListActivity implements View.OnClickListener
{
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			// Cache service broadcasts need no handling here.
		}

		Audio82777 activity;
	}

	/**
	 * Mirrors the audio service's broadcasts onto the controls of the activity passed to its
	 * constructor. It is created and registered in onStart and unregistered in onStop, so it only
	 * runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts sent while the service plays another playlist are ignored, so this
			// screen's seek bar, buttons and title change only for its own playlist.
			// isPlayingPlaylist compares playlists and does not test whether audio is actually
			// running.
			if (!activity.isPlayingPlaylist())
				return;
			if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action))
			{
				String sstate = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
				// The STATE extra must hold the name of a PlayerState constant; Enum.valueOf
				// throws for a missing or unknown name.
				switch (PlayerState.valueOf(sstate))
				{
				// A new track is being prepared: the title is refreshed from the service, pause is
				// shown, and the time display is reset to a steady 0:00 at the start of the bar.
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						// The time shows steadily once the blinking stops.
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					break;

				// The seek bar field may have been cleared by onStop, so it is looked up again
				// before it is reset to 0.
				case Stopped:
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player clears the title, except when the title already shows the
					// no-track placeholder, which is left in place.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;

				case Playing:
					// updatePlaybackControls reloads the bar's max, the position and the total
					// time from the service, and schedules positionUpdater while audio plays.
					activity.updatePlaybackControls();
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// While paused the current time blinks; the Preparing, Stopped and Playing cases
				// each stop the blinking and make the time visible again.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null)
						activity.progressIndicator.startBlinking();
					break;

				default:
					break;
				}
				// After any state change every row is redrawn, so the adapter can show the new
				// state of its items.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// The position is in the unit of getDuration, which updatePlaybackControls
					// sets as the bar's max, and is formatted for the current-time label.
					int pos = intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else
			if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder instead of a blank
				// title.
				if (s == null || s.length() == 0)
				{
					s = activity.getString(R.string.no_track);
				} else
				{
					// With the player stopped, new text is blanked unless the current title is the
					// no-track placeholder, in which case the text replaces it; this matches the
					// Stopped case, which clears the title.
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						s = "";
				}
				activity.setTrackTitle(s);
			} else
			if (!"com.garvario.hakim2016.broadcast.TRACK_CHANGED".equals(action) && "com.garvario.hakim2016.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts reach this branch; TRACK_CHANGED is received but needs no
				// handling here, and an error without a message leaves the title as it is.
				String errorText = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
				if (errorText != null)
					activity.setTrackTitle(errorText);
			}
		}

		final Audio82777 activity;

		public AudioServiceReceiver(Audio82777 audio82777)
		{
			super();
			activity = audio82777;
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the screen's
	 * playlist, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be made against the new object. A service that has no playlist
				// yet also counts, so the new playlist is handed to it below.
				boolean wasPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// The user's saved modes are read now and forced onto the loaded playlist, so the
				// stored preferences win over whatever modes the loaded playlist carried.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newlyLoadedPlaylist = Audio82777_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedPlaylist != null)
				{
					activity.playlist = newlyLoadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					// syncServicePlaylist carries the service's current track and player state
					// over to the new playlist before the list is rebuilt around it.
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Only this branch saves; expandPlaylist already asks the manager to save
					// after expanding through SAVE_AFTER_EXPANDING.
					activity.savePlaylist();
					if (wasPlayingThisPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.saveState();
					}
					// Controls are refreshed after the swap, and a paused player of this playlist
					// gets its blinking time display back.
					activity.updatePlaybackControls();
					if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused && activity.progressIndicator != null)
						activity.progressIndicator.startBlinking();
				}
			} else
			if ("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist: fall back to building it from the resource arrays
				// through the manager.
				activity.expandPlaylist();
			} else
			if ("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newlyLoadedPlaylist = Audio82777_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedPlaylist != null)
				{
					activity.playlist = newlyLoadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (wasPlayingThisPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.saveState();
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so an
				// expansion that yields nothing does not leave it running.
				activity.hideRefreshProgress();
			} else
			if (!"com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts enter here; PLAYLIST_SAVED is received but needs no
				// reaction.
				String sstatus = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
				if (sstatus != null)
				{
					// STATUS must be a PlaylistStatus constant name. Only ERROR_EXPANDING acts,
					// hiding the spinner that expandPlaylist started; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}

		final Audio82777 activity;

		public PlaylistManagerReceiver(Audio82777 audio82777)
		{
			super();
			activity = audio82777;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			"com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action);
		}

		final Audio82777 activity;

		public SetRingtoneReceiver(Audio82777 audio82777)
		{
			super();
			activity = audio82777;
		}
	}


	/**
	 * themeId and displayRotation start at -1 to mark values not yet read, and onCreate fills them
	 * in. The two service connections, the blink task and the position updater are created once
	 * here with this activity and reused for every bind, start and post.
	 */
	public Audio82777()
	{
		themeId = -1;
		sourceType = PlayerType.STREAM;
		toast = null;
		bindingActive = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareProviderEnabled = true;
		blinkVisible = false;
		displayRotation = -1;
		audioServiceConnection = new Audio82777_AudioServiceConnection(this);
		cacheServiceConnection = new Audio82777_CacheServiceConnection(this);
		progressIndicator = new ProgressIndicator(new Audio82777_BlinkTask(this));
		positionUpdater = new Audio82777_ProgressUpdateTask(this);
	}

	/**
	 * Builds the share text for one item. Example: title Song, duration 3:20, no size and format
	 * mp3 give Song (3:20, mp3), then a space and the URI when includesUriInShare is true, all
	 * wrapped in the listening_to string. An item without a title uses only its URI, and a null
	 * item gives the wrapper around an empty name.
	 */
	private String getListeningToText(AudioItem item)
	{
		String rtn = "";
		if (item != null)
		{
			String itemTitle = item.getTitle();
			if (itemTitle != null && itemTitle.length() > 0)
			{
				rtn = item.getTitle();
				String duration = item.getDuration();
				String size = item.getSize();
				String format = item.getFormat();
				boolean bduration = false;
				boolean bsize = false;
				boolean bformat = false;
				if (duration != null && duration.length() > 0)
					bduration = true;
				if (size != null && size.length() > 0)
					bsize = true;
				if (format != null && format.length() > 0)
					bformat = true;
				// The parentheses appear only when at least one of duration, size and format is
				// non-empty, and a comma goes only between parts that are present.
				if (bduration || bsize || bformat)
				{
					String listenProgressMessage = rtn + " (";
					if (bduration)
					{
						listenProgressMessage = listenProgressMessage + duration;
						if (bsize)
							listenProgressMessage = listenProgressMessage + ", " + size;
						if (bformat)
							listenProgressMessage = listenProgressMessage + ", " + format;
					} else
					if (bsize)
					{
						listenProgressMessage = listenProgressMessage + size;
						if (bformat)
							listenProgressMessage = listenProgressMessage + ", " + format;
					} else
					if (bformat)
						listenProgressMessage = listenProgressMessage + format;
					rtn = listenProgressMessage + ")";
				}
				if (item.includesUriInShare())
				{
					if (rtn.length() > 0)
						rtn = rtn + " ";
					rtn = rtn + item.getUri();
				}
			} else
			{
				String location = item.getUri();
				if (location != null && location.length() > 0)
					rtn = item.getUri();
			}
		}
		return getString(R.string.listening_to, rtn);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, then the track
	 * itself; each failure shows a long toast and stops. On success SetRingtoneService does the
	 * work asynchronously, receiving the item, the playlist id as folder and the ringtone type.
	 */
	private void setAsRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem destItem = null;
				if (playlist.isValidIndex(position))
					destItem = playlist.getItem(position);
				if (destItem != null)
				{
					// Live streams are refused for every type. Notification and alarm sounds need
					// no telephony, so only TYPE_RINGTONE is refused on a device without it.
					if (destItem.getTrackType().isLiveStream())
					{
						String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else
					if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", destItem);
						setRingtoneIntent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						setRingtoneIntent.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAgeMilliSecs is passed to the manager unchanged. Callers pass DateUtils.DAY_IN_MILLIS or 0.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		// The intent names the saved file and the maximum age; PlaylistManagerReceiver's LOADED
		// and NOT_LOADED branches take the outcome.
		Intent loadIntent = new Intent("com.garvario.hakim2016.Audio82777.PlaylistManager.action.LOAD", null, this, Audio82777_PlaylistManager.class);
		loadIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82777_playlist.json");
		loadIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * The first call creates the PlaylistAdapter and later calls only point it at the current
	 * playlist; a null list does nothing. The scroll position stored by saveListPosition is
	 * reapplied each time, so a reloaded playlist keeps the user's place.
	 */
	private void updateListAdapter(ListView list)
	{
		if (list == null)
		{
			return;
		} else
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio82777));
			} else
			{
				PlaylistAdapter plAdapter = (PlaylistAdapter)getListAdapter();
				if (plAdapter != null)
					plAdapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// A pending sync is consumed once both the playlist and the service exist; until then
			// the flag stays set. Because && binds tighter than ||, track 0 starts when the
			// service asks for autoplay, or when it is active on a different playlist.
			if (pendingPlaylistSync && playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldAutoPlay() || audioService.isPlaybackActive() && !isSame)
					playTrack(0);
				pendingPlaylistSync = false;
			}
			return;
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon, and a layout without the indicator is
	 * skipped.
	 */
	void updateShuffleIndicator(PlaylistMode shuffleMode)
	{
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			switch (shuffleMode)
			{
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				return;

			case SHUFFLE:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				return;
			}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, refreshes the
	 * indicator and persists the choice under PLAYLIST_MODE, where getPlaylistMode reads it first.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceSourcePlaylist = null;
		if (audioService != null)
			serviceSourcePlaylist = audioService.getPlaylist();
		if (serviceSourcePlaylist != null)
		{
			serviceSourcePlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE)
			{
				Playlist m = playlist;
				// The service's playlist is shuffled unless it already has the same order as this
				// screen's playlist, which was just shuffled; when both are one shared object this
				// avoids shuffling it twice. With no screen playlist it is always shuffled.
				boolean z = true;
				if (m != null)
					z = !serviceSourcePlaylist.hasSameOrder(playlist);
				if (z)
					serviceSourcePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			switch (repeatMode)
			{
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				return;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				return;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				return;
			}
	}

	/**
	 * Repeat mode goes to the service and the playlist, then to the indicator and to REPEAT_MODE
	 * in the preferences, which getRepeatMode prefers over either object.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One Toast is created on first use and then reused with its text replaced on each call; null
	 * or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast == null)
					return;
			}
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the
	 * caller passes true and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean aroundTrackChange)
	{
		boolean isPlaying = aroundTrackChange && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	boolean isCached(String location)
	{
		// True only when the cache service is bound, the location is non-empty and a file exists
		// at the path the cache service gives for that location.
		return audioCacheService != null && location != null && location.length() > 0 && new File(audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * Plays item ix of this screen's playlist: the service gets the playlist and saves its state,
	 * autoplay is turned off, and a play intent carries the index. The list adapter must already
	 * be set, since getItem is called on it without a null check; a null item or an unbound
	 * service stops after the index is set.
	 */
	void playTrack(int ix)
	{
		if (playlist != null)
			playlist.setCurrentIndex(ix);
		AudioItem item = (AudioItem)getListAdapter().getItem(ix);
		if (item == null || audioService == null)
		{
			return;
		} else
		{
			audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", ix);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackControls call setTrackTitle
			// again, so the new track's text replaces the old one.
			trackTitleView = null;
			// Without a live binding the service is bound with the same intent, and bindRequested
			// keeps onStart from binding a second time; with a binding the controls refresh at
			// once.
			if (!bindingActive)
			{
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, 1);
			} else
			{
				updatePlaybackControls();
			}
			return;
		}
	}

	// Hands a freshly loaded playlist to the service, keeping its current track and state where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist serviceSourcePlaylist = audioService.getPlaylist();
		if (serviceSourcePlaylist != null)
		{
			// When the service's playlist is identical to this screen's, only the player state is
			// copied. Otherwise a different playlist in the service ends the method with no
			// change, and the same playlist in another form has its current track looked up.
			if (!serviceSourcePlaylist.isIdenticalTo(playlist))
			{
				if (!serviceSourcePlaylist.isSamePlaylist(newPlaylist))
					return;
				// The service's own index is trusted only while it still points at the item the
				// service is playing; if not, the item is found in the new playlist by equality,
				// then by URI. Example: the service plays the track stored at index 4, which the
				// reload moved to index 2, so indexOf returns 2. A -1 result leaves the new
				// playlist's index unchanged.
				int trackIndex = serviceSourcePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.isSameTrack(serviceSourcePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						trackIndex = newPlaylist.indexOf(item);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(item.getUri());
					} else
					{
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// The new playlist takes the player's current state before it replaces the service's
			// playlist; a service with no playlist receives the new one as it is.
			newPlaylist.setPlayerState(audioService.getState());
		}
		audioService.setPlaylist(newPlaylist);
		audioService.saveState();
	}

	/**
	 * The total-time label is found on first use and then reused; a layout without it is skipped.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have labels. Any other type throws
	 * IllegalArgumentException, including from the error paths of setAsRingtone.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText keeps the last title even when no view exists, for onSaveInstanceState and for
	 * the placeholder checks in AudioServiceReceiver.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Unlike the non-expandable path in onCreate, the playlist is built here without tracks,
	 * stored as the manager's current playlist, and the EXPAND intent names the resource arrays of
	 * files, titles, descriptions and track types, with saving requested afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. If building fails, a
	 * toast shows and the adapter is rebound to the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.garvario.hakim2016.Audio82777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio82777_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander.setId("Audio82777/playlist_513425_499528_82777").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null)
		{
			Audio82777_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio82777_track_files);
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio82777_track_titles);
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio82777_track_descriptions);
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio82777_track_types);
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82777_playlist.json");
			expandIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		} else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The stored preference wins; with nothing stored the default name yields OFF. The playlist,
	 * the service and the OFF fallback are consulted only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else
			if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
	 * other sources used only when no preferences object is returned.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null)
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else
			if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		return playlistMode;
	}

	/**
	 * Records the first visible row and its top offset for setSelectionFromTop in
	 * updateListAdapter. Example: row 12 first, scrolled up by 30 pixels, stores 12 and -30, which
	 * restores the same view. An empty list stores a top of 0. The player state and current track
	 * are stored beside them when a playlist exists.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v != null ? v.getTop() : 0;
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				if (playlist != null)
				{
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whether that playlist is playing, paused
	 * or stopped.
	 */
	final boolean isPlayingPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;
		else
			return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
	 * available.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a track loaded, the service's now-playing text is used unless it equals the no-track
	 * placeholder, followed by the URI when the item allows it. Otherwise the playlist's current
	 * item is described with getListeningToText, and an empty result falls back to the app title.
	 */
	private Intent buildShareIntent()
	{
		String message = "";
		if (audioService != null && audioService.isTrackLoaded())
		{
			String listenProgressMessage = audioService.getNowPlayingText();
			if (listenProgressMessage != null && listenProgressMessage.length() > 0 && !listenProgressMessage.equals(getString(R.string.no_track)))
				message = getString(R.string.listening_to, listenProgressMessage);
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.includesUriInShare())
			{
				if (message.length() > 0)
					message = message + " ";
				message = message + current.getUri();
			}
		} else
		if (playlist != null && playlist.getCurrentIndex() != -1)
			message = getListeningToText(playlist.getCurrentItem());
		if (message.length() == 0)
			message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		return sendIntent;
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
	 * progressPending and applied there.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * The seek bar is found anew on each call, since onStop clears the field. It is disabled
	 * unless the service holds this playlist, and a position or duration of -1 shows 0:00.
	 */
	final void updatePlaybackControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			} else
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// A position update is posted after one second only while audio plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on every call, and the play or pause button follows
				// the service's isPlaying here rather than the last broadcast.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent only names the file; the playlist is passed by setting the manager's current
	 * playlist before the service starts, so this order must be kept.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent("com.garvario.hakim2016.Audio82777.PlaylistManager.action.SAVE", null, this, Audio82777_PlaylistManager.class);
		saveIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82777_playlist.json");
		Audio82777_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Transport and mode controls. Play hands the playlist to the service and starts the current
	 * track, or index 0 without a playlist; pause and stop reach the service only while it is
	 * bound.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.saveState();
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int ix = 0;
				if (playlist != null)
					ix = playlist.getCurrentIndex();
				playIntent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", ix);
				playIntent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else
		if (id == R.id.prev)
		{
			// Previous and next go through the service only while it holds this playlist;
			// otherwise only the local current index moves and the list redraws, without starting
			// playback.
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else
			if (playlist != null)
			{
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else
			if (playlist != null)
			{
				playlist.moveToNext(TrackChangeReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (id == R.id.indicator_shuffle_box)
		{
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else
		if (id == R.id.indicator_repeat_box)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast
			// naming the new mode.
			RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{
		// An item id of -1 is passed to the superclass untouched.
		int itemId = aItem.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(aItem);
		// Item ids hold the list row position, as added in onCreateContextMenu, and listOffset
		// turns it into a playlist index. Example: row 3 with an offset of 2 is track 5.
		int index = listOffset + itemId;
		switch (aItem.getGroupId())
		{
		// The group ids are 1 ringtone, 2 notification sound, 3 alarm (passed on as
		// RingtoneManager.TYPE_ALARM), 4 share and 6 track info. These are the groups
		// onCreateContextMenu adds.
		case 1:
			if (ringtoneEnabled)
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (notificationEnabled)
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (alarmEnabled)
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;

		// Share builds a plain-text send intent for the chosen row, not for the playing track, and
		// falls back to the app title when the text is empty.
		case 4:
			if (shareEnabled)
			{
				Intent sendIntent;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String message = getListeningToText(item);
						if (message.length() == 0)
							message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					sendIntent = null;
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;

		case 6:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					item.getTrackType().isLiveStream();
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;

		// Groups 11 and 12 download a cacheable, non-live item, the first with autoplay and the
		// second without, through the bound cache service or, when unbound, through a DOWNLOAD
		// intent that starts it.
		case 11:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isCacheable() && !item.getTrackType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(item.getUri(), false, true);
					} else
					{
						Intent downloadIntent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item.getUri());
						downloadIntent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
			}
			break;

		case 12:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isCacheable() && !item.getTrackType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(item.getUri(), false, false);
					} else
					{
						Intent downloadIntent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item.getUri());
						downloadIntent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
					audioCacheService.cancelDownload(item.getUri());
			}
			break;

		// Groups 14 and 15 both play the chosen row.
		case 14:
			playTrack(index);
			break;

		case 15:
			playTrack(index);
			break;

		// Pause and stop act only on the service's current track of this playlist; any other row
		// is ignored.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.saveState();
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.saveState();
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Restart: for the playing track the service seeks to 0, and the stored progress for the
		// track is reset whenever the cache service is bound. The list repaints only when one of
		// these happened.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean repaintRequested;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.saveState();
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getTrackId(index), 0);
					repaintRequested = true;
				} else
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getTrackId(index), 0);
					repaintRequested = true;
				} else
				{
					repaintRequested = false;
				}
				if (repaintRequested)
				{
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Delete goes to the bound cache service, or as a DELETE intent that starts it when
		// unbound.
		case 19:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(item.getUri());
					} else
					{
						Intent deleteIntent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item.getUri());
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(aItem);
		}
		// Every handled group reports the item as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Builds the layout and wires the controls, then chooses how the playlist arrives: loaded or
	 * expanded through the manager, or built straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub mcFrame = (ViewStub)findViewById(R.id.music_controls);
		if (mcFrame != null)
		{
			mcFrame.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout.
			mcFrame.setInflatedId(View.NO_ID);
			View csView = mcFrame.inflate();
			// If the stub inflates no view, it is hidden.
			if (csView == null)
			{
				mcFrame.setVisibility(View.GONE);
			} else
			{
				TextView tv = (TextView)csView.findViewById(R.id.track_title);
				if (tv != null)
					try
					{
						// A color that fails to parse leaves the layout's own color.
						tv.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException illegalcolorexception) { }
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		// The theme id is read once and then kept.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView list = getListView();
		registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio82777_background_image);
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);
		boolean trackInfoPending = false;
		// Saved state restores the track-info dialog data, the title and the refresh flags; a
		// saved pending item means the info was still loading.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistSync = false;
		// When the manager is idle a new request starts here; when it is already loading or
		// expanding, its result comes through the receiver registered in onStart.
		if (!Audio82777_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio82777_track_types, R.array.Audio82777_track_files);
			if (playlistExpandable)
			{
				needsRefreshAction = true;
				// The age is 0 while a track-info dialog is open or pending.
				long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAgeMilliSecs);
			} else
			{
				// A playlist that cannot be expanded is built at once from the resource arrays
				// with the saved modes and shown without going through the manager.
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setId("Audio82777/playlist_513425_499528_82777").setTracks(this, R.array.Audio82777_track_files, R.array.Audio82777_track_titles, R.array.Audio82777_track_descriptions, R.array.Audio82777_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}
		} else
		{
			// The expandable flag is recomputed only on a fresh start; a restored instance keeps
			// the flags it saved.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio82777_track_types, R.array.Audio82777_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio82777_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(3);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityTheme.apply(this);
		Display dpy = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dpy != null)
			displayRotation = dpy.getRotation();
	}

	/**
	 * Adds the entries for one row, each with the row position as item id so onContextItemSelected
	 * can add listOffset. A null playlist or an index outside it adds none of this screen's
	 * entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = adapterMenuInfo.position + listOffset;
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.getTitle());
			menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the flag and telephony, matching setAsRingtone's own
		// check.
		if (ringtoneEnabled)
		{
			boolean telephonyAvailable = isTelephonyAvailable();
			if (telephonyAvailable)
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
			menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);

		TrackContextMenu.addPlaybackAndCacheEntries(menu, adapterMenuInfo.position, playlist, index,
				audioService, audioCacheService);
	}

	/**
	 * Dialog 0 is the about box, 2 the track-info view and 3 the indeterminate progress shown
	 * while info loads. Dialog 2's fields are filled in onPrepareDialog, which runs each time the
	 * dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkClickListener(this)).setOnCancelListener(new DialogCancelDismissListener(this)).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadingDialogCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, describing the state when the menu was created.
	 * The refresh item stays only when needsRefreshAction is set, and a spinner requested earlier
	 * is shown as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A loading track-info task is cancelled, references to the service and the pending item are
	 * dropped, and the background drawables are cleared so the image can be released.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (itemInfoTask != null)
		{
			itemInfoTask.cancel(true);
			itemInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Row positions become playlist indexes with listOffset; a negative index plays nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = position + listOffset;
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * result stays false for the shuffle items, so those still pass to
	 * ActionBarHelper.handleOptionsItem and the superclass. The repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem)
	{
		boolean result = false;
		int id = aItem.getItemId();
		switch (id)
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;

		case R.id.refresh:
			// The scroll place is stored before expanding so updateListAdapter can restore it when
			// the new playlist arrives.
			saveListPosition();
			expandPlaylist();
			result = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService as = audioService;

				// The current track is selected when this list is playing.
				if (as != null && isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					// listOffset is subtracted to turn the playlist index back into a list row.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			// Without a current track of this playlist in the service, a toast says so; the break
			// above skips it on success.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		if (result || ActionBarHelper.handleOptionsItem(this, aItem) || super.onOptionsItemSelected(aItem))
			return true;
		else
			return false;
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The scroll place is stored on every pause so updateListAdapter can restore it later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each of the five optional fields shows its heading, line and text only when non-empty
		// and hides all three otherwise; the title alone falls back to a placeholder text.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll restore is posted to the scroller so it runs after the
						// current pass rather than before the view is laid out.
						if (scroller != null)
							scroller.post(new ScrollToPositionTask(this, scroller));
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else
		if (id == 3)
		{
			// Chooses the loader by item kind: live streams by URI through ItemInfoTask, assets
			// from their file descriptor through MetadataLoader, anything else by URI through
			// UrlInfoTask. Each task is kept in itemInfoTask so onDestroy can cancel it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.getTrackType().isLiveStream())
				{
					pendingTrackInfoItem = item;
					StreamInfoDialogListener callback = new StreamInfoDialogListener(this, item);
					ItemInfoTask streamTask = new ItemInfoTask(callback);
					itemInfoTask = streamTask;
					streamTask.execute(new String[] {
						item.getUri()
					});
				} else
				{
					pendingTrackInfoItem = item;
					TrackInfoDialogListener callback = new TrackInfoDialogListener(this, item);
					if (item.isAsset())
					{
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						itemInfoTask = metadataLoader;
						try
						{
							String itemName = item.getUri();
							String folder = playlist != null ? playlist.getId() : "Audio82777/playlist_513425_499528_82777";
							// For example, folder "tracks" and location "a.mp3" give
							// "tracks/a.mp3". A null or empty folder leaves the location alone. A
							// dialog restored before the playlist has loaded uses the screen's folder.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemName : itemName;
							metadataLoader.execute(new AssetFileDescriptor[] {
								getAssets().openFd(assetPath)
							});
						}
						catch (IOException ioexception)
						{
							// An asset that cannot be opened ends the loading state and posts
							// ShowTrackInfoTask for the item instead.
							ioexception.printStackTrace();
							itemInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new ShowTrackInfoTask(this, item));
						}
					} else
					{
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						itemInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] {
							item.getUri()
						});
					}
				}
			} else
			if (handler != null)
			{
				// With no item to describe, TrackInfoErrorTask is posted instead.
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem;
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
				default:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on return: an EXPANDED status expands again, a
		// SAVED status reloads with a one-day age, and other statuses leave the playlist alone.
		if (playlistExpandable)
		{
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio82777_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// The list's scroll state is held until onResume applies it and clears the field.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// retainingConfig is set here and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The list state is kept in the field as well as in the bundle. The keys written here are
		// the ones onCreate and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the earlier
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Brings the rows' cache states in line with the offline cache and the player, in the
	 * background.
	 */
	void startCacheSync() {
		// A running sync is cancelled first, so a newer sync replaces an older one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new Audio82777_PlaylistCacheSyncTask();
		cacheSyncTask.player = this;
		cacheSyncTask.execute();
	}

	/**
	 * Binds the audio and cache services and registers the receivers, then refreshes the controls
	 * from whatever service state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		sourceType = PodcastPreferences.getPlayerType(this);
		// bindRequested marks a bind that awaits its connection, so a later onStart or playTrack
		// does not bind again.
		if (!bindingActive && !bindRequested)
		{
			bindRequested = true;
			Intent audioServiceIntent = new Intent("com.garvario.hakim2016.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, 1);
		}

		// The offline cache is bound beside the player, for the rows and the cache entries. The
		// flag is set with the bind, so onStop also unbinds one still waiting for its connection.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}
		// Each receiver is registered only while its field is null, and onStop clears the fields,
		// so a start cycle registers each one at most once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackControls();
	}

	/**
	 * Undoes onStart: saves when needed, cancels the cache sync, unbinds both services and
	 * unregisters every receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio82777_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bindingActive || bindRequested)
		{
			// Both flags are reset so the next onStart binds again. A bind still waiting for its
			// connection is unbound too.
			unbindService(audioServiceConnection);
			bindingActive = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up afresh.
		trackTitleView = null;
		seekBar = null;
		// The spinner is stopped and progressPending cleared, so nothing is carried into the next
		// start.
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * Null until the audio connection supplies it, and set back to null in onDestroy.
	 */
	AudioService audioService;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private Audio82777_PlaylistCacheSyncTask cacheSyncTask;
	AudioCacheService audioCacheService;
	/**
	 * True from the cache bind in onStart until the unbind in onStop, including while the
	 * connection is still pending.
	 */
	boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text passed to setTrackTitle, saved across recreation.
	 */
	String statusText;
	private View trackInfoView;
	/**
	 * This screen's playlist; replaced whenever the manager delivers a loaded or expanded one.
	 */
	Playlist playlist;
	CacheManager cacheManager;
	/**
	 * Item whose info is loading; saved so a restored screen knows the info dialog was still
	 * pending.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader itemInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	int themeId;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType sourceType;
	private Toast toast;
	/**
	 * Offset between list rows and playlist indexes: added in menus and clicks, subtracted when
	 * scrolling to the current track.
	 */
	private int listOffset;
	/**
	 * With bindRequested, guards against binding the audio service twice; onStop clears both.
	 */
	boolean bindingActive;
	private boolean bindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareProviderEnabled;
	boolean blinkVisible;
	/**
	 * Requests one sync in updateListAdapter; cleared in onCreate and after the sync has run.
	 */
	boolean pendingPlaylistSync;
	private final Handler handler = new Handler();
	private Parcelable listState;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private int displayRotation;
	/**
	 * Spinner requested before the refresh menu item existed; applied in onCreateOptionsMenu.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist can be expanded.
	 */
	private boolean needsRefreshAction;
	static boolean firstLaunch = true;
	/**
	 * Started while the player is paused and stopped by the other player states.
	 */
	ProgressIndicator progressIndicator;
	Runnable positionUpdater;
}
