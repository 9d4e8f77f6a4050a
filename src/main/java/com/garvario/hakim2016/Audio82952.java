/*
 * Shows one fixed audio playlist as a list screen, drives a bound playback service from it, and
 * offers per-track ringtone, share, info and offline-cache actions. The playlist either comes
 * straight from resource arrays in onCreate or, when it can be expanded, from
 * Audio82952_PlaylistManager: load, expand and save requests go out as service intents and come
 * back as broadcasts to PlaylistManagerReceiver, which installs the playlist, hands it to
 * AudioService and refreshes the rows. onStart binds the player and cache services and registers
 * three receivers, and onStop undoes each of these, so the two calls must stay paired. Shuffle and
 * repeat modes live in the shared preferences file com.garvario.hakim2016.AudioActivity and are
 * read back on demand, while AudioServiceReceiver updates the seek bar, times, title and buttons
 * only when the service holds this screen's playlist.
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

/**
 * The activity is itself the click listener for the play, pause, previous, next, shuffle-box and
 * repeat-box views wired up in onCreate, and onClick tells them apart by view id.
 */
public class Audio82952 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance in the process; the static block sets it to true.
	 */
	static boolean firstLaunch;
	/**
	 * Static helper consulted once per onCreate to decide whether the action bar shows the
	 * home-as-up affordance.
	 */
	private static HomeAsUpHelper homeAsUpHelper;
	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop; null
	 * therefore also means "not registered".
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one, and onStop cancels
	 * and drops it.
	 */
	private Audio82952_CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, captured on save and restored after rotation
	 * through ScrollRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the track-info dialog's contents; each is written to the saved-state
	 * bundle, and a null or empty one hides its row in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; it is saved in the bundle so a recreated
	 * screen can resume the fetch, and a non-null value makes onCreate pass a maximum age of 0 to
	 * loadPlaylist.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running fetch for the track-info dialog; onDestroy cancels it, and a failed asset open
	 * resets it to null.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * True when the playlist is built by the playlist manager rather than from the resource arrays
	 * directly; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshListView may start playback at track 0 and then clears the flag;
	 * onCreate resets it to false.
	 */
	boolean pendingPlaylistSync;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in the following onPause.
	 */
	private boolean retainingInstance;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * The refresh item of the options menu, or null before the menu exists or when the refresh
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made while no menu item existed; onCreateOptionsMenu replays it, and it is
	 * saved across rotation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; with gettingTrackInfoItem it decides the maximum age
	 * used when reloading.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to a list position to get a playlist index, and subtracted again when scrolling to the
	 * current track.
	 */
	private int playlistOffset;
	Playlist playlist;
	CacheManager cacheManager;
	/**
	 * Looked up lazily or in refreshPlaybackUi, and set back to null in onStop so the next start
	 * finds the view again.
	 */
	SeekBar playbackSeekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so it survives in the
	 * saved-state bundle.
	 */
	String statusText;
	/**
	 * Player service reference; it stays null until the connection delivers it and is dropped in
	 * onDestroy, so every use checks for null.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set together with the bind call in onStart and cleared by the unbind in onStop.
	 */
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only in that case.
	 */
	int themeId;
	private PlayerType sourceType;
	private Toast toast;
	/**
	 * serviceBound and serviceStartRequested together tell onStart whether a bind is already under
	 * way and tell onStop whether an unbind is owed.
	 */
	boolean serviceBound;
	private boolean serviceStartRequested;
	/**
	 * These feature switches all start true in the constructor; the first four gate context-menu
	 * entries and their handlers, shareInMenu gates the share action in the options menu.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareInMenu;
	boolean blinkVisible;
	/**
	 * Used to post track-info runnables, so they run after the current onPrepareDialog call has
	 * returned.
	 */
	private final Handler mainHandler;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int lastRotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Toggles the current-time view through ToggleVisibilityRunnable; startTimeBlink and
	 * stopTimeBlink drive it while paused and playing.
	 */
	ProgressIndicator progressTicker;
	/**
	 * Posted on the seek bar one second after refreshPlaybackUi finds the player playing.
	 */
	Runnable seekUpdater;

	/**
	 * Objects that need a reference to this activity, such as the two service connections and the
	 * progress runnables, are built here, before onCreate runs.
	 */
	public Audio82952() {
		this.themeId = -1;
		this.sourceType = PlayerType.STREAM;
		this.toast = null;
		this.serviceBound = false;
		this.serviceStartRequested = false;
		this.ringtoneEnabled = true;
		this.notificationSoundEnabled = true;
		this.alarmSoundEnabled = true;
		this.shareEnabled = true;
		this.shareInMenu = true;
		this.blinkVisible = false;
		this.mainHandler = new Handler();
		this.lastRotation = -1;
		this.audioConnection = new PlaybackServiceConnection(this);
		this.cacheConnection = new Audio82952_CacheServiceConnection(this);
		this.progressTicker = new ProgressIndicator(new ToggleVisibilityRunnable(this));
		this.seekUpdater = new ProgressUpdateRunnable(this);
	}

	static {
		firstLaunch = true;
		homeAsUpHelper = new HomeAsUpHelper();
	}

	/**
	 * Builds the share text for one playlist item. A titled item becomes "title (artist, album,
	 * year)" with only the non-empty parts; an untitled item falls back to its URI alone, and a
	 * null item to an empty string. The result is always wrapped in the listening_to string
	 * resource.
	 */
	private String describeTrack(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only an album "B" it gives "Song (B)"; with none of the three the
				// parentheses are left out and the text is just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// The URI is appended after a space only in the titled branch; the untitled branch
				// already uses the URI as the whole text.
				if (item.includesUriInShare()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Makes the track at index a ringtone, notification or alarm sound by sending the item, the
	 * playlist id and the type to SetRingtoneService. The checks run in order, each ending in its
	 * own toast: external storage mounted, a playlist present, a valid index, a non-live item, and
	 * for ringtones a telephony-capable device. The outcome comes back as a RINGTONE_SET or ERROR
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAs(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				// An out-of-range index becomes a null item, which leads to the "could not get
				// selected item" toast rather than an exception.
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused for every type, since there is no finished file to
					// hand to the ringtone service.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!isTelephonyActive() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", this.playlist.getId());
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist. Callers pass DateUtils.DAY_IN_MILLIS (86,400,000) or
	 * 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82952.PlaylistManager.action.LOAD", null, this,
				Audio82952_PlaylistManager.class);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82952_playlist.json");
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter on first use, then scrolls
	 * to the position savePlaybackPosition stored. A null list view skips everything, including
	 * the pending start of playback.
	 */
	private void refreshListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio82952));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(this.playlist);
				}
			}
			// listIndex and listTop are written by savePlaybackPosition into the same per-activity
			// preferences; both default to 0, the top of the list.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Start playing from the top once the playlist has been (re)loaded
			if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// The check reads as autoplay OR (active AND different playlist). Example:
				// autoplay off, service playing another playlist, so track 0 of this one starts;
				// autoplay off and service playing this same playlist, so nothing restarts.
				if (this.audioService.shouldAutoPlay() || this.audioService.isPlaybackActive() && !samePlaylist) {
					playTrack(0);
				}
				this.pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE, including future values, shows the shuffle-off icon.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the screen's playlist and the service's playlist, which can
	 * be different objects, then updates the icon, stores the mode name and shows the optional
	 * message.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			// Don't shuffle the same playlist twice
			if (mode == PlaylistMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The same preferences file is read by getPlaylistMode and getRepeatMode; commit writes
		// synchronously, so a read straight after this sees the new mode.
		SharedPreferences sharedPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so only the on-screen toggle boxes produce a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the screen playlist, each only if present, then
	 * updates the icon, stores the mode name and shows the optional message.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast instance is created on first use and reused with new text, so repeated taps change
	 * the toast that is already showing rather than building a new one each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this screen's playlist, so a service busy with another playlist leaves the play button
	 * showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the cache service maps that URI to.
	 */
	boolean isTrackCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playback at index: the screen playlist records the index, the service receives and
	 * saves the playlist, autoplay is switched off, and a play intent carrying the index is sent.
	 * Sending it with startService keeps the player running beyond this screen's binding.
	 */
	void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		if ((AudioItem) getListAdapter().getItem(index) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.saveState();
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi look it up again and write
			// the service's now-playing text into it.
			this.trackTitleView = null;
			// When no connection exists yet, a bind is requested and the flag stops onStart from
			// binding a second time; otherwise the UI is refreshed at once.
			if (!this.serviceBound) {
				this.serviceStartRequested = true;
				bindService(intent, this.audioConnection, 1);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds another playlist, it is left untouched. If it holds a different
		// instance of the same playlist, its current track is carried over: its own index when
		// that still points at the playing item, otherwise the playing item found by equality and
		// then by URI. Example: service index -1, playing "b.mp3", which sits at 5 in newPlaylist,
		// so newPlaylist's current index becomes 5. A service with no playlist gets newPlaylist
		// directly.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 (item not found) leaves newPlaylist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied in every branch that reaches here so the rows show
				// the right play or pause state for the current track.
				newPlaylist.setPlayerState(this.audioService.getState());
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.saveState();
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Package-private so the receivers and the seek updater can write the elapsed time; the view
	 * is looked up lazily.
	 */
	void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for the saved-state
	 * bundle even while the controls are not inflated.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Requests a fresh build of the playlist from the resource arrays. An empty shell with this
	 * screen's id, persisted modes and owner is placed in the manager's static slot before the
	 * intent is sent, and the manager is asked to save the result to the JSON file. The spinner
	 * stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82952.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio82952_PlaylistManager.class);
		Playlist expanded = new PlaylistExpander(this).setId("Audio82952/playlist_513425_499528_82952")
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (expanded != null) {
			Audio82952_PlaylistManager.setPlaylist(expanded);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio82952_track_files);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio82952_track_titles);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio82952_track_descriptions);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio82952_track_types);
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82952_playlist.json");
			intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * Returns the persisted repeat mode, defaulting to OFF when nothing is stored. The playlist,
	 * then the service, then OFF are consulted only if no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			playlistMode = PlaylistMode.valueOf(
					sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the list's scroll position, as the first visible row and that row's pixel offset from
	 * the top, together with the playlist's player state and current track. Example: row 7
	 * scrolled 12 px above the top saves listIndex 7 and listTop -12, which refreshListView feeds
	 * back to setSelectionFromTop.
	 */
	private void savePlaybackPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether or not it is
	 * playing; it gates receiver updates, previous and next routing, and the seek bar.
	 */
	final boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Blinking toggles the time view's visibility, so after stopping it the view is forced visible
	 * in case it stopped in its hidden phase.
	 */
	private void stopTimeBlink() {
		if (this.progressTicker != null && this.currentTimeView != null) {
			this.progressTicker.stopBlinking();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when no TelephonyManager is returned or the phone type is anything other than
	 * PHONE_TYPE_NONE; only a device reporting PHONE_TYPE_NONE counts as having no telephony.
	 */
	private boolean isTelephonyActive() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share intent text with this priority: the service's loaded track (its now-playing
	 * text, unless it is the no_track placeholder, plus the URI when the item allows it), then the
	 * screen playlist's current item through describeTrack, then a "listening to" line with the
	 * app title. The service branch is used whenever a track is loaded, whichever playlist it came
	 * from.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (this.audioService != null && this.audioService.isTrackLoaded()) {
			String nowPlaying = this.audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null && item.includesUriInShare()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			text = describeTrack(this.playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Once the spinner is applied the deferred flag is cleared, so a later menu rebuild does not
	 * apply it again.
	 */
	private void showRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshSpinning = false;
		} else {
			// The menu isn't ready yet; start the spinner once it is
			this.refreshSpinning = true;
		}
	}

	/**
	 * Also used when the player stops: the bar goes back to 0 and the elapsed time to "0:00".
	 */
	private void resetSeekBar() {
		if (this.playbackSeekBar == null) {
			this.playbackSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.playbackSeekBar != null) {
			this.playbackSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clearing the flag also cancels a request made while the menu did not exist yet.
	 */
	final void hideRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Syncs the seek bar, both times, title and buttons with the service. The bar is looked up
	 * again on each call and enabled only while the service holds this screen's playlist. A
	 * position or duration of -1 is shown as "0:00", and the change listener is attached again on
	 * every call.
	 */
	final void refreshPlaybackUi() {
		this.playbackSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.playbackSeekBar != null) {
			if (this.audioService != null && isServicePlayingPlaylist()) {
				this.playbackSeekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					this.playbackSeekBar.setMax(this.audioService.getDuration());
					// The title is written only when the cached view was cleared, as playTrack and
					// onStop do; otherwise the receiver keeps it current.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.playbackSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.playbackSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						// The first progress update is scheduled one second later, and only while
						// playing, so a paused track keeps a still bar.
						this.playbackSeekBar.postDelayed(this.seekUpdater, 1000L);
					}
				} else {
					this.playbackSeekBar.setProgress(0);
				}
				this.playbackSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.playbackSeekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE request is sent; the JSON
	 * file name matches the one used for loading and expanding.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.hakim2016.Audio82952.PlaylistManager.action.SAVE", null, this,
				Audio82952_PlaylistManager.class);
		intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82952_playlist.json");
		Audio82952_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	void startTimeBlink() {
		if (this.progressTicker != null) {
			this.progressTicker.startBlinking();
		}
	}

	/**
	 * Icons follow the persisted modes, not the playlist object's own modes.
	 */
	void updateModeIndicators() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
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

	/**
	 * Play hands the screen's playlist to the service and starts its current index (0 with no
	 * playlist); pause and stop send the service's actions. Previous and next go to the service
	 * only when it holds this playlist; otherwise just the screen playlist's current index moves
	 * and the rows redraw, with no playback started. The shuffle box toggles between two modes and
	 * the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// With no service connection yet, play, pause and stop do nothing.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.saveState();
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToNext(TrackChangeReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles the track context menu. The item id is the list position, so index adds
	 * playlistOffset; for example offset 0 and position 4 give index 4. The group id selects the
	 * action, an unknown group goes to the superclass, and an item id of -1 is passed straight on.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = this.playlistOffset + itemId;
			switch (menuItem.getGroupId()) {
			// Groups 1 to 3 are rechecked against their switches, because the switches gate the
			// handler as well as the menu entry.
			case 1:
				if (this.ringtoneEnabled) {
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (this.notificationSoundEnabled) {
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			// Group 3 is the alarm entry, and it maps to RingtoneManager.TYPE_ALARM, not 3.
			case 3:
				if (this.alarmSoundEnabled) {
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Sharing a single row uses describeTrack on that item, with the app-title line as the
			// fallback for an empty description.
			case 4:
				if (this.shareEnabled) {
					Intent intent;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							String shareText = description.length() == 0
									? getString(R.string.listening_to,
											ActionBarHelper.getAppTitle(this, this.themeId))
									: description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and opens the progress dialog 3; onPrepareDialog then starts the
			// info fetch for the stored item.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						this.gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 differ only in the last requestDownload argument and in the
			// AUTOPLAY extra: true here, false in 12. A bound cache service is called directly and
			// the break skips the intent; otherwise a DOWNLOAD intent starts the cache service.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Items that are not cacheable and live streams are ignored without any
					// message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.requestDownload(audioItem.getUri(), false, true);
							break;
						}
						Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.requestDownload(audioItem.getUri(), false, false);
							break;
						}
						Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback for this
			// group.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both start playback at the chosen row.
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track, so the entry has no effect on other rows.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.saveState();
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.saveState();
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			// Restart: the current track of this playlist is sought to 0 in the player; any other
			// row only has its stored progress reset through the cache service, keyed by track id.
			// The rows redraw only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.saveState();
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getTrackId(index), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getTrackId(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.getUri());
							break;
						}
						Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Builds the screen: inflates the playback controls into the stub, wires the click targets,
	 * applies the action-bar theme, loads the background image and restores state saved across
	 * recreation. It then obtains the playlist either directly from the resource arrays or through
	 * the playlist manager, and records the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					// An unparseable colour is ignored and the title keeps its layout colour.
					try {
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ActionBarHelper.setupActionBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, supportActionBar, this.themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		this.backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImageView != null) {
			ImageLoader.loadImage(this.backgroundImageView, getResources(), R.drawable.audio82952_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending;
		// The bundle keys read here match those written in onSaveInstanceState; on a fresh start
		// only trackInfoPending needs a value.
		if (savedInstanceState != null) {
			boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Example: a fetch that was running at rotation (item saved) or an open info dialog
			// both make trackInfoPending true, which selects the 0 maximum age below.
			trackInfoPending = this.gettingTrackInfoItem != null ? true : showing;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		this.pendingPlaylistSync = false;
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio82952_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio82952_track_types,
					R.array.Audio82952_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// While track info is showing or being fetched, a maximum age of 0 is passed.
				// Otherwise it is one day.
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays, with the persisted modes, and shown at once.
				this.playlist = new PlaylistExpander(this).setId("Audio82952/playlist_513425_499528_82952")
						.setTracks(this, R.array.Audio82952_track_files, R.array.Audio82952_track_titles,
								R.array.Audio82952_track_descriptions, R.array.Audio82952_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshListView(listView);
			}
		} else {
			// After recreation the expandable flag came from the bundle, so it is recomputed only
			// on a fresh start; the chained assignment also keeps the refresh action whenever the
			// playlist is expandable.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio82952_track_types, R.array.Audio82952_track_files);
			}
			// If the manager is expanding, the spinner is requested now; it becomes visible once
			// the options menu exists.
			if (Audio82952_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(3);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityTheme.apply(this);
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row's list position,
	 * which onContextItemSelected turns back into an index, and the group id names the action. No
	 * entries are added for an index outside the playlist; the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = adapterMenuInfo.position + this.playlistOffset;
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.getTitle());
				contextMenu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && isTelephonyActive()) {
				contextMenu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				contextMenu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				contextMenu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}

			TrackContextMenu.addPlaybackAndCacheEntries(contextMenu, adapterMenuInfo.position, this.playlist,
					index, this.audioService, this.audioCacheService);
		}
	}

	/**
	 * Builds the managed dialogs: 0 is the about dialog, 2 the track-info view with an OK button
	 * and a cancel listener, 3 an indeterminate "getting track info" progress dialog. Managed
	 * dialogs are built once and prepared again in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissFlagClickListener(this))
					.setOnCancelListener(new DismissFlagCancelListener(this)).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is computed when the menu is built, so it reflects the playback state at
	 * that moment. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is applied as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		supportMenuInflater.inflate(R.menu.default_options_menu, menu);
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info fetch and releases the background image's drawables; the service
	 * reference is dropped here while onStop handles the unbinding.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
		if (this.backgroundImageView != null) {
			this.backgroundImageView.setImageDrawable(null);
			this.backgroundImageView.setBackgroundDrawable(null);
			this.backgroundImageView = null;
		}
	}

	/**
	 * A negative index from a non-zero offset is ignored, so only real playlist rows start
	 * playback.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = this.playlistOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Menu actions that return false here still reach ActionBarHelper and the superclass, in that
	 * order. The shuffle items apply their mode but return false; the repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService audioService = this.audioService;

				// The current track is selected when this list is playing.
				if (audioService != null && isServicePlayingPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
					// The list position is the playlist index minus playlistOffset, the reverse of
					// the mapping used for clicks.
					getListView().setSelection(this.playlist.getCurrentIndex() - this.playlistOffset);
					handled = true;
					break;
				}
			}
			// Reached when there is no playlist, the service holds another playlist, or the
			// current index is invalid.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The list position is saved on every pause, so refreshListView can restore it after the
	 * playlist is reloaded.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For dialog 2 each of the five fields is
	 * shown with its heading and divider when non-empty, or all three are hidden; the title row is
	 * kept and shows a placeholder. For dialog 3 the fetch for gettingTrackInfoItem is started
	 * here, so a dialog restored after rotation starts it again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted rather than applied now, so the description has
						// been laid out before trackInfoScrollY is restored.
						ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams are queried by URI, packaged assets through an asset file descriptor,
			// and other items by URI through UrlInfoTask; each task reports back to a listener
			// built for this activity and item.
			AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					this.gettingTrackInfoItem = item;
					Audio82952_StreamInfoDialogListener streamListener = new Audio82952_StreamInfoDialogListener(this, item);
					ItemInfoTask streamTask = new ItemInfoTask(streamListener);
					this.trackInfoTask = streamTask;
					streamTask.execute(new String[]{item.getUri()});
				} else {
					this.gettingTrackInfoItem = item;
					TrackMetadataDialogListener metadataListener = new TrackMetadataDialogListener(this, item);
					if (item.isAsset()) {
						MetadataLoader assetTask = new MetadataLoader(metadataListener);
						this.trackInfoTask = assetTask;
						try {
							String uri = item.getUri();
							String folder = this.playlist != null ? this.playlist.getId()
									: "Audio82952/playlist_513425_499528_82952";
							// With folder "f" and uri "a.mp3" the path is "f/a.mp3". A null or
							// empty folder uses the URI unchanged. A dialog restored before the
							// playlist has loaded uses the screen's folder.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask fileTask = new UrlInfoTask(metadataListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.getUri()});
					}
				}
			} else if (this.mainHandler != null) {
				this.mainHandler.post(new Audio82952_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries from the persisted modes each time the menu is
	 * about to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist the manager's stored status decides the refresh: EXPANDED
	 * rebuilds from the resource arrays, SAVED reloads the JSON with a one-day maximum age, and
	 * any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio82952_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The list state is only held here and applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		this.listState = bundle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Only marks that a configuration-change restart is under way; the returned object comes from
	 * the superclass.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back. The dialog's scroll offset is captured only while the
	 * track-info dialog is showing, and the fetch item only while one is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		this.listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", this.listState);
		if (this.gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Brings the rows' cache states in line with the offline cache and the player, in the
	 * background.
	 */
	void startCacheSync() {
		// A running sync is cancelled before the new one starts. The activity is set on the task
		// before execute so the background work can reach it.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new Audio82952_CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Binds the player and cache services and registers receivers for player, ringtone and
	 * playlist-manager broadcasts, each only if not already done; onStop undoes each step. The
	 * player type preference is read on every start, and the closing refreshPlaybackUi disables
	 * the seek bar until the service connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), this.themeId);
		this.sourceType = PodcastPreferences.getPlayerType(this);
		// The request flag is set before binding so a second onStart before the connection arrives
		// does not bind twice.
		if (!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			Intent intent = new Intent("com.garvario.hakim2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, 1);
		}

		// The offline cache is bound beside the player, for the rows and the cache entries. The
		// flag is set with the bind, so onStop also unbinds one still waiting for its connection.
		if (!this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
			this.cacheServiceBound = true;
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvario.hakim2016.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds both services, unregisters all three receivers and drops cached
	 * views. Work done here mirrors onStart, so each start is matched by one stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio82952_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind still waiting for its connection is unbound too.
		if (this.serviceBound || this.serviceStartRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}

		if (this.cacheServiceBound) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping these views makes refreshPlaybackUi and setTrackTitle look them up again, and
		// rewrite the title, on the next start.
		this.trackTitleView = null;
		this.playbackSeekBar = null;
		hideRefreshSpinner();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio82952 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache service broadcasts need no handling here
		}
	}

	/**
	 * Handles player broadcasts, but only while the service holds this screen's playlist;
	 * broadcasts about another playlist are ignored. State changes set the buttons, blinking and
	 * title, then redraw the rows so the current row shows the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio82952 activity;

		public AudioServiceReceiver(Audio82952 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (this.activity.isServicePlayingPlaylist()) {
				if ("com.garvario.hakim2016.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garvario.hakim2016.extra.STATE");
					switch (PlayerState.valueOf(state)) {
					// Preparing shows the pause button and resets the elapsed time to "0:00"
					// before the new track starts.
					case Preparing:
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopTimeBlink();
						if (this.activity.playbackSeekBar != null) {
							this.activity.playbackSeekBar.setProgress(0);
						}
						this.activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						this.activity.resetSeekBar();
						this.activity.updatePlayPauseButtons(false);
						this.activity.stopTimeBlink();
						// Blank out error messages and track names when the player stops
						if (this.activity.statusText != null
								&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
					case Playing:
						this.activity.refreshPlaybackUi();
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopTimeBlink();
						break;
					// While paused the elapsed time blinks; Preparing, Stopped and Playing each
					// stop the blinking again.
					case Paused:
						this.activity.updatePlayPauseButtons(false);
						this.activity.startTimeBlink();
						break;
					default:
						break;
					}
					BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.hakim2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (this.activity.playbackSeekBar != null) {
						int position = intent.getIntExtra("com.garvario.hakim2016.extra.SEEK_POSITION", 0);
						this.activity.playbackSeekBar.setProgress(position);
						this.activity.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows the no_track placeholder; a real text that
					// arrives while the player is stopped and the title is not the placeholder is
					// blanked instead.
					String nowPlayingText = intent.getStringExtra("com.garvario.hakim2016.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (this.activity.audioService != null
								&& this.activity.audioService.getState() == PlayerState.Stopped
								&& this.activity.statusText != null
								&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = this.activity.getString(R.string.no_track);
					}
					this.activity.setTrackTitle(nowPlayingText);
				} else if (!"com.garvario.hakim2016.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garvario.hakim2016.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						this.activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Installs playlists the manager has loaded or expanded. The persisted shuffle and repeat
	 * modes replace those stored with the playlist, the service is synced, and the rows and
	 * indicators are refreshed. A failed load falls back to expanding, and ERROR_EXPANDING hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio82952 activity;

		public PlaylistManagerReceiver(Audio82952 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needsFeed is computed before the playlist field is replaced, because it compares
				// the service's playlist with the screen's previous one.
				boolean needsFeed = false;
				if (this.activity.audioService != null) {
					if (this.activity.audioService.getPlaylist() == null
							|| this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
						needsFeed = true;
					}
				}
				RepeatMode repeatMode = this.activity.getRepeatMode();
				PlaylistMode playlistMode = this.activity.getPlaylistMode();
				Playlist newPlaylist = Audio82952_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// A null playlist from the manager leaves the screen unchanged.
					this.activity.playlist = newPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlaylistMode(playlistMode);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshListView(this.activity.getListView());
					this.activity.updateModeIndicators();
					this.activity.savePlaylist();
					// needsFeed can only be true when the service was present. It gives the
					// service the new playlist even when syncServicePlaylist returned early, as
					// happens when the service held the previous version of this playlist and no
					// longer matches the new one.
					if (needsFeed) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.saveState();
					}
					this.activity.refreshPlaybackUi();
					// If the service was paused on this playlist, the elapsed time starts blinking
					// again after the reload.
					if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist()
							&& this.activity.audioService.getState() == PlayerState.Paused) {
						this.activity.startTimeBlink();
					}
				}
			} else if ("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				this.activity.expandPlaylist();
			} else if ("com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsFeed = false;
				if (this.activity.audioService != null) {
					if (this.activity.audioService.getPlaylist() == null
							|| this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
						needsFeed = true;
					}
				}
				RepeatMode repeatMode = this.activity.getRepeatMode();
				PlaylistMode playlistMode = this.activity.getPlaylistMode();
				Playlist newPlaylist = Audio82952_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					this.activity.playlist = newPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlaylistMode(playlistMode);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshListView(this.activity.getListView());
					this.activity.updateModeIndicators();
					if (needsFeed) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.saveState();
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expansion does not leave it running.
				this.activity.hideRefreshSpinner();
			} else if (!"com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garvario.hakim2016.Audio82952.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING changes the
				// screen.
				String statusText = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio82952 activity;

		public SetRingtoneReceiver(Audio82952 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garvario.hakim2016.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
