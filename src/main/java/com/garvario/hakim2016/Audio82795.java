/*
 * Shows an audio playlist as a list screen and controls a bound AudioService and AudioCacheService
 * from its rows, transport buttons, context menu and options menu. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded from or expanded into
 * Audio82795_playlist.json by Audio82795_PlaylistManager. Playlists pass to and from that manager
 * through its static setPlaylist and getPlaylist, and its answers arrive by broadcast. onStart
 * binds both services and registers three receivers, and onStop undoes each of these. Shuffle and
 * repeat modes persist in shared preferences and are copied to both the screen's playlist and the
 * service's.
 */
package com.garvario.hakim2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

/**
 * Implements View.OnClickListener so that one onClick serves the transport buttons and the shuffle
 * and repeat boxes wired in onCreate.
 */
public class Audio82795 extends SherlockListActivity implements View.OnClickListener {
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_ITEM_INFO = 3;
	/**
	 * Shared by every instance; onCreate asks it whether the action bar's home button should act
	 * as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Row whose info dialog is pending. The track info context entry sets it, onPrepareDialog
	 * starts loading for it, and onSaveInstanceState keeps it under GettingTrackInfo so a
	 * recreated screen can restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The loader started by onPrepareDialog for DIALOG_GETTING_ITEM_INFO; onDestroy cancels it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * These fields hold what the track info dialog shows. onPrepareDialog hides the heading, rule
	 * and text of any field that is null or empty, and the bundle carries all of them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
	 * restored from the bundle in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * When true, the next populateList call that finds both a playlist and a service may start
	 * track 0. onCreate resets it, and populateList clears it only after that check has run.
	 */
	boolean pendingPlaylistSync;
	/**
	 * True when the track list can be expanded. Only then is the playlist loaded, saved and
	 * reloaded through the manager, in onCreate, onRestart and onStop.
	 */
	private boolean canExpand;
	private boolean retainingConfig;
	/**
	 * List scroll state from the saved bundle; onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * The options menu's refresh item, or null while there is no menu or the item was removed; the
	 * spinner is shown as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the menu existed, so that onCreateOptionsMenu can
	 * show it once refreshMenuItem is found. It survives recreation in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows canExpand.
	 */
	private boolean refreshPending;
	/**
	 * The one running cache sync; startCacheSync cancels the previous one and onStop cancels and
	 * drops it.
	 */
	private PendingTask cacheSyncTask;
	/**
	 * Added to list row positions to get playlist indices, and subtracted to go back. No code
	 * assigns it, so it is 0 and the rows and indices coincide.
	 */
	private int indexOffset;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * One Toast, created on first use by showMessage and reused, so quick toggles replace the text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * bound says whether the player service is connected, and bindRequested marks a bindService
	 * call not yet undone. Together they stop onStart and playTrackAt from binding twice, and
	 * onStop unbinds in either case.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	private ServiceConnection audioConnection = new Audio82795_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio82795_CacheServiceConnection(this);
	ProgressIndicator progressTimer = new ProgressIndicator(new ProgressTick(this));
	Runnable seekUpdater = new SeekUpdater(this);
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper for the theme, and the share
	 * fallback text uses it too.
	 */
	int themeId = -1;
	static boolean firstLaunch = true;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private PlayerType streamType = PlayerType.STREAM;
	private Audio82795_AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	private Audio82795_SetRingtoneReceiver ringtoneReceiver;
	private Audio82795_PlaylistManagerReceiver playlistReceiver;
	CacheManager cacheManager;
	AudioService audioService;
	AudioCacheService cacheService;
	Playlist playlist;
	String statusText;

	/**
	 * Lets the receivers format seek positions the same way refreshPlayerControls formats them.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds the share text for a row. Example: display name "Song", title "T", no album and
	 * artist "A" give "Song (T, A)", followed by a space and the URI when the item includes its
	 * URI in shares. An empty display name falls back to the bare URI, and a null item to an empty
	 * description. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getDisplayName();
			if (description == null || description.length() <= 0) {
				description = item.getUri();
				if (description == null || description.length() <= 0)
					description = "";
				else
					description = item.getUri();
			} else {
				String buffer, title, album, artist;
				boolean hasTitle, hasAlbum, hasArtist;
				title = item.getTitle();
				album = item.getAlbum();
				artist = item.getArtist();
				if (title != null && title.length() > 0)
					hasTitle = true;
				else
					hasTitle = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				else
					hasAlbum = false;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				else
					hasArtist = false;
				// The parentheses list the non-empty fields among title, album and artist, in that
				// order and separated by commas. When all three are empty the name stays bare.
				if (hasTitle || hasAlbum || hasArtist) {
					buffer = description + " (";
					if (hasTitle) {
						buffer += title;
						if (hasAlbum)
							buffer += ", " + album;
						if (hasArtist)
							buffer += ", " + artist;
					} else if (hasAlbum) {
						buffer += album;
						if (hasArtist)
							buffer += ", " + artist;
					} else if (hasArtist)
						buffer += artist;
					buffer += ")";
					description = buffer;
				}
				// The URI goes after the parentheses, with a space only when there is text before
				// it.
				if (item.includesUriInShare()) {
					if (description.length() > 0)
						description += " ";
					description += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	// type: 1 ringtone, 2 notification sound, 4 alarm sound
	private void setAsSound(int position, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and, for a ringtone only, a device with phone service. Each failing check
		// shows its own long toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.getTrackType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						// The work happens in SetRingtoneService; its RINGTONE_SET or ERROR
						// broadcast goes to ringtoneReceiver, which is registered only between
						// onStart and onStop.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * maxAge is in milliseconds. onCreate passes 0 while a track info dialog is being restored,
	 * and DateUtils.DAY_IN_MILLIS otherwise. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82795.PlaylistManager.action.LOAD", null, this,
				Audio82795_PlaylistManager.class);
		// The same file name is passed by savePlaylist and expandPlaylist, so a load reads what
		// those wrote.
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82795_playlist.json");
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list. Scroll position is restored from preferences, and a
	 * playlist sync the service asked for is finished.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter and later calls only swap in the new playlist, so
			// the list view keeps its adapter across reloads.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio82795));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Values written by saveListState; setSelectionFromTop puts row listIndex listTop
			// pixels below the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView view = getListView();
				view.setSelectionFromTop(listIndex, listTop);
			}
			// Starts track 0 when the service wants autoplay, or when it is active on a different
			// playlist. The flag stays set while either object is missing, so a later call tries
			// again.
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldAutoPlay() || (audioService.isPlaybackActive() && !playingCurrentPlaylist))
					playTrackAt(0);
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Static entry for the playlist receiver, which calls populateList from outside.
	 */
	static void refreshList(Audio82795 audio, ListView view) {
		audio.populateList(view);
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
			switch (mode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
	}

	/**
	 * Applies the mode to the screen's playlist, then to the service's, updates the icon, stores
	 * the mode and shows the message if there is one.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			// The service playlist is shuffled only when its order differs from the screen's. When
			// both are the same object, the shuffle above already applies and a second shuffle
			// would change the order again.
			if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so getPlaylistMode, which reads this key, sees the new mode
		// at once.
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service and the screen playlist get the mode, then the
	 * icon, the preference and the optional message follow.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only while playing and while this screen's playlist is the one the
	 * service holds; otherwise the play button shows. Example: the service plays another playlist,
	 * playing is true, but isPlayingPlaylist is false, so play is visible and pause is gone.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int visibility = View.GONE;
		if (playing)
			if (isPlayingPlaylist())
				visibility = View.VISIBLE;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visibility == View.VISIBLE)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visibility == View.VISIBLE)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Fixed flags queried by the broadcast receivers; callers ignore the result.
	static boolean isPlaybackLoggingEnabled() {
		return true;
	}

	/**
	 * True only with the cache service bound, a non-empty URI, and a file at the path the cache
	 * service gives for that URI.
	 */
	static boolean isCached(Audio82795 audio, String uri) {
		return audio.cacheService != null && uri != null && uri.length() > 0
				&& new File(audio.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service, and starts the service's play
	 * action with the index. getListAdapter must already be set by populateList, or the lookup
	 * below fails.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.saveState();
			// Autoplay is switched off so that a later populateList does not restart from track 0
			// over this choice.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes refreshPlayerControls fetch it again and set the new
			// now-playing title.
			trackTitleView = null;
			// An unbound screen binds with the same intent; a bound one refreshes its controls
			// straight away.
			if (bound == false) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerControls();
		}
	}

	// Hands a reloaded playlist to the service, keeping the track it is currently on.
	static void syncServicePlaylist(Audio82795 audio, Playlist newPlaylist) {
		if (audio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service on some other playlist is left alone unless that playlist is the same
				// one as the new list. When the service already holds this screen's playlist, only
				// the player state is copied.
				if (!servicePlaylist.isIdenticalTo(audio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the item being played.
					// Otherwise the item is looked up in the new list, first as an item and then
					// by URI, and -1 means not found.
					if (currentTrack == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack),
									audio.audioService.getCurrentItem())) {
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							currentTrack = -1;
					}
					// Only an index the new list accepts moves its cursor; -1 leaves the cursor
					// where it was.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The new list takes the service's player state, so row states still match the
				// player after the swap.
				newPlaylist.setPlayerState(audio.audioService.getState());
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.saveState();
		}
	}

	static void showPlayingState(Audio82795 audio, boolean playing) {
		audio.updatePlayPauseButtons(playing);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	static boolean isSeekLoggingEnabled() {
		return false;
	}

	/**
	 * Maps the RingtoneManager constants used by setAsSound to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String alertType = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			alertType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			alertType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			alertType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return alertType;
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	static boolean isNowPlayingLoggingEnabled() {
		return true;
	}

	/**
	 * Clears the pending item and returns the cleared value, null.
	 */
	static AudioItem clearPendingItem(Audio82795 audio) {
		audio.pendingItem = null;
		return null;
	}

	/**
	 * Stores the text as statusText, which goes into the saved bundle, and shows it in the cached
	 * title view if that view exists.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	static boolean isCacheLoggingEnabled() {
		return false;
	}

	static int resetTrackInfoScroll(Audio82795 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82795.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio82795_PlaylistManager.class);
		// The seed playlist carries the same id as the one built in onCreate, plus the stored
		// modes and this class's name as owner.
		Playlist newPlaylist = new PlaylistExpander(this).setId("Audio82795/playlist_513425_499528_82795")
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			// The manager receives the seed through its static field before its intent is sent.
			Audio82795_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio82795_track_files);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio82795_track_titles);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio82795_track_descriptions);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio82795_track_types);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82795_playlist.json");
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status, or until onStop.
			showRefreshProgress();
		} else {
			// When no seed could be built, the list is filled from whatever playlist the screen
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	static TrackInfoLoader clearInfoTask(Audio82795 audio) {
		audio.infoTask = null;
		return null;
	}

	/**
	 * Reads REPEAT_MODE from preferences, defaulting to OFF when the key is absent. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null)
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its top offset for populateList. Example: row 5 first, with
	 * 12 pixels scrolled off the top, stores listIndex 5 and listTop -12.
	 */
	private void saveListState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and cursor are stored beside the scroll position in the
					// screen's private preferences.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void showCurrentTime(Audio82795 audio, String time) {
		audio.setCurrentTimeText(time);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; controls and
	 * receivers use it to ignore playback of other lists.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Makes the time visible again, in case blinking stopped while the time was hidden.
	 */
	static void stopProgressBlink(Audio82795 audio) {
		if (audio.progressTimer != null && audio.currentTimeView != null) {
			audio.progressTimer.stopBlinking();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts as a phone when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		boolean devicePhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
			devicePhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return devicePhone;
	}

	/**
	 * Text priority: the service's now-playing text while a track is loaded, unless it is the
	 * no_track placeholder, plus the URI when the item allows it. Otherwise the screen's current
	 * row is described. When neither yields text, the app title is used.
	 */
	private Intent createShareIntent() {
		String itemText = "";
		if (audioService != null && audioService.isTrackLoaded()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				itemText = getString(R.string.listening_to, trackTitle);
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.includesUriInShare()) {
				if (itemText.length() > 0)
					itemText += " ";
				itemText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			itemText = describeItem(playlist.getCurrentItem());
		if (itemText.length() == 0) {
			String text = ActionBarHelper.getAppTitle(this, themeId);
			itemText = getString(R.string.listening_to, text);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, itemText);
		return intent;
	}

	/**
	 * With no menu yet, the request is remembered in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}

	/**
	 * Looks the seek bar up if onStop cleared it, then zeroes both the bar and the shown time.
	 */
	static void resetSeekBar(Audio82795 audio) {
		if (audio.seekBar == null)
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		if (audio.seekBar != null)
			audio.seekBar.setProgress(0);
		audio.setCurrentTimeText("0:00");
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop drops it. The bar is enabled only while
	 * the service holds this playlist, and a position or duration of -1 shows as 0:00.
	 */
	final void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The maximum is the duration, so that bar progress and seek positions share
					// one unit.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// seekUpdater is posted only while playing, one second later.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				} else
					seekBar.setProgress(0);
				// The listener is attached again on each refresh, using the current screen.
				seekBar.setOnSeekBarChangeListener(new Audio82795_SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The playlist goes to the manager by the static field, and then the service writes it to the
	 * shared file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82795.PlaylistManager.action.SAVE", null, this,
				Audio82795_PlaylistManager.class);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82795_playlist.json");
		Audio82795_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	static void startProgressBlink(Audio82795 audio) {
		if (audio.progressTimer != null)
			audio.progressTimer.startBlinking();
	}

	/**
	 * Sets both icons from the stored modes, for callers that replace the playlist.
	 */
	static void updateModeIcons(Audio82795 audio) {
		audio.updateShuffleIcon(audio.getPlaylistMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio82795 audio) {
		audio.playTrackAt(0);
	}

	static boolean clearPendingPlaylistSync(Audio82795 audio) {
		audio.pendingPlaylistSync = false;
		return false;
	}

	static CacheManager clearCacheManager(Audio82795 audio) {
		audio.cacheManager = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int vid = view.getId();
			// Play sends the cursor index, or 0 with no playlist. The service gets this screen's
			// playlist first.
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.prev)
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else if (vid == R.id.next)
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(TrackChangeReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else if (vid == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				final PlaylistMode m = getPlaylistMode();
				if (m == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (vid == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				final RepeatMode rm = getRepeatMode();
				switch (rm) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id != -1) {
			AudioItem entry;
			// Menu item ids carry the list row set in onCreateContextMenu, and indexOffset turns
			// that row back into a playlist index.
			id += indexOffset;
			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 playback and cache
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Group 3 maps to RingtoneManager.TYPE_ALARM, the alarm code used by setAsSound.
				if (alarmEnabled)
					setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Shares the row's description as plain text; an empty description falls back to
				// the app title.
				if (shareEnabled) {
					String itemText;
					Intent intent = null;
					if (playlist != null) {
						entry = playlist.getItem(id);
						if (entry != null) {
							itemText = describeItem(entry);
							if (itemText.length() == 0)
								itemText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				// Remembers the row and opens the progress dialog; onPrepareDialog starts the
				// lookup that fills the info dialog.
				if (playlist != null) {
					entry = playlist.getItem(id);
					if (entry != null) {
						entry.getTrackType().isLiveStream();
						pendingItem = entry;
						showDialog(DIALOG_GETTING_ITEM_INFO);
					}
				}
				break;
			// Downloads the row into the cache and then plays it. The bound cache service is asked
			// directly; without it, the intent carries AUTOPLAY true. Live streams and rows that
			// cannot be cached are skipped.
			case 11:
				if (playlist != null) {
					entry = playlist.getItem(id);
					if (entry != null) {
						if (entry.isCacheable() && !entry.getTrackType().isLiveStream())
							if (cacheService != null) {
								cacheService.requestDownload(entry.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", entry.getUri());
								intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
								startService(intent);
							}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					entry = playlist.getItem(id);
					// Same as group 11, but without playing after the download.
					if (entry != null && entry.isCacheable() && !entry.getTrackType().isLiveStream())
						if (cacheService != null) {
							cacheService.requestDownload(entry.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", entry.getUri());
							intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
							startService(intent);
						}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					entry = playlist.getItem(id);
					if (entry != null)
						cacheService.cancelDownload(entry.getUri());
				}
				break;
			// Groups 14 and 15 both start the row.
			case 14:
				playTrackAt(id);
				break;
			case 15:
				playTrackAt(id);
				break;
			// Pausing, and stopping in group 17, only act on the service's current track of this
			// playlist; any other row is ignored.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.saveState();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.saveState();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinds to 0 when the row is the track being played, and resets the stored progress
			// for the track id in the cache service. The rows are redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackId(id), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackId(id), 0);
						changed = true;
					} else
						changed = false;
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the row's cached file, directly or through a DELETE intent to the cache
			// service.
			case 19:
				if (playlist != null) {
					entry = playlist.getItem(id);
					if (entry != null) {
						if (cacheService != null) {
							cacheService.deleteItem(entry.getUri());
						} else {
							Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", entry.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean bundleState = false;
		setContentView(R.layout.audio_list);
		// The transport controls are inflated into the stub. A null view hides the stub, and the
		// wiring below then finds no buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
			else {
				TextView textView = (TextView) stubView.findViewById(R.id.track_title);
				if (textView != null)
					try {
						// A color that fails to parse leaves the title's default color.
						int color = ColorParser.parseColor("#bebebe");
						textView.setTextColor(color);
					} catch (IllegalArgumentException e) {
					}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null)
			box.setOnClickListener(this);
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null)
			box.setOnClickListener(this);
		// Buttons and boxes wired here all land in onClick.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio82795_background_image);
		}
		View view = (View) findViewById(R.id.background_frosting);
		if (view != null)
			view.setBackgroundColor(0x7f333333);
		// A recreated screen gets its dialog contents, title, spinner flags and expandability back
		// from the bundle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				bundleState = true;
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
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			canExpand = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// onCreate resets the sync flag so that a restored screen never starts autoplay on its
		// own.
		pendingPlaylistSync = false;
		// When the manager is idle, the playlist is loaded from the saved file if it is
		// expandable, and built from the resource arrays otherwise.
		if (!Audio82795_PlaylistManager.isLoadingOrExpanding(this)) {
			canExpand = Playlist.isExpandable(this, R.array.Audio82795_track_types, R.array.Audio82795_track_files);
			if (canExpand) {
				refreshPending = true;
				// A saved playlist up to a day old is reused unless a track info dialog is being restored.
				long maxAge = 0L;
				if (showingTrackInfo || bundleState == true)
					maxAge = 0L;
				else
					maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot expand is built directly from the four resource arrays
				// and shown at once, so no broadcast is needed.
				playlist = new PlaylistExpander(this).setId("Audio82795/playlist_513425_499528_82795")
						.setTracks(this, R.array.Audio82795_track_files, R.array.Audio82795_track_titles,
								R.array.Audio82795_track_descriptions, R.array.Audio82795_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				populateList(listView);
			}
		} else {
			// While the manager is busy, no new request is sent. Its broadcast reaches the
			// receiver registered in onStart, and the refresh flag is computed here only for a
			// fresh start.
			if (savedInstanceState == null) {
				canExpand = Playlist.isExpandable(this, R.array.Audio82795_track_types,
						R.array.Audio82795_track_files);
				refreshPending = canExpand;
			}
			if (Audio82795_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityTheme.apply(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the list row; the playlist index adds indexOffset. Menu items store the
		// row, and onContextItemSelected adds the offset again.
		int position = info.position + indexOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getDisplayName());
				// Only a row with an item gets its name as title and the track info entry.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with phone service, which setAsSound also
			// checks.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

			// The playback and cache entries, groups 11 to 19, depend on the playlist, the player
			// and the cache.
			TrackContextMenu.addPlaybackAndCacheEntries(menu, info.position, playlist, position,
					audioService, cacheService);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio82795_TrackInfoOkListener(this))
					.setOnCancelListener(new Audio82795_TrackInfoCancelListener(this)).create();
			break;
		case DIALOG_GETTING_ITEM_INFO:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new ItemInfoCancelListener(this));
			dialog = progDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		ShareActionProvider shareProvider;
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent when the menu is created, from the track shown at
		// that moment.
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareProvider.setShareIntent(intent);
				}
			}
		} else
			menu.removeItem(R.id.share);
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The running info task is cancelled and the background image released, dropping
		// references the finished screen no longer needs.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// A negative index, possible only with a nonzero offset, starts nothing.
		final int index = position + indexOffset;
		if (index >= 0)
			playTrackAt(index);
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Intent intent;
		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so that populateList can return to it
			// when the new list arrives.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			intent = createShareIntent();
			startActivity(intent);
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
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;

				// The current track is selected when this list is playing.
				if (audioService != null && isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - indexOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled)
			handled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause, and populateList reads it back.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		ScrollView scrollview;
		super.onPrepareDialog(id, dialog);
		// The info dialog is filled only while showingTrackInfo is set and its view exists. Each
		// optional field shows its heading, rule and text together, or hides all three.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so that it runs after the dialog has laid out its
						// text.
						if (scrollview != null)
							scrollview.post(new DescriptionScroller(this, scrollview));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_ITEM_INFO) {
			// With no pending item, an ItemMissingNotifier is posted instead of starting a loader.
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams go to ItemInfoTask, bundled assets to MetadataLoader, and other
				// URIs to UrlInfoTask; each reports to a listener bound to this item.
				if (item.getTrackType().isLiveStream()) {
					pendingItem = item;
					StreamInfoListener listener = new Audio82795_StreamInfoListener(this, item);
					ItemInfoTask streamTask = new ItemInfoTask(listener);
					infoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				} else {
					pendingItem = item;
					MetadataListener listener = new Audio82795_MetadataListener(this, item);
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						infoTask = metadataLoader;
						try {
							String fileName = item.getUri();
							String folderName = playlist != null ? playlist.getId()
									: "Audio82795/playlist_513425_499528_82795";
							// Example: folder "tracks" and path "a.mp3" open "tracks/a.mp3"; a
							// null or empty folder opens the path alone. A dialog restored before
							// the playlist has loaded uses the screen's folder.
							if (folderName != null && !"".equals(folderName))
								fileName = folderName + "/" + fileName;
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							// On a failed open, the task and pending item are cleared before the
							// ErrorNotifier is posted, so no stale lookup survives.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(new ErrorNotifier(this, item));
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						infoTask = urlTask;
						urlTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (uiHandler != null)
				uiHandler.post(new ItemMissingNotifier(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// The checked items come from the stored modes, so the submenus match the icons.
				PlaylistMode mode = getPlaylistMode();
				int id = mode != PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			int id;
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return, following the manager's stored
		// status: EXPANDED expands again and SAVED reloads a file up to a day old.
		if (canExpand) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio82795_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume, which runs after the list exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list scroll state goes into the bundle and is also kept in listState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is read only while the dialog is shown; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = (View) trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", canExpand);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Brings the rows' cache states in line with the offline cache and the player, in the
	 * background.
	 */
	void startCacheSync() {
		// Only one sync runs at a time, since the previous one is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PendingTask(this, playlist, audioService, cacheService);
		cacheSyncTask.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		// A bind already requested, for example by playTrackAt, is not repeated. The START action
		// with player type 0 only binds, so nothing plays.
		if (bound == false && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.garvario.hakim2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The offline cache is bound beside the player, for the rows and the cache entries. The
		// flag is set with the bind, so onStop also unbinds one still waiting for its connection.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}
		IntentFilter filter;
		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// the next onStart registers it again.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio82795_AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio82795_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.hakim2016.Audio82795.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio82795_PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the controls with whatever service state exists; a bind still connecting
		// leaves the seek bar disabled.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is written back only when it goes through the manager and the manager is
		// not already saving or expanding.
		if (canExpand && !Audio82795_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again. A bind still waiting for its
		// connection is unbound too.
		if (bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
