/*
 * Shows a bundled list of audio tracks and drives their playback through a bound AudioService,
 * with per-track context actions for ringtones, sharing, track info and the offline cache. The
 * playlist is either built at once from resource arrays or, when expandable, obtained from the
 * Audio82776_PlaylistManager service. That service loads a saved JSON copy or expands the tracks,
 * and PlaylistManagerReceiver handles its answering broadcasts. Player changes reach the controls
 * through AudioServiceReceiver broadcasts and a one-second seek-bar refresh. Shuffle and repeat
 * modes live in a named preferences file and are pushed both to the local playlist and to the
 * service's copy.
 */
package com.garvario.hakim2016;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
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

public class Audio82776 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Named preferences file for the shuffle and repeat modes; the list scroll position and the
	 * last player state go instead to the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.garvario.hakim2016.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Instance-state bundle key for the ListView's saved scroll state, read in
	 * onRestoreInstanceState and applied in onResume.
	 */
	private static final String STATE_LIST_STATE = "listState";
	/**
	 * Keys in the activity's getPreferences file, written by savePlaylistState and read back by
	 * updateListAdapter to restore the first visible row and its pixel offset.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	/**
	 * Bundle key under which the AudioItem whose info was requested is parcelled, so recreation
	 * during a track-info request can bring the request back.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Bundle keys that carry the refresh-spinner flag, the refresh-item flag and the expandable
	 * flag across recreation, so onCreate need not recompute them while the manager is busy.
	 */
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Playlist id and asset folder: the fixed playlist built in onCreate takes it as its id, and
	 * onPrepareDialog falls back to it as the asset folder when no playlist is loaded yet.
	 */
	private static final String FOLDER = "Audio82776/playlist_513425_499528_82776";
	/**
	 * Resource array ids for the track files, titles, descriptions and types; PlaylistExpander
	 * reads them directly for a fixed playlist, and expandPlaylist passes them to the manager as
	 * extras.
	 */
	private static final int TRACK_FILES = R.array.Audio82776_track_files;
	private static final int TRACK_TITLES = R.array.Audio82776_track_titles;
	private static final int TRACK_DESCRIPTIONS = R.array.Audio82776_track_descriptions;
	private static final int TRACK_TYPES = R.array.Audio82776_track_types;
	/**
	 * File name the playlist manager loads from and saves to; every load, save and expand request
	 * in this class sends it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio82776_playlist.json";

	/**
	 * Dialog ids for showDialog, turned into dialogs by onCreateDialog and then filled or started
	 * by onPrepareDialog each time they are shown.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids of the track context menu. onCreateContextMenu puts the row position in each
	 * entry's item id and onContextItemSelected dispatches on the group, so two actions must not
	 * share a group id.
	 */
	private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_OFFLINE_PLAY = 11;
	private static final int CONTEXT_GROUP_OFFLINE_AVAILABLE = 12;
	private static final int CONTEXT_GROUP_OFFLINE_REMOVE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_SINGLE = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_OFFLINE_DELETE = 19;

	static boolean firstLaunch = true;
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means not yet resolved; onCreate looks the theme up once, and the value then styles the
	 * action bar and supplies the app title for the share fallback text.
	 */
	int themeId = -1;
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	SeekBar seekBar;
	private Toast toast = null;
	/**
	 * bindingRequested marks a bindService call made on serviceConnection; together with
	 * serviceBound it keeps onStart from binding twice and lets onStop unbind in either state.
	 */
	boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Switches for the ringtone, notification, alarm and share entries; each is checked both when
	 * the context menu is built and when its entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track list can be expanded by the playlist manager; the playlist then arrives
	 * asynchronously and is saved on stop, otherwise it is built synchronously in onCreate.
	 */
	private boolean playlistExpandable;
	boolean blinkVisible = false;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it on the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private PlaylistCacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Added to a list row position to get the playlist index and subtracted for the reverse; it is
	 * never assigned in this class, so row n is track n.
	 */
	private int listOffset;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from onPrepareDialog
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	CacheManager cacheManager;
	/**
	 * Metadata task of the current track-info request, kept so onDestroy can cancel it.
	 */
	TrackInfoLoader pendingLoadTask;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * Results of the last track-info load, shown by onPrepareDialog and carried across recreation
	 * through the instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored.
	 */
	String statusText;
	/**
	 * Item whose track info was asked for; onPrepareDialog reads it to choose the loader.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Asks updateListAdapter to start playback once both the playlist and the service are present;
	 * onCreate clears it.
	 */
	boolean pendingPlaylistSync;

	private int lastRotation = -1;

	private ServiceConnection serviceConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

	/**
	 * Blinks the current-time label while playback is paused; the receivers start and stop the
	 * blinking.
	 */
	ProgressIndicator progressTimer = new ProgressIndicator(new Audio82776_BlinkTask(this));
	/**
	 * Posted on the seek bar one second after each updateSeekBar call made while the player is
	 * playing.
	 */
	Runnable seekUpdater = new Audio82776_ProgressUpdateTask(this);

	/**
	 * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * screen's one, a missing saved copy starts an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio82776 activity;

		public PlaylistManagerReceiver(Audio82776 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it asks whether the service had no
				// playlist or this screen's previous one; a playlist from another screen is left
				// in the service.
				boolean syncService = activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				// Modes are read before the swap and forced onto the loaded playlist, so the
				// stored preferences win over whatever the saved copy holds.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();

				// The manager hands the playlist over through a static slot, not in the intent;
				// null leaves the screen in its current state.
				Playlist loadedPlaylist = Audio82776_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// Carries the service's current track into the new object before the adapter
					// and indicators are refreshed from it.
					activity.syncServicePlaylist(activity.playlist);

					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// Save playlist to disk
					activity.savePlaylist();

					// With syncService true the service is given this same object and its state
					// saved, so the service and the list share one playlist.
					if (syncService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.saveState();
					}
					activity.updateSeekBar();

					// A paused track of this playlist resumes blinking, since the audio receiver
					// starts blinking only on a state change.
					if (activity.audioService != null && activity.isCurrentPlaylistPlaying()
							&& activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressTimer != null) {
							activity.progressTimer.startBlinking();
						}
					}
				}
			} else if ("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the tracks are rebuilt and the refresh spinner
				// runs until the expansion result arrives.
				activity.expandPlaylist();
			} else if ("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without saving here, since
				// expandPlaylist asks the manager to save after expanding, and without a seek-bar
				// refresh.
				boolean syncService = activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist loadedPlaylist = Audio82776_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (syncService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.saveState();
					}
				}

				// Runs even when no playlist came back, so a finished expansion does not leave the
				// spinner turning.
				activity.hideRefreshProgress();
			} else if ("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws on a name that is not a PlaylistStatus constant, so the
					// status extra must hold one.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only an expansion failure ends the spinner; other error statuses leave the
					// screen as it is.
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						// Do nothing
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into control updates. Broadcasts are ignored unless the service
	 * holds this screen's playlist, so playback started from another list does not touch these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio82776 activity;

		public AudioServiceReceiver(Audio82776 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isCurrentPlaylistPlaying()) {
				if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
					// The STATE extra must be a PlayerState name; Enum.valueOf throws when it is
					// missing or unknown.
					PlayerState playerState = PlayerState.valueOf(state);
					switch (playerState) {
					case Preparing:
						// Preparing shows the new track's title and the pause button at once and
						// resets the bar and time to zero before the duration is known.
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						if (activity.progressTimer != null) {
							if (activity.currentTimeView != null) {
								activity.progressTimer.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Reset the seek bar and current time
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears the seekBar field, so a Stopped broadcast can arrive
						// before updateSeekBar has found the view again.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");

						activity.updatePlayPauseButtons(false);
						if (activity.progressTimer != null) {
							if (activity.currentTimeView != null) {
								activity.progressTimer.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked after a stop unless it already holds the no-track
						// message, which keeps that message visible.
						if (activity.statusText != null) {
							String noTrack = activity.getString(R.string.no_track);
							if (!activity.statusText.equals(noTrack)) {
								activity.setTrackTitle("");
							}
						}
						break;
					case Playing:
						// Playing re-reads duration and position from the service and restarts the
						// one-second refresh.
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.progressTimer != null) {
							if (activity.currentTimeView != null) {
								activity.progressTimer.stopBlinking();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.progressTimer != null) {
							activity.progressTimer.startBlinking();
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so the current track's row can
					// reflect the new state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The bar and the time label take the same position value, formatted for
						// the label by TimeFormatter.
						int seekPosition = intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusText = intent.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track message. Non-empty text while the
					// player is stopped becomes empty unless the current title is already the
					// no-track message: stopped, title "Listening to A", incoming "B" gives an
					// empty title.
					if (statusText == null || statusText.length() == 0) {
						statusText = activity.getString(R.string.no_track);
					} else if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null) {
							String noTrack = activity.getString(R.string.no_track);
							if (!activity.statusText.equals(noTrack)) {
								statusText = "";
							}
						}
					}

					activity.setTrackTitle(statusText);
				} else if ("com.garvario.hakim2016.broadcast.TRACK_CHANGED".equals(action)) {
					// Not used
				} else if ("com.garvario.hakim2016.broadcast.ERROR".equals(action)) {
					// A player error replaces the title with its message; an error without a
					// message leaves the title unchanged.
					String statusText = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
					if (statusText != null) {
						activity.setTrackTitle(statusText);
					}
				}
			}
		}
	}

	/**
	 * onReceive ignores every intent it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio82776 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to update
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions, both of which it
	 * accepts without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio82776 activity;

		public SetRingtoneReceiver(Audio82776 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Builds the listening-to text for an item: the title, then album, artist and year in
	 * parentheses, each only when non-empty, then the URI when the item includes it in shares.
	 * Title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
	 * title the URI alone is used, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showAlbum || showArtist || showYear) {
					title += " (";
					if (showAlbum) {
						title += album;
						if (showArtist) {
							title += ", " + artist;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showArtist) {
						title += artist;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}
					title += ")";
				}

				// The URI is appended, after a space, only when the item allows it in shared text.
				if (item.includesUriInShare()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks in order that external storage is mounted, the playlist and the indexed item exist,
	 * the item is not a live stream and, for the phone ringtone only, that the device has
	 * telephony. Each failure shows a long toast; success hands the item, the playlist id and the
	 * type to SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		// Figure out if external storage is available
		boolean externalStorageAvailable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = true;
		} else {
			externalStorageAvailable = false;
		}

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				// Sanity check
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Can't set live streams as ringtones
						String typeString = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Can't set phone ringtone on a device without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service does the work outside this activity; its result comes back
						// as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the playlist manager a LOAD request for the saved playlist file with maxAgeMillis as
	 * its maximum-age extra; the answer is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82776.PlaylistManager.action.LOAD", null, this,
				Audio82776_PlaylistManager.class);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist, so
	 * the list keeps one adapter across reloads; a null view makes the call do nothing.
	 */
	private void updateListAdapter(ListView view) {
		if (view != null) {
			// Populate list of tracks
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio82776);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			// The row and pixel offset saved by savePlaylistState are reapplied after every
			// update, so a reload does not jump the list back to the top.
			if (preferences != null) {
				int index = preferences.getInt(PREF_LIST_INDEX, 0);
				int top = preferences.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Start playback if a sync with the player is pending
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				// Playback starts from track 0 when the service wants autoplay or is playing a
				// different playlist. The flag is cleared only once a playlist and the service
				// both exist, so a later call retries.
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.shouldAutoPlay() || (audioService.isPlaybackActive() && !isServicePlaylist)) {
					playTrack(0);
				}

				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Picks the shuffle icon; any mode other than SHUFFLE shows the off icon, and a missing
	 * indicator view leaves nothing to do.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		Resources resources = null;

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				resources = getResources();
				shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				resources = getResources();
				shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				resources = getResources();
				shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's copy, updates the icon,
	 * commits the preference and shows the toast when its text is non-empty; the menu items pass
	 * null to stay silent.
	 */
	private void setShuffleMode(PlaylistMode mode, String toast) {
		// Set shuffle mode on playlist
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set shuffle mode on player
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service's copy is reshuffled only when there is no local playlist to compare
				// with or the two orders differ.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio82776.PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getPlaylistMode call already reads the
				// new value.
				editor.commit();
			}
		}

		// Show the toast
		if (toast != null) {
			if (toast.length() > 0) {
				showToast(toast);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty and a file exists at the
	 * path the cache service gives for it; the file check runs on the calling thread.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * The position comes from the service's copy when its item there still matches the playing
	 * item, otherwise from the new playlist by item, then by URI: a playing track that moved from
	 * index 4 to index 2 is selected at 2. The player state is copied too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// When the service's playlist is neither identical to this screen's nor the same
				// playlist as newPlaylist, it belongs to another list and the method returns
				// without change.
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistPosition = audioServicePlaylist.getCurrentIndex();
					// -1 means the service copy had no current index; a mismatch means its current
					// index no longer points at the playing item, so the index is looked up
					// afresh.
					if (playlistPosition == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(playlistPosition),
							audioService.getCurrentItem())) {
						// Find where the current track is in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistPosition = newPlaylist.indexOf(currentItem);
							if (playlistPosition == -1) {
								playlistPosition = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							playlistPosition = -1;
						}
					}
					// A position not found (-1) or out of range leaves the new playlist's own
					// current index.
					if (newPlaylist.isValidIndex(playlistPosition)) {
						newPlaylist.setCurrentIndex(playlistPosition);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist, so a service without one adopts this
			// screen's list.
			audioService.setPlaylist(newPlaylist);
			audioService.saveState();
		}
	}

	/**
	 * Starts a background expansion: a playlist with this screen's id, modes and owner is built,
	 * published through the manager's static slot, and the manager is sent the track resource ids
	 * with a request to save afterwards. The spinner runs until PlaylistManagerReceiver gets
	 * EXPANDED or an expansion error.
	 */
	final void expandPlaylist() {
		// Expand the playlist in the background
		Intent intent = new Intent("com.garvario.hakim2016.Audio82776.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio82776_PlaylistManager.class);

		// Set the playlist to expand
		PlaylistExpander builder = new PlaylistExpander(this);
		String folder = FOLDER;
		// This local variable shadows the field; the screen's playlist is replaced only when the
		// manager's broadcast arrives.
		Playlist playlist = builder.setId(folder)
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			Audio82776_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();

			// The playlist manager broadcasts when expansion is complete
		} else {
			// If no playlist could be built, the list is still refreshed with the current field,
			// which may be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Makes whichTrack current, gives the whole playlist to the service with autoplay off and
	 * sends the play action with the index. The adapter must already be set, as the item is read
	 * through it, and without a service reference only the index changes.
	 */
	void playTrack(int whichTrack) {
		// Set current track
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}

		// Start playing the audio once the user selects it
		AudioItem item = (AudioItem) getListAdapter().getItem(whichTrack);
		if (item != null) {
			if (audioService != null) {
				// Have audio service play new playlist
				audioService.setPlaylist(playlist);
				audioService.saveState();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", whichTrack);
				startService(intent);

				trackTitleView = null; // Make sure we re-find it

				// When not bound, the play intent is also used to bind; when bound, the seek bar
				// is refreshed at once.
				if (!serviceBound) {
					bindingRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace the shown text instead of
	 * queueing toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is requested and the
	 * service holds this screen's playlist, so another list's playback shows play here; the
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Finds the view once and keeps it; a layout without the view makes this a no-op.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeString = null;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeString;
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated before the view lookup so the text survives in the instance state even
	 * when the controls are absent.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads the stored preference with OFF as its default, and Enum.valueOf throws on an unknown
	 * stored name. The playlist, service and OFF fallbacks run only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		// First try to get from preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (preferences != null) {
			String repeatMode = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatMode);
		}

		// Then try to get from playlist
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			// Then try to get from player
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			// Otherwise default to no repeat
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the default, so the stored preference, not
	 * the playlist, decides the mode.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		// First try to get from preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		if (preferences != null) {
			String playlistMode = preferences.getString(PREF_PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(playlistMode);
		}

		// Then try to get from playlist
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			// Then try to get from player
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			// Otherwise default to sequential play
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Shows the icon for the mode; any value outside the three named modes shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		Resources resources = null;

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case ALL_TRACKS:
				resources = getResources();
				repeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			case ONE_TRACK:
				resources = getResources();
				repeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case OFF:
				resources = getResources();
				repeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			default:
				resources = getResources();
				repeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, commits the
	 * preference and shows the toast when its text is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		// Set the repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		// Update preference
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show the toast
		if (toast != null) {
			if (toast.length() > 0) {
				showToast(toast);
			}
		}
	}

	/**
	 * Stores the first visible row and the pixel top of its view, 0 for an empty list, plus the
	 * player state and current index when a playlist exists. A list showing row 7 with 12 pixels
	 * scrolled off stores index 7 and top -12.
	 */
	private void savePlaylistState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, index);
				editor.putInt(PREF_LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the connected service holds the same playlist as this screen, whether it is
	 * playing, paused or stopped; false without a service or a playlist.
	 */
	final boolean isCurrentPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Builds a text/plain ACTION_SEND intent. With a loaded track, the service's now-playing text
	 * is wrapped in the listening-to string unless it is the no-track message, then the URI is
	 * added if the item allows. Otherwise the local playlist's current item is described by
	 * buildNowPlayingText, and an empty result falls back to the app title.
	 */
	private Intent createShareIntent() {
		String shareMessage = "";
		if (audioService != null && audioService.isTrackLoaded()) {
			String audioTitle = audioService.getNowPlayingText();
			if (audioTitle != null && audioTitle.length() > 0
					&& !audioTitle.equals(getString(R.string.no_track))) {
				shareMessage += getString(R.string.listening_to, audioTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.includesUriInShare()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			String title = buildNowPlayingText(playlist.getCurrentItem());
			shareMessage += title;
		}
		if (shareMessage.length() == 0) {
			shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

		return shareIntent;
	}

	private void showRefreshProgress() {
		// The refresh item may not exist yet, so remember to show the
		// progress once the options menu is created
		if (refreshMenuItem != null) {
			// The action view replaces the refresh icon with an indeterminate progress layout
			// until hideRefreshProgress clears it.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu created later does not start the spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar anew on each call, since onStop clears the field. The bar is enabled only
	 * for this screen's playlist; with a loaded track its maximum becomes the duration and the
	 * position and both time labels follow the service, a -1 value showing 0:00.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null after onStop and after playTrack, so the title is
					// refilled from the service in that case.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Repeat roughly once each second
					if (audioService.isPlaying()) {
						// The next refresh is posted only while playing, so a paused or stopped
						// player ends the chain.
						seekBar.postDelayed(seekUpdater, 1 * 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener bound to this activity is attached on each call.
				seekBar.setOnSeekBarChangeListener(new Audio82776_SeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot before the SAVE request starts, since
	 * the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82776.PlaylistManager.action.SAVE", null, this,
				Audio82776_PlaylistManager.class);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio82776_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before the superclass, which may finish the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the two indicator boxes; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes from the playlist's current index, or 0 without a playlist; this
					// class sends player type 0.
					intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service; otherwise
				// only the local current index moves and the rows are redrawn, so a later play
				// starts from there.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					// Refresh the list to show the new current track
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(TrackChangeReason.MANUAL);
					// Refresh the list to show the new current track
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * The item id holds the list row set by onCreateContextMenu, and adding listOffset gives the
	 * playlist index. Every known group marks the item handled even when its action is switched
	 * off or fails, so only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean selected = false;

		int index = item.getItemId();
		// An item id of -1 skips the switch and goes to the superclass.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case CONTEXT_GROUP_SET_RINGTONE:
				selected = true;
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_GROUP_SET_NOTIFICATION:
				selected = true;
				if (notificationSoundEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_GROUP_SET_ALARM:
				selected = true;
				if (alarmSoundEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_GROUP_SHARE:
				selected = true;
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// Shares the chosen row's track, described like the now-playing text,
						// rather than the track the service is playing.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareMessage = buildNowPlayingText(audioItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_GROUP_TRACK_INFO:
				selected = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// The item is remembered before showDialog, because onPrepareDialog for
						// the progress dialog starts the load from it.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_PLAY:
				selected = true;
				playTrack(index);
				break;
			case CONTEXT_GROUP_PLAY_SINGLE:
				selected = true;
				playTrack(index);
				break;
			case CONTEXT_GROUP_PAUSE:
				selected = true;
				// Pause and stop act only on the row of the current track of the service's
				// playlist; for other rows these entries do nothing.
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				selected = true;
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_RESET:
				selected = true;
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean updated = false;
					// Resetting the current track seeks the player to 0 and zeroes its stored
					// progress; any other row only has its stored progress zeroed, which needs the
					// cache service. The rows are redrawn only when something changed.
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackId(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackId(index), 0);
						updated = true;
					}

					// Refresh list to show new progress values
					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_OFFLINE_PLAY:
				selected = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Offline entries act only on cacheable, non-live items. With the cache
					// service connected the request goes straight to it; otherwise the service is
					// started with a DOWNLOAD intent whose AUTOPLAY flag matches the entry, true
					// here.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_OFFLINE_AVAILABLE:
				selected = true;
				if (playlist != null) {
					// Same as offline play but with autoplay off on both paths.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_OFFLINE_REMOVE:
				selected = true;
				// Cancelling needs the connected cache service; without it this entry does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case CONTEXT_GROUP_OFFLINE_DELETE:
				selected = true;
				if (playlist != null) {
					// Deletion falls back to a DELETE intent when the cache service is not
					// connected.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				break;
			}
		}

		if (!selected) {
			selected = super.onContextItemSelected(item);
		}

		return selected;
	}

	/**
	 * Builds the controls and action bar, restores saved fields, then obtains the playlist: while
	 * the manager is busy it waits for the broadcast, an expandable playlist is loaded through the
	 * manager, and a fixed one is built from the resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the view
		setContentView(R.layout.audio_list);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated layout keep its own root id instead of taking one from the
			// stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						String colorString = "#bebebe";
						// A color the parser rejects leaves the layout's own text color.
						int color = ColorParser.parseColor(colorString);
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		// Set the button listeners
		if (playButton == null) {
			// The play and pause buttons are cached for updatePlayPauseButtons; the other buttons
			// are only wired here.
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// Set up ActionBar
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean classicStyle = homeAsUpHelper.shouldUseHomeAsUp(this, "classic");
			ActionBarHelper.setupActionBar(actionBar, false, classicStyle);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		// Register context menu
		ListView contentList = getListView();
		// Long presses on rows then reach onCreateContextMenu.
		registerForContextMenu(contentList);

		// Set background image and background color
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio82776_background_image);
		}
		view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7f333333);
		}

		// Restore saved state
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// A restored item means a track-info request was under way; it also makes the
			// saved-playlist load below use a maximum age of 0.
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				// Puts the saved title back on the controls before the service reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Load and show playlist
		pendingPlaylistSync = false;
		// A load or expansion already under way is not started again; the receiver registered in
		// onStart gets its result. The expandable flag is recomputed only without saved state, as
		// after recreation it comes from the bundle.
		if (Audio82776_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_FILES);
				needRefreshAction = playlistExpandable;
			}
			if (Audio82776_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_FILES);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				long maxAgeMillis = showingTrackInfo || haveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				// The value is sent as the MAX_AGE_MILLISECS extra. It is 0 when a track info
				// dialog or load is being restored.
				loadPlaylist(maxAgeMillis);
			} else {
				// Load the playlist directly from the application package
				PlaylistExpander expander = new PlaylistExpander(this);
				// Without expansion the playlist is built synchronously from the resource arrays
				// with the stored modes and shown at once.
				playlist = expander.setId(FOLDER).setTracks(this,
								TRACK_FILES, TRACK_TITLES, TRACK_DESCRIPTIONS, TRACK_TYPES)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(contentList);
			}
		}

		// Set the default volume control to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, contentLayout);

		ActivityTheme.apply(this);

		// Store rotation at startup
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the menu for a long-pressed row. Each entry's item id is the row position, which
	 * onContextItemSelected turns back into a playlist index; nothing is added for an index
	 * outside the playlist, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Track info is offered only for an existing item; a null item gets the generic
				// header but keeps the other entries.
				menu.setHeaderTitle(item.getTitle());

				// Add track info item
				menu.add(CONTEXT_GROUP_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_GROUP_SET_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_GROUP_SET_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_GROUP_SET_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}

			// Play, pause, stop, reset and offline entries are added by TrackContextMenu from the
			// playlist, the service and the cache service.
			TrackContextMenu.addPlaybackAndCacheEntries(menu, info.position, playlist, index,
					audioService, audioCacheService);
		}
	}

	/**
	 * Creates each dialog once per id; onPrepareDialog fills or starts it on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO: {
			// Inflate the layout
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text and
			// scroll views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Use a builder to create an alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new Audio82776_OnClickResetListener(this));
			builder.setOnCancelListener(new Audio82776_OnCancelResetListener(this));

			dialog = builder.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
			// Create a progress dialog whose listener cancels the task
			// if the user presses the back button
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio82776_OnCancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the screen's items and the default items. The share provider gets an intent built
	 * now, so its text reflects the state at menu creation; the refresh item is kept only with
	 * needRefreshAction, and a spinner requested earlier is started on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.onCreateOptionsMenu(menu);

		return handled;
	}

	/**
	 * Cancels any running metadata load and drops the service, track-info item and background
	 * drawables so the finished activity holds none of them.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		// Cancel loading of track info
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Maps the row to a playlist index and plays it; a negative index is skipped.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int audioPosition = listOffset + position;
		if (audioPosition >= 0) {
			playTrack(audioPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items marked handled stop here; the rest go to ActionBarHelper and then the superclass. The
	 * shuffle items set the mode but leave handled false, and the repeat items count as handled
	 * only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;

				// The current track is selected when this list is playing.
				if (service != null && isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					// The row is the playlist index minus listOffset.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			// Otherwise this item answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the reloaded list reopens at the same row.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			// Uses a freshly built intent, not the one given to the share provider when the menu
			// was created.
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			break;
		}

		// If the item wasn't handled by the Activity, give ActionBarHelper
		// a chance to handle it, or else the superclass
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Save state
		savePlaylistState();

		// onRetainNonConfigurationInstance sets this flag; it is cleared here.
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each field and hides its heading, rule and text when the value is
	 * empty. For the progress dialog, starts the loader that fits the item: live streams use
	 * ItemInfoTask, packaged assets MetadataLoader on an asset file descriptor, and other items
	 * UrlInfoTask with the URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Show results
			if (showingTrackInfo && trackInfoView != null) {
				// A missing title shows the no-title text instead of a blank.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Heading, rule and text are shown or hidden together, so an empty field leaves no
				// gap in the dialog.
				View section = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				section = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				section = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				section = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				section = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content.
							scrollView.post(new Audio82776_ScrollToRunnable(this,
									scrollView));
						}
					}
				} else {
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Load the track info
			AudioItem item = trackInfoItem;
			if (item != null) {
				// The item and task are kept in fields so recreation can restart the load and
				// onDestroy can cancel it.
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;
					ServerMetadataCallback callback = new ServerMetadataCallback(this, item);
					ItemInfoTask task = new ItemInfoTask(callback);
					pendingLoadTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					Audio82776_MetadataCallback callback = new Audio82776_MetadataCallback(
							this, item);
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						pendingLoadTask = task;
						try {
							// Asset paths always use "/"
							String encodedFileName = item.getUri();
							// The asset path is folder + "/" + URI, or the bare URI when the
							// folder is null or empty. A dialog restored before the playlist has
							// loaded uses the screen's folder.
							String path = playlist != null ? playlist.getId() : FOLDER;
							if (path != null && !"".equals(path)) {
								encodedFileName = path + "/" + encodedFileName;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed; then the fields are cleared and a reset runnable is
							// posted.
							task.execute(getAssets().openFd(encodedFileName));
						} catch (IOException ex) {
							ex.printStackTrace();

							// Clear the info
							pendingLoadTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio82776_ResetMetadataRunnable(
												this, item));
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						pendingLoadTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to load, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio82776_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown; the
	 * modes come from preferences, not from the service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				MenuItem modeItem = modeSubMenu
						.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenuItemSubMenu = repeatMenuItem.getSubMenu();
			if (repeatMenuItemSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int item;
				switch (mode) {
				case ALL_TRACKS:
					item = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					item = R.id.repeat_mode_single;
					break;
				case OFF:
					item = R.id.repeat_mode_off;
					break;
				default:
					item = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatMenuItemSubMenu.findItem(item);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Have the superclass update the rest of the menu items
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Acts only for an expandable playlist: status EXPANDED re-runs the expansion and SAVED
	 * reloads the saved file with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio82776_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to a day old
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * List scroll state read by onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the list state
		listState = savedInstanceState.getParcelable(STATE_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared after use so a later resume does not jump back to the old position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Sets the flag that onPause clears.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state, track-info fields, refresh flags, expandable flag and title so
	 * onCreate can rebuild the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(STATE_LIST_STATE, listState);

		// Save track info state
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is captured only while it is open; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save action bar state
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

		// Save playlist expansion state
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save status text
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Brings the rows' cache states in line with the offline cache and the player, in the
	 * background.
	 */
	void startCacheSync() {
		// The previous sync task is cancelled before a new one starts, and the activity is set on
		// the task before execute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Re-reads theme and player type, binds the player and cache services, registers the three
	 * receivers and refreshes the seek bar; the bind and register steps are guarded so a second
	 * onStart without onStop does not repeat them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		// Update the theme (in case user selected a new one)
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service so we can send commands to it
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			// The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
			// the service if needed and keeps it while bound.
			Intent intent = new Intent("com.garvario.hakim2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The offline cache is bound beside the player, for the rows and the cache entries. The
		// flag is set with the bind, so onStop also unbinds one still waiting for its connection.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		// Register broadcast receiver to receive status updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register broadcast receiver to receive ringtone set result
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register broadcast receiver to receive playlist state changes
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls now in case the service reference is already set.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops view references that
	 * are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio82776_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any pending playlist task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service, or from a bind still waiting for its connection
		if (serviceBound || bindingRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear pointers
		trackTitleView = null;
		// setTrackTitle and updateSeekBar find these views again on their next call.
		seekBar = null;

		// Hide the refresh animation
		hideRefreshProgress();

		// The helper runs last, after services and receivers are released.
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
