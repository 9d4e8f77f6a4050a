/*
 * Shows one bundled playlist as a scrolling track list and controls playback through a bound
 * AudioService, with an AudioCacheService bound beside it for offline copies. onCreate either
 * builds the playlist at once from resource arrays or, when the tracks are expandable, asks
 * Audio82775_PlaylistManager to load or expand it. The manager answers by broadcast to
 * Audio82775_PlaylistManagerReceiver, which installs the list, syncs it with the service and calls
 * refreshTrackList. Transport buttons, the row context menu and the options menu send intents to
 * the services, while Audio82775_AudioServiceReceiver updates the seek bar, title and play/pause
 * buttons from player broadcasts. Service bindings and receivers are created in onStart and
 * released in onStop, so both must stay paired.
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

import java.io.IOException;

/**
 * Track list screen for one bundled playlist. It binds to AudioService for playback, drives the
 * transport controls and the row context menu, and keeps shuffle and repeat modes in the shared
 * preferences file "com.garvario.hakim2016.AudioActivity" so they survive a reload of the player.
 */
public class Audio82775 extends SherlockListActivity implements View.OnClickListener {

	static boolean firstLaunch = true;
	/**
	 * Static, so every instance of the screen shares it; onCreate asks it whether the action bar
	 * should show home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means not resolved yet; onCreate fills it once from ActionBarHelper, and it then picks
	 * the app title used as fallback share text.
	 */
	int themeId = -1;

	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoDialogView;

	private PlayerType playerType = PlayerType.STREAM;

	// Receivers
	private Audio82775_AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, so the null checks there prevent registering twice.
	 */
	private Audio82775_SetRingtoneReceiver setRingtoneReceiver;
	private Audio82775_PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels the last.
	 */
	private CacheRefreshTask cacheSyncTask;

	/**
	 * Null until onCreate builds it or the playlist manager receiver delivers one, so most methods
	 * test it before use.
	 */
	Playlist playlist;

	// UI components
	private ImageView backgroundImage;
	/**
	 * Looked up again by updateSeekBar on every call and cleared in onStop; the service receiver
	 * may look it up itself when it is null.
	 */
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Found lazily by setCurrentTimeText; the receivers toggle its visibility when the blink
	 * indicator stops.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Found lazily; playTrack and onStop set it to null so the next updateSeekBar reloads the
	 * title from the service.
	 */
	private TextView trackTitleView;

	// Services
	AudioService audioService;
	/**
	 * Set when the bind is requested rather than when the connection arrives, so onStop also
	 * unbinds a connection still pending.
	 */
	boolean cacheServiceBound;
	/**
	 * Decides whether playTrack must bind first or can refresh the seek bar straight away.
	 */
	boolean serviceBound = false;
	/**
	 * Stops onStart and playTrack from issuing a second bindService while a first one is still
	 * waiting for its connection.
	 */
	private boolean bindRequested = false;
	/**
	 * Null until the cache connection arrives; while null, the cache menu actions fall back to
	 * sending intents to the cache service.
	 */
	AudioCacheService audioCacheService;

	// Context menu
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareRowEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of giving it a share
	 * intent.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * The trackInfo* fields hold the last loaded track details and are written to the instance
	 * state so the info dialog can be filled again after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is loading; a non-null value in saved state marks a load still
	 * pending at restart.
	 */
	AudioItem trackInfoItem;
	/**
	 * Loader started by onPrepareDialog(3); onDestroy cancels it so it cannot report to a
	 * destroyed screen.
	 */
	TrackInfoLoader loadTask;

	boolean blinkVisible = false;

	/**
	 * Decides whether the playlist comes from the manager, whether onStop saves it and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshTrackList with a bound service may start track 0, then clears the
	 * flag so that happens once.
	 */
	boolean pendingPlaylistSync;

	/**
	 * Used to run the track info error and reset runnables after onPrepareDialog has returned, not
	 * inside it.
	 */
	private final Handler uiHandler = new Handler();

	// Saving state
	private int displayRotation = -1;
	/**
	 * Carried from onRestoreInstanceState to onResume and cleared there, so the saved list scroll
	 * state is applied once.
	 */
	private Parcelable listState;

	CacheManager cacheManager;

	// Refresh indicator
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it and the value is saved across restarts.
	 */
	private boolean showRefreshProgress;
	/**
	 * When false, the refresh item is removed from the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True only between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	// Status text
	private Toast toast = null;
	/**
	 * Mirrors the last title shown; it is saved in instance state and compared with the no_track
	 * string by the service receiver.
	 */
	String statusText;

	// Track info dialog
	boolean showingTrackInfo;

	// Progress indicators
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkTask(
			this));

	/**
	 * Posted by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateTask(this);

	/**
	 * Builds a "listening to" line for an item. Example: display name "Song", title "T", no album,
	 * artist "A" gives "Song (T, A)", then " " plus the URI when the item allows its URI in
	 * shares. With an empty display name only the URI is used, and a null item or missing URI
	 * gives empty text. The result always goes through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String text;

		if (item != null) {
			text = item.getDisplayName();

			if (text != null && text.length() > 0) {
				String title = item.getTitle();
				String album = item.getAlbum();
				String artist = item.getArtist();

				boolean haveTitle = (title != null && title.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null)
						&& (artist.length() > 0);

				if (haveTitle || haveAlbum || haveArtist) {
					text += " (";

					if (haveTitle) {
						text += title;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveAlbum) {
						text += album;

						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveArtist) {
						text += artist;
					}

					text += ")";
				}

				if (item.includesUriInShare()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String title = item.getUri();

				if ((title == null) || title.length() == 0) {
					text = "";
				} else {
					text = item.getUri();
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	private void setAsSound(int track, int type) {
		// Every failed check below shows a long toast naming the reason and sends nothing to the
		// service.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item;

			if (playlist != null) {
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}

				if (item != null) {
					if (!item.getTrackType().isLiveStream()) {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are set on devices without one.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the playlist id as the folder
							// and the sound type; its result comes back to
							// Audio82775_SetRingtoneReceiver.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);

							setRingtone.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM",
									item);

							setRingtone.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER",
									playlist.getId());

							setRingtone.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(setRingtone);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								soundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON copy with the given maximum age. onCreate
	 * passes one day on a fresh start and 0 when a track info dialog is being restored; onRestart
	 * passes one day. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * second leads to expandPlaylist.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent load = new Intent("com.garvario.hakim2016.Audio82775.PlaylistManager.action.LOAD",
				null, this, Audio82775_PlaylistManager.class);

		load.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME",
				"Audio82775_playlist.json");

		load.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(load);
	}

	private void refreshTrackList(ListView listView) {
		if (listView != null) {
			// The adapter is created only the first time; later calls swap the playlist into the
			// existing one so the list view keeps its adapter.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio82775);

				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				// Restores the row and pixel offset written by savePlaybackPosition, defaulting to
				// the first row at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop;

				listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Starts track 0 when the service asks for autoplay, or when it is playing some other
			// playlist, then clears the pending flag.
			if (pendingPlaylistSync && playlist != null
					&& audioService != null) {
				boolean isPlayingCurrentList = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.shouldAutoPlay()
						|| (audioService.isPlaybackActive() && !isPlayingCurrentList)) {
					playTrack(0);
				}

				pendingPlaylistSync = false;
			}
		}
	}

	private void updateShuffleIcon(PlaylistMode mode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			// Any mode other than SHUFFLE shows the off icon.
			switch (mode) {
			case SHUFFLE:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, updates the icon,
	 * persists the mode and shows the message if any. Callers passing null or an empty message get
	 * no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local list or hasSameOrder
				// reports a different order, so a service list already sharing the local order is
				// not shuffled a second time.
				boolean sameList = playlist != null ? !servicePlaylist
						.hasSameOrder(playlist) : true;

				if (sameList) {
					servicePlaylist.shuffle();
				}
			}
		}

		// also a preference in case the player is reloaded
		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			switch (mode) {
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Unlike the shuffle path, the service gets the mode even when the screen has no playlist yet.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// also a preference in case the player is reloaded
		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name; getRepeatMode reads it back with RepeatMode.valueOf, so
				// only constant names may be written here.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	/**
	 * Null or empty messages are ignored. The single toast is created with empty text and then
	 * given the message, so repeated calls update one toast.
	 */
	private void showStatus(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;

				toast = Toast.makeText(this, "", duration);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing and is playing this screen's
		// playlist; for example, another screen's list playing still shows play here. Exactly one
		// of the two buttons is visible after this runs.
		boolean showPlay = !playing || !isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requires the list adapter to be set already, because the item is read from it. Does nothing
	 * beyond moving the current index when the service is not bound yet.
	 */
	void playTrack(int index) {
		AudioItem current;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		current = (AudioItem) getListAdapter().getItem(index);

		if (current != null) {
			if (audioService != null) {
				// The service gets this playlist and saves its state before the play intent is
				// sent, and autoplay is cleared so a later refreshTrackList does not restart from
				// track 0.
				audioService.setPlaylist(playlist);
				audioService.saveState();
				audioService.setAutoPlay(false);

				Intent play = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				play.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);
				startService(play);

				// force title to update
				trackTitleView = null;

				// Before the connection exists the play intent doubles as the bind intent; once
				// bound, the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the track it is on. If
	 * the service list is not identical to the screen's list but is the same playlist, the playing
	 * item's new index is found: the old index if it still points at the playing item, otherwise a
	 * search by item and then by URI. Example: the playing track was at 2 and sits at 4 in the new
	 * list, so 4 becomes current. A list unrelated to the service's is not handed over at all.
	 */
	void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(newList)) {
						int current = servicePlaylist.getCurrentIndex();
						int newIndex = -1;
						AudioItem currentItem;
						boolean playingSameTrack = (current != -1 && AudioItem
								.isSameTrack(servicePlaylist.getItem(current),
										audioService.getCurrentItem()));

						if (!playingSameTrack) {
							currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								newIndex = newList.indexOf(currentItem);

								if (newIndex == -1) {
									newIndex = newList.indexOfUri(currentItem.getUri());
								}
							}
						} else {
							newIndex = current;
						}

						// A not-found index of -1 fails this check and leaves the new list's
						// current index unchanged.
						if (newList.isValidIndex(newIndex)) {
							newList.setCurrentIndex(newIndex);
						}
					} else {
						// unrelated to what's playing; leave the service alone
						return;
					}
				}

				// The service's player state is copied onto the new list so the list reflects
				// whether it is playing before the service takes it.
				newList.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newList);
			audioService.saveState();
		}
	}

	private void setTotalTimeText(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String soundTypeName(int type) {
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Also stored in statusText so the title survives a restart and the service receiver can tell
	 * whether it is the no_track text.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist shell with this screen's id, stored modes and owner, hands it to the
	 * manager through its static slot, then sends EXPAND with the resource arrays for the tracks.
	 * The static hand-off must come before startService because the manager reads it from there.
	 * The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If
	 * no shell could be built, the current list is redrawn instead.
	 */
	final void expandPlaylist() {
		Intent parse = new Intent("com.garvario.hakim2016.Audio82775.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio82775_PlaylistManager.class);

		Playlist playlist = new PlaylistExpander(this)
				.setId("Audio82775/playlist_513425_499528_82775")
				.setSource(
						PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			Audio82775_PlaylistManager.setPlaylist(playlist);

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio82775_track_files);

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio82775_track_titles);

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio82775_track_descriptions);

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio82775_track_types);

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME",
					"Audio82775_playlist.json");

			parse.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(parse);

			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			refreshTrackList(getListView());
		}
	}

	/**
	 * Reads the persisted mode, defaulting to OFF when nothing has been stored; the later
	 * fallbacks apply only when the preference lookup yields nothing.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String mode = prefs
					.getString("REPEAT_MODE", RepeatMode.OFF.name());

			result = RepeatMode.valueOf(mode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.hakim2016.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());

			result = PlaylistMode.valueOf(mode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					result = audioService.getPlaylistMode();
				} else {
					result = PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Stores the first visible row and the pixel top of its view so refreshTrackList can return to
	 * the same spot; for example, row 5 scrolled 20 pixels up stores 5 and -20. These go to the
	 * activity's own preferences, apart from the mode preferences file.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop;

		View currentListView = getListView().getChildAt(0);

		listTop = (currentListView == null ? 0 : currentListView.getTop());

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			result = playlist.isSamePlaylist(servicePlaylist);
		}

		return result;
	}

	private boolean hasTelephony() {
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing telephony manager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		result = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return result;
	}

	/**
	 * Picks share text in order: the service's now-playing text when a track is loaded and it is
	 * not the no_track text, plus the URI if the item allows it; else the screen's current item
	 * through describeTrack; else the app title. The intent is built when the options menu is
	 * created, so it reflects the state at that moment.
	 */
	private Intent createShareIntent() {
		String shareDetail = "";

		if (audioService != null && audioService.isTrackLoaded()) {
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				shareDetail = getString(R.string.listening_to, trackTitle);
			}

			AudioItem currentInfo = audioService.getCurrentItem();

			if (currentInfo != null && currentInfo.includesUriInShare()) {
				if (shareDetail.length() > 0) {
					shareDetail += " ";
				}

				shareDetail += currentInfo.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareDetail = describeTrack(playlist.getCurrentItem());
		}

		if (shareDetail.length() == 0) {
			shareDetail = getString(R.string.listening_to,
					ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareDetail);

		return intent;
	}

	/**
	 * When the refresh item does not exist yet, only the request is remembered, and
	 * onCreateOptionsMenu calls back here once it does.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Re-finds the seek bar, disables it unless the service is playing this screen's playlist,
	 * then copies duration, position, times and button state from the service. A position or
	 * duration of -1 shows "0:00". A new SeekListener is installed on every call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// start delayed update task
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekListener(
						this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is put in the manager's static slot before SAVE is sent, because the service
	 * takes the list from there.
	 */
	final void savePlaylist() {
		Intent save = new Intent("com.garvario.hakim2016.Audio82775.PlaylistManager.action.SAVE",
				null, this, Audio82775_PlaylistManager.class);

		save.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME",
				"Audio82775_playlist.json");

		Audio82775_PlaylistManager.setPlaylist(playlist);

		startService(save);
	}

	// Access for the broadcast receivers
	static void showTrackList(Audio82775 activity, ListView listView) {
		activity.refreshTrackList(listView);
	}

	/**
	 * Reads both modes from the preferences, so the icons follow what was last persisted rather
	 * than the playlist object.
	 */
	static void updateModeIcons(Audio82775 activity) {
		activity.updateShuffleIcon(activity.getPlaylistMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	static void showPlaying(Audio82775 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	static void showCurrentTime(Audio82775 activity, String text) {
		activity.setCurrentTimeText(text);
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the cache file exists.
	 */
	static boolean isCached(Audio82775 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new java.io.File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Kept as fields so the same connection object is passed to bindService and later to
	 * unbindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(
			this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The lifecycle helper runs before the default back handling finishes the screen.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Play hands the screen's playlist to the service and starts its current index, or
				// 0 without a playlist; unlike playTrack it neither binds nor clears autoplay.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();

					Intent play = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					int index = playlist != null ? playlist.getCurrentIndex() : 0;

					play.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);

					play.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);

					startService(play);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// they just move the screen's current index and redraw the rows without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(TrackChangeReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Added to a list position to get a playlist index, and subtracted when selecting a row from a
	 * playlist index.
	 */
	private int listOffset;

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		int trackId = item.getItemId();

		if (trackId != -1) {
			result = true;

			int track = trackId + listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsSound(track, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareRowEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem songInfo = playlist.getItem(track);

						if (songInfo != null) {
							String text = describeTrack(songInfo);

							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ActionBarHelper.getAppTitle(this,
												themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem metadata = playlist.getItem(track);

					if (metadata != null) {
						// Only the item is stored here; showing dialog 3 makes onPrepareDialog
						// start the matching loader.
						trackInfoItem = metadata;

						// get info
						showDialog(3);
					}
				}
				break;
			case 14:
				playTrack(track);
				break;
			case 15:
				playTrack(track);
				break;
			case 16:
				// Pause and stop apply only when this row is the current track of the playlist the
				// service holds; other rows do nothing.
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrentList = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track);

					if (isPlayingCurrentList) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrentList = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track);

					if (isPlayingCurrentList) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Rewind on the current track seeks the player to 0 and clears the cached
				// progress. On any other row only the cached progress is cleared, and only when
				// the cache service is bound. The rows are redrawn in either case.
				if (audioService != null && playlist != null) {
					boolean playMedia = false;
					boolean isPlayingCurrentList = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track);

					if (isPlayingCurrentList) {
						audioService.saveState();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						playMedia = true;

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackId(track), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackId(track), 0);
							playMedia = true;
						}
					}

					if (playMedia) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem metadata = playlist.getItem(track);

					if (metadata != null) {
						// A bound cache service is called directly; otherwise the same request
						// travels as an intent that starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(metadata.getUri());
						} else {
							Intent delete = new Intent(
									"com.garvario.hakim2016.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							delete.putExtra("com.garvario.hakim2016.extra.FROM_URI",
									metadata.getUri());

							startService(delete);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem metadata = playlist.getItem(track);

					// Uncacheable items and live streams are skipped; this download does not
					// autoplay, unlike group 11.
					if (metadata != null && metadata.isCacheable()
							&& !metadata.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
									.requestDownload(metadata.getUri(), false,
											false);
						} else {
							Intent download = new Intent(
									"com.garvario.hakim2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							download.putExtra(
									"com.garvario.hakim2016.extra.FROM_URI",
									metadata.getUri());

							download.putExtra(
									"com.garvario.hakim2016.extra.AUTOPLAY",
									false);

							startService(download);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; no intent fallback exists for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem metadata = playlist.getItem(track);

					if (metadata != null) {
						audioCacheService.cancelDownload(metadata.getUri());
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem metadata = playlist.getItem(track);

					if (metadata != null) {
						// Same checks as group 12, but the download asks for autoplay once it
						// finishes.
						if (metadata.isCacheable()) {
							if (!metadata.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(
											metadata.getUri(), false, true);
								} else {
									Intent download = new Intent(
											"com.garvario.hakim2016.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									download.putExtra(
											"com.garvario.hakim2016.extra.FROM_URI",
											metadata.getUri());

									download.putExtra(
											"com.garvario.hakim2016.extra.AUTOPLAY",
											true);

									startService(download);
								}
							}
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	// Activity events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// True when the restored state shows a track info dialog open or a detail load in
		// progress.
		boolean trackInfoPending = false;

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			controls.setInflatedId(View.NO_ID);

			View layout = controls.inflate();

			if (layout == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) layout
						.findViewById(R.id.track_title);

				if (titleView != null) {
					try {
						// A parse failure is ignored and the title keeps the color from its
						// layout.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Do nothing
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle_box);

		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		View repeat = findViewById(R.id.indicator_repeat_box);

		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));

			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage,
					getResources(),
					R.drawable.audio82775_background_image);
		}

		View background = findViewById(R.id.background_frosting);

		if (background != null) {
			background.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// Restores the track info dialog fields and the refresh flags written by
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			showRefreshProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistSync = false;

		// When the manager is not already working on this playlist, the screen either asks it to
		// load the saved copy or builds the list at once from the resource arrays. A restored
		// track info dialog loads with a maximum age of 0.
		if (!Audio82775_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = (Playlist.isExpandable(
					this, R.array.Audio82775_track_types,
					R.array.Audio82775_track_files));

			if (playlistExpandable) {
				needRefreshAction = true;

				boolean isActivityStart = !showingTrackInfo
						&& !trackInfoPending;

				schedulePlaylistLoad(isActivityStart ? DateUtils.DAY_IN_MILLIS
						: 0);
			} else {
				playlist = new PlaylistExpander(this)
						.setId("Audio82775/playlist_513425_499528_82775")
						.setTracks(this,
								R.array.Audio82775_track_files,
								R.array.Audio82775_track_titles,
								R.array.Audio82775_track_descriptions,
								R.array.Audio82775_track_types)
						.setSource(
								PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				refreshTrackList(listView);
			}
		} else {
			// While the manager is still busy, its broadcast will deliver the playlist;
			// expandability is recomputed only on a fresh start, since a restart restored it.
			if (savedInstanceState == null) {
				playlistExpandable = (Playlist.isExpandable(
						this, R.array.Audio82775_track_types,
						R.array.Audio82775_track_files));

				needRefreshAction = playlistExpandable;
			}

			if (Audio82775_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		ActivityLifecycleHelper.onCreate(this, contentLayout);

		ActivityTheme.apply(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int track = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem current = playlist.getItem(track);

			// The track info entry is offered only when the item exists; otherwise the header
			// falls back to a generic title.
			if (current != null) {
				menu.setHeaderTitle(current.getDisplayName());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry also needs a phone radio, matching the check in setAsSound.
				if (hasTelephony()) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareRowEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}

			TrackContextMenu.addPlaybackAndCacheEntries(menu, info.position, playlist, track,
					audioService, audioCacheService);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoDialogView = factory.inflate(R.layout.audio_track_info,
					null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoDialogView)
					.setPositiveButton(android.R.string.ok,
							new OnClickResetListener(
									this))
					.setOnCancelListener(
							new OnCancelResetListener(
									this)).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);

			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new OnCancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is fixed here; createShareIntent runs again only when the menu is
		// rebuilt.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName(
							"share_history.xml");

					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is set only when refresh is wanted, and a spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showRefreshProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		// The loader is cancelled and the service and background image are released when the
		// screen is destroyed.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Negative indexes are ignored; any other click starts that track.
		int track = position + listOffset;

		if (track >= 0) {
			playTrack(track);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}

			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list returns to the same spot
			// after expansion.
			savePlaybackPosition();
			expandPlaylist();

			result = true;
			break;
		case R.id.share:
			intent = createShareIntent();

			startActivity(intent);
			result = true;
			break;
		// The shuffle items leave result false, so ActionBarHelper and the default handler also
		// see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Without a playlist, the repeat items are not handled here and fall through to
		// ActionBarHelper.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;

				// The current track is selected when this list is playing.
				if (audioService != null && isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			result = true;
			break;
		}

		if (!result) {
			result = ActionBarHelper.handleOptionsItem(this, item);

			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Saving on each pause lets the next refreshTrackList restore the scroll position and
		// playing track.
		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoDialogView != null) {
					TextView titleView = (TextView) trackInfoDialogView
							.findViewById(R.id.title_text);

					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView
									.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoDialogView
							.findViewById(R.id.artist_heading);

					View artistLine = trackInfoDialogView
							.findViewById(R.id.artist_line);

					TextView artistView = (TextView) trackInfoDialogView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoDialogView
							.findViewById(R.id.album_heading);

					View albumLine = trackInfoDialogView
							.findViewById(R.id.album_line);

					TextView albumView = (TextView) trackInfoDialogView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoDialogView
							.findViewById(R.id.year_heading);

					View yearLine = trackInfoDialogView
							.findViewById(R.id.year_line);

					TextView yearView = (TextView) trackInfoDialogView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoDialogView
							.findViewById(R.id.shoutcast_heading);

					View shoutcastLine = trackInfoDialogView
							.findViewById(R.id.shoutcast_line);

					TextView shoutcastView = (TextView) trackInfoDialogView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoDialogView
							.findViewById(R.id.description_heading);

					View descriptionLine = trackInfoDialogView
							.findViewById(R.id.description_line);

					TextView descriptionView = (TextView) trackInfoDialogView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoDialogView
									.findViewById(R.id.scrollview);

							// Posted so the scroll runs after the dialog has laid out its content.
							if (scrollView != null) {
								scrollView
										.post(new ScrollToRunnable(
												this,
												scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Display track info for selected track
			AudioItem metadata = trackInfoItem;

			if (metadata != null) {
				if (metadata.getTrackType().isLiveStream()) {
					trackInfoItem = metadata;

					Audio82775_StreamInfoListener listener = new Audio82775_StreamInfoListener(
							this, metadata);

					ItemInfoTask infoTask = new ItemInfoTask(listener);

					// Each loader is stored in loadTask so onDestroy can cancel it.
					loadTask = infoTask;

					infoTask.execute(metadata.getUri());
				} else {
					trackInfoItem = metadata;

					Audio82775_MetadataListener callback = new Audio82775_MetadataListener(
							this, metadata);

					boolean isLocalFile = metadata.isAsset();

					if (isLocalFile) {
						// Bundled asset
						MetadataLoader task = new MetadataLoader(
								callback);

						loadTask = task;

						try {
							String fileName = metadata.getUri();

							// Assets are opened relative to the playlist folder when one is set;
							// folder "tracks" and URI "a.mp3" open "tracks/a.mp3". A dialog restored
							// before the playlist has loaded uses the screen's folder.
							String folder = playlist != null ? playlist.getId()
									: "Audio82775/playlist_513425_499528_82775";

							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(
									fileName);

							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();

							// On a failed asset open the pending state is cleared and the reset
							// runs through the handler after this method returns.
							loadTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler
										.post(new ResetMetadataRunnable(
												this,
												metadata));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(
								callback);

						loadTask = urlTask;

						urlTask.execute(metadata.getUri());
					}
				}
			} else {
				// No stored item means nothing to load; the error runnable is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(
							this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				MenuItem shuffle;
				PlaylistMode mode = getPlaylistMode();

				// Only the entry matching the persisted mode is checked; the menu group is
				// expected to uncheck the others.
				if (mode == PlaylistMode.SEQUENTIAL) {
					shuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffle != null) {
					shuffle.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				MenuItem stateItem;
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					stateItem = repeatMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					stateItem = repeatMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					stateItem = repeatMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					stateItem = repeatMenu.findItem(R.id.repeat_mode_off);
				}

				if (stateItem != null) {
					stateItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back to the foreground, an EXPANDED status expands again and a
		// SAVED status reloads the saved copy with a one-day age; other statuses change nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus expanded = Audio82775_PlaylistManager.readStatus(this);

			if (expanded == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expanded == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Applied in onResume rather than here.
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

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Kept both in the field and in the bundle.
		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only when the details dialog is open; otherwise the earlier
		// value is left out of the bundle.
		if (showingTrackInfo) {
			if (trackInfoDialogView != null) {
				View scrollView = trackInfoDialogView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();

					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Brings the rows' cache states in line with the offline cache and the player, in the
	 * background.
	 */
	void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheRefreshTask();
		// The task gets the activity through its field before execute.
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// START is bound only when there is neither a connection nor a pending bind; the
		// connection object then supplies the service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startMusicIntent = new Intent(
					"com.garvario.hakim2016.audio.action.START", null, this,
					AudioService.class);

			startMusicIntent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);

			bindService(startMusicIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The offline cache is bound beside the player, for the rows and the cache entries. The
		// flag is set with the bind, so onStop also unbinds one still waiting for its connection.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		// Each receiver is registered at most once per start, since onStop clears its field on
		// unregistering.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.hakim2016.broadcast.STATE_CHANGED");

			filter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.hakim2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio82775_AudioServiceReceiver(this);

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio82775_SetRingtoneReceiver(
					this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio82775_PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs last so the controls reflect the service if it is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			if (!Audio82775_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so that onStart binds again. A bind still waiting for its
		// connection is unbound too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden and its request forgotten, so a restart shows no stale progress.
		hideRefreshSpinner();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
