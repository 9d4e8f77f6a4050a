/*
 * Runs a playlist screen that lists audio tracks, controls a bound AudioService through intents
 * and direct calls, and manages offline copies through a bound AudioCacheService. The playlist is
 * either built from resource arrays or loaded, expanded and saved by Audio83008_PlaylistManager,
 * whose results come back as broadcasts, as player events do. The receiver classes read and write
 * this screen's package-private fields, such as playlist and audioService, and call its static
 * bridge methods. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them. Shuffle and repeat modes live in a shared preferences file and are applied to
 * the local playlist and the service.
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
 * A list screen whose rows come from the playlist adapter; a row position plus listOffset gives
 * the playlist index, and the screen itself handles clicks on the playback buttons and the mode
 * indicator boxes.
 */
public class Audio83008 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared by every instance; onCreate asks it whether the action bar shows home-as-up for the
     * "classic" style.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    static boolean firstLaunch = true;

    // Activity
    int themeId = -1; // see ActionBarHelper
	/**
	 * Decides whether the playlist goes through PlaylistManager: set in onCreate from the track
	 * resource arrays or restored from saved state, and checked by onStop before saving and by
	 * onRestart before reloading.
	 */
	private boolean playlistExpandable;
    /**
     * Cleared in onCreate and consumed by refreshList, which may start the first track while it is
     * set and then clears it.
     */
    boolean pendingPlaylistSync;
    boolean blinkVisible = false;

    // View
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView trackTitle;
	TextView timeCurrent;
	SeekBar seekBar;
	private View trackInfoView;
	private TextView timeTotal;
    private ImageView backgroundImage;
    /**
     * Null until the options menu is built, and kept null when the menu drops the refresh item;
     * the refresh spinner is attached to this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
     * is false. It survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later; it is saved across rotation as well.
     */
    private boolean progressPending;

    // Audio service
    AudioService audioService;
    /**
     * Set as soon as bindService is called for the cache service, so onStop unbinds even when the
     * connection has not arrived yet.
     */
    boolean cacheServiceBound;
    boolean bound = false;
    /**
     * Marks a playback bind that has been requested, so onStart does not bind twice and onStop
     * unbinds a bind whose connection is still pending.
     */
    private boolean bindRequested = false;
	AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection = new Audio83008_PlaybackServiceConnection(this);
    private ServiceConnection audioCacheServiceConnection = new Audio83008_CacheServiceConnection(this);

    // Playlist
    Playlist playlist;
	/**
	 * Added to a list row position to get the playlist index, and subtracted when the current
	 * track is scrolled into view.
	 */
	private int listOffset;
	CacheManager cacheManager;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags start true and gate the matching context menu entries and their actions; the
     * share item of the options menu depends on shareMenuEnabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

	// Saved state
    private Parcelable savedListState; // restored in onResume
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved with the instance state; the player receiver compares it with the no_track string.
     */
    String statusText;

    // Progress
	private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused, through startBlinking and stopBlinking.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio83008_ToggleVisibilityRunnable(this));
    /**
     * Posted on the seek bar 1000 ms after each updateSeekBar call that finds the service playing.
     */
    Runnable progressUpdater = new Audio83008_ProgressUpdateRunnable(this);

	// Toast
    private Toast toast = null;

    // Receivers
    private Audio83008_AudioServiceReceiver audioServiceReceiver;
	private Audio83008_SetRingtoneReceiver setRingtoneReceiver;
	private Audio83008_PlaylistManagerReceiver playlistManagerReceiver;

	// Track info dialog
	String trackInfoTitle;
    /**
     * Metadata shown in the track info dialog; onPrepareDialog hides the heading, line and text of
     * each value that is null or empty, and all of them are saved and restored across rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onSaveInstanceState stores it only when non-null, and
     * onCreate treats its presence as a retrieval in progress that forces an immediate playlist
     * load.
     */
    AudioItem trackInfoItem;
    /**
     * At most one cache sync runs: startCacheSync cancels this task before replacing it, and
     * onStop cancels and clears it.
     */
    private PendingTask cacheSyncTask;
	/**
	 * Kept so onDestroy can cancel a running info loader.
	 */
	TrackInfoLoader trackInfoTask;
	int trackInfoScrollY;
	/**
	 * onPrepareDialog fills the info dialog's views only while this is set; it is saved and
	 * restored with the instance state.
	 */
	boolean showingTrackInfo;

    // Context
    private boolean retainingConfig;
    private int lastRotation = -1;

    /**
     * Static and package-visible so the player receiver formats positions the same way
     * updateSeekBar does.
     */
    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    // Returns text like Listening to <now playing text>.
    // Accepts an item that can be null. Artist, album and year follow
    // the title in parentheses.
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

	    // A null item leaves the text empty, so the result is still the listening_to string,
	    // formatted with an empty argument.
	    if (item != null) {
            nowPlaying = item.getTitle();

            if (nowPlaying != null && nowPlaying.length() > 0) {

                String metadata;
                boolean hasArtist, hasAlbum, hasYear;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }

                // Only the fields present go inside the parentheses, comma separated. Example:
                // title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)";
                // a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {

                    metadata = " (";

                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            metadata += album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metadata += year;
                            }
                        }
                    }

                    metadata += ")";

                    nowPlaying = nowPlaying + metadata;
                }

                // The URI is appended after a space only when the item allows it in shares, so
                // "Song (Band)" becomes "Song (Band) " followed by the URI.
                if (item.includesUriInShare()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            } else {
                // Without a title the bare URI stands in, with no metadata and no share check;
                // with neither the text stays empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.getUri();
                } else {
                    nowPlaying = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    // Calls the service to set the ringtone, notification sound, or alarm sound
    // for the item at the specified index.
	private void setAsSound(int index, int type) {

		// Checks run in order, each failure ending in a long toast: external storage mounted, a
		// playlist present, a valid index with an item, not a live stream, and a phone radio when
		// the type is a ringtone.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
            String folder;

			if (playlist != null) {
				// An index outside the playlist leaves item null and falls through to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {

                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService does the work, given the item, the playlist id as
                            // folder and the type; its outcome is broadcast to the actions
                            // Audio83008_SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item);
                            folder = playlist.getId();
                            intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					        Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
				        Toast.LENGTH_LONG).show();
			}
		}
		else {
			// getRingtoneTypeName throws for a type other than the three RingtoneManager
			// constants, so callers must pass one of them even when storage is missing.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			        Toast.LENGTH_LONG).show();
		}
	}

    // Starts PlaylistManager to load playlist
    private void loadPlaylist(long maxAgeMillis) {
        // The file name matches the one savePlaylist and expandPlaylist use; maxAgeMillis travels
        // as the maximum age extra, onCreate passing one day or zero. The outcome comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
        Intent intent = new Intent("com.garvario.hakim2016.Audio83008.PlaylistManager.action.LOAD", null, this,
                Audio83008_PlaylistManager.class);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio83008_playlist.json");
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Reloads playlist
	private void refreshList(ListView view) {

        // With a null view nothing happens, and pendingPlaylistSync stays set.
        if (view != null) {

            // Set list adapter
            if (getListAdapter() == null) {
                // The adapter is created once; later calls only swap the playlist into the same
                // adapter instance.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio83008));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // Reads the per-activity preferences that savePlaylistPosition writes, separate from
            // the shared file holding the modes; with nothing saved the list goes to row 0 with no
            // offset.
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Runs only when all three are present, so a sync requested before the service
            // connects or the playlist arrives waits for a later call with the flag still set.
            if (pendingPlaylistSync && playlist != null && audioService != null) {

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts from the first track when the service asks for autoplay, or when it is
                // actively playing some other playlist. Example: the service plays a different
                // list, isCurrent is false, so track 0 of this list starts.
                if (audioService.shouldAutoPlay() || (audioService.isPlaybackActive() && !isCurrent)) {
                    playTrack(0);
                }

                // Reset to false
                pendingPlaylistSync = false;
            }
        }
	}

    /**
     * Static bridge that lets the playlist receiver reach the private refreshList.
     */
    static void refreshPlaylistView(Audio83008 activity, ListView view) {
        activity.refreshList(view);
    }

    // Updates the shuffle indicator using the shuffle mode parameter.
    private void updateShuffleIndicator(PlaylistMode mode) {

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    // Sets the shuffle mode.
    private void setShuffleMode(PlaylistMode mode, String message) {

        // The local playlist changes first, so its new order exists before the service's playlist
        // is compared with it.
        Playlist servicePlaylist = null;

        // Set mode in playlist, if there is one.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode in service, if there is one.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // When the service's playlist already has the local order, a second shuffle would
                // make the two lists disagree; without a local playlist the service list is simply
                // shuffled.
                if (playlist != null) {
                    // Shuffle unless service playlist already has the playlist's order.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode in preferences
        SharedPreferences settings = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads first; commit
        // writes before returning.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, so only the indicator taps produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the repeat indicator using the repeat mode parameter.
    private void updateRepeatIndicator(RepeatMode mode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    // Sets the repeat mode.
    private void setRepeatMode(RepeatMode mode, String message) {

        // Set mode in service, if there is one.
        if (audioService != null) {
           // Unlike shuffle, the repeat mode is set on the service itself rather than on its
           // playlist.
           audioService.setRepeatMode(mode);
        }

        // Set mode in playlist, if there is one.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // Save repeat mode in preferences
        SharedPreferences settings = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        // Stored under REPEAT_MODE, the key getRepeatMode reads first.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows a message using a toast.
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // One toast is created lazily and reused, so a new message replaces the text of the
            // toast on screen instead of queueing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing this screen's playlist; otherwise play shows. Example:
        // the service playing another list passes isPlaying true, but isCurrent stays false and
        // the play button appears.
        boolean isCurrent = false; // if playing the current playlist
        if (isPlaying) {
            isCurrent = isPlayingFromPlaylist();
        }

        // Button references are looked up lazily and cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the item has been downloaded to the audio cache.
    static boolean isCached(Audio83008 activity, String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the cache service gives for that URI.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    // Starts playing the track.
    private void playTrack(int index) {

        // The local current index moves first, so the playlist handed to the service below already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Needs the adapter set by refreshList; the item is read at the same index that goes into
        // the intent.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {

            // Set the playlist
           audioService.setPlaylist(playlist);

            // Resets the audio service to the idle state in which it can
            // accept a new URI.
           audioService.saveState();

           // Clears the autoplay request, the one refreshList's pending sync tests through
           // shouldAutoPlay before starting track 0.
           audioService.setAutoPlay(false);

            // Create intent with service and track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service is told the track by index, so the index must match the playlist just
            // handed over.
            intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);

            // Start service
            startService(intent);

            // Clear the track title view reference
            trackTitle = null;

            // Dropping the title reference above makes the next updateSeekBar fetch the title
            // again. Without a connection the same intent binds the service and bindRequested lets
            // onStop unbind it; with one the seek bar refreshes now.
            if (!bound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Applies the playlist to the audio service.
    static void applyPlaylist(Audio83008 fragment, Playlist value) {

        // Static so the playlist receiver can push a newly loaded or expanded playlist; nothing
        // happens without a connected service or a value.
        if (fragment.audioService != null && value != null) {

            Playlist current = fragment.audioService.getPlaylist();
            if (current != null) {
                // When the service's playlist is identical to the screen's current one, the index
                // work is skipped and only the player state is copied.
                if (!current.isIdenticalTo(fragment.playlist)) {

                    // Set the playlist only if it matches the service.
                    if (!current.isSamePlaylist(value)) {
                        // A service holding some other playlist is left untouched, returning
                        // before setPlaylist.
                        return;
                    }

                    int oldCurrent = current.getCurrentIndex();

                    // Set the value's current track
                    int newCurrent;
                    // The old index is kept only while it still names the track the service is
                    // playing; otherwise the value is searched for that item, then for its URI.
                    // Example: old index 4 now holds another track, the item is not found but its
                    // URI is at 7, so the current index becomes 7.
                    if (oldCurrent == -1
                            || !AudioItem
                            .isSameTrack(current.getItem(oldCurrent), fragment.audioService.getCurrentItem())) {
                        AudioItem currentTrack = fragment.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newCurrent = value.indexOf(currentTrack);
                            if (newCurrent == -1) {
                                newCurrent = value.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            newCurrent = -1;
                        }
                    } else {
                        newCurrent = oldCurrent;
                    }

                    // A -1 or out-of-range result leaves the value's current index unchanged.
                    if (value.isValidIndex(newCurrent)) {
                        value.setCurrentIndex(newCurrent);
                    }
                }

                // Copies the service's state into the value so rows can show it.
                value.setPlayerState(fragment.audioService.getState());
            }

            // Reached when the service holds no playlist, an identical one or the same playlist;
            // the state is saved after the handover.
            fragment.audioService.setPlaylist(value);
            fragment.audioService.saveState();
        }
    }

    /**
     * Static bridge for the player receiver.
     */
    static void showPlayingButtons(Audio83008 activity, boolean isPlaying) {
        activity.updatePlayPauseButtons(isPlaying);
    }

    // Formats the total time.
    private void setTotalTime(String total) {

        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(total);
        }
    }

    // Returns the name of the ringtone type for setAsSound.
    private String getRingtoneTypeName(int type) {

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
                // Any other value throws IllegalArgumentException, which reaches setAsSound's
                // caller.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // Formats the elapsed time.
    private void setCurrentTime(String current) {

        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(current);
        }
    }

    /**
     * Static helper for the screen's other classes; it always returns null after clearing the
     * field.
     */
    static AudioItem clearTrackInfoItem(Audio83008 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    // Sets the track title.
    final void setTrackTitle(String value) {
        // The title view is looked up again after playTrack or onStop cleared the reference.
        statusText = value;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(value);
        }
    }

    static int resetTrackInfoScrollY(Audio83008 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    // Starts PlaylistManager to expand the playlist.
    final void expandPlaylist() {

        // The intent uses the application context; the playlist itself travels through
        // PlaylistManager's static setter, not through the intent.
        Intent intent = new Intent("com.garvario.hakim2016.Audio83008.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio83008_PlaylistManager.class);

        // Built with the screen's id, its stored modes and this class as owner, but without
        // setTracks as in onCreate; the tracks are read from the resource arrays named in the
        // extras.
        Playlist newPlaylist  = new PlaylistExpander(this)
                .setId("Audio83008/playlist_513425_499528_83008")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        // When build returns null, a toast is shown and the list is redrawn with the playlist the
        // screen already holds.
        if (newPlaylist != null) {

            // Hand the playlist to PlaylistManager.
            Audio83008_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Resource array ids let the service read the files, titles, descriptions and types
            // itself.
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio83008_track_files);
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio83008_track_titles);
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio83008_track_descriptions);
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio83008_track_types);

            // Set the rest of the extras.
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio83008_playlist.json");

            // Start service
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // SAVE_AFTER_EXPANDING asks the service to write the result to the JSON file
            // loadPlaylist reads; completion comes back as PLAYLIST_EXPANDED or an ERROR
            // broadcast.
            startService(intent);

            // The spinner stays until the playlist receiver calls hideRefreshProgress.
            showRefreshProgress();
        }
        else {

            // Show a toast
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            // Try to load the playlist
            refreshList(getListView());
        }
    }

    static TrackInfoLoader clearTrackInfoTask(Audio83008 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    // Gets the repeat mode from preferences, the playlist or the service.
    final RepeatMode getRepeatMode() {
        // valueOf never returns null and throws on an unknown name, so the playlist, service and
        // OFF fallbacks run only when getSharedPreferences returns null; with no stored key the
        // default OFF is used.
        RepeatMode value = null;
        SharedPreferences settings = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            value = RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.getRepeatMode();
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = RepeatMode.OFF;
            }
        }
        return value;
    }

    // Gets the shuffle mode from preferences, the playlist or the service.
    final PlaylistMode getShuffleMode() {
        // Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, with the
        // fallbacks reached only when no preferences object is returned.
        PlaylistMode value = null;
        SharedPreferences settings = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            value = PlaylistMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.getPlaylistMode();
            } else if (audioService != null) {
                value = audioService.getPlaylistMode();
            } else {
                value = PlaylistMode.SEQUENTIAL;
            }
        }
        return value;
    }

    // Saves the list position and current track index.
    private void savePlaylistPosition() {

        // Records the first visible row and its top in pixels, negative when that row is partly
        // scrolled off. Example: row 12 half hidden gives index 12 and a top of minus half its
        // height; an empty list has no child, so top is 0.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Player state and current track are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    static void showCurrentTime(Audio83008 activity, String time) {
        activity.setCurrentTime(time);
    }

    // Returns true if the service is playing the playlist.
    final boolean isPlayingFromPlaylist() {
        // Uses isSamePlaylist rather than reference equality; false whenever the service or the
        // playlist is missing.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Stops the time blinking and shows the elapsed time steadily.
    static void stopProgressBlink(Audio83008 activity) {
        // Forces the time visible after stopping, because blinking may have left it hidden; does
        // nothing until the time view has been found.
        if (activity.progressIndicator != null && activity.timeCurrent != null) {
            activity.progressIndicator.stopBlinking();
            activity.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as none.
     * Used to refuse ringtones and to hide the ringtone entry.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    // Returns an intent for ShareActionProvider.
    private Intent createShareIntent() {

        // Text sources in order: the service's now playing text for a loaded track unless it
        // equals no_track, plus the URI when allowed; otherwise the local playlist's current item;
        // otherwise the app title.
        String nowPlayingText = "";
        if (audioService != null && audioService.isTrackLoaded()) {

            // Get now playing text
            String serviceText = audioService.getNowPlayingText();
            if (serviceText != null && serviceText.length() > 0 &&
                    !serviceText.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, serviceText);
            }

            AudioItem track = audioService.getCurrentItem();
            if (track != null && track.includesUriInShare()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += track.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }

        // Fall back to the activity name.
        String shareText = "";
        // Empty text falls back to the listening_to string with the app title for this theme.
        if (nowPlayingText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        } else {
            shareText = nowPlayingText;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    // Adds the indeterminate progress bar to the refresh menu item.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // Show after the menu is created.
            progressPending = true;
        }
    }

    // Resets the progress bar and elapsed time.
    static void resetProgress(Audio83008 activity) {

        // Static so the player receiver can reset on Stopped; the seek bar is looked up again
        // after onStop cleared it.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    // Removes the indeterminate progress bar from the refresh menu item.
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a menu built later does not show a stale spinner.
        progressPending = false;
    }

    // Updates the seek bar during play.
    final void updateSeekBar() {

    	// Looked up on every call, unlike the other views, which restores the reference onStop
    	// cleared.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

        	// The bar is enabled only while the service plays this screen's playlist; otherwise it
        	// is disabled and its listener and buttons are left as they are.
        	if (audioService != null && isPlayingFromPlaylist()) {

        		seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {

                    // Max and progress both use the service's duration and position values, the
                    // same numbers TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when its reference was cleared, as playTrack and
                    // onStop do.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set progress to current
		            int currentPosition = audioService.getCurrentPosition();
		    		// A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows 0:00
		    		// as the total.
		    		if (currentPosition != -1) {
		    			seekBar.setProgress(currentPosition);
		    	        setCurrentTime(TimeFormatter.format(currentPosition));
		    		}
		    		else {
		    			seekBar.setProgress(0);
                        setCurrentTime("0:00");
		    		}

		    		// Set total
		    		int total = audioService.getDuration();
		    		if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
		    		}
                    else {
                        setTotalTime("0:00");
		    		}

		    		// Repeat
		    		if (audioService.isPlaying()) {
		                // progressUpdater is scheduled only while the service is playing; a paused
		                // or stopped track posts nothing.
		                seekBar.postDelayed(progressUpdater, 1000L);
		            }
                }
                else {
                	// With no loaded track the bar goes to 0 but the time texts keep their old
                	// values.
                	seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call, and the buttons follow
                // the service's playing flag.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else {
        		seekBar.setEnabled(false);
        	}
        }
    }

    // Starts PlaylistManager to save the playlist.
    final void savePlaylist() {
        // Uses the same file name as loadPlaylist; the playlist is handed over by the static
        // setter before the service starts.
        Intent intent = new Intent("com.garvario.hakim2016.Audio83008.PlaylistManager.action.SAVE", null, this,
                Audio83008_PlaylistManager.class);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio83008_playlist.json");
        Audio83008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Blinks the elapsed time because the track is paused.
    static void startProgressBlink(Audio83008 activity) {

        if (activity.progressIndicator != null) {
            activity.progressIndicator.startBlinking();
        }
    }

    // Update the shuffle and repeat mode indicators.
    static void refreshIndicators(Audio83008 activity) {
        // Reads the stored modes rather than the playlist's, so the icons show what the
        // preferences hold.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Static bridge that plays track 0 of this screen's playlist.
     */
    static void playFirstTrack(Audio83008 activity) {
        activity.playTrack(0);
    }

    static boolean clearPendingPlaylistSync(Audio83008 activity) {
        activity.pendingPlaylistSync = false;
        return false;
    }

    static CacheManager clearCacheManager(Audio83008 activity) {
        activity.cacheManager = null;
        return null;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
		// The lifecycle helper runs before the superclass handles the press.
		ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

	// Handles the onClick event for the playback buttons and mode indicators.
	@Override
	public void onClick(View view) {

		// One listener serves the playback buttons and both indicator boxes registered in
		// onCreate, told apart by view id.
		if (view != null) {

			int itemId = view.getId();

            // Play
			if (itemId == R.id.play) {

				// Start service
				if (audioService != null) {

					// Set the playlist
					audioService.setPlaylist(playlist);

					// Resets the audio service to the idle state in which it can
                    // accept a new URI.
					audioService.saveState();

					// Create intent with service and index of current track.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// As in playTrack the playlist is handed over and state saved first, but
					// autoplay is left alone and nothing binds; without a playlist the service is
					// asked for track 0, otherwise for the current index.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex(); // current track
					}
					intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index);

					intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);

                    // Start service
					startService(intent);

				}
			} // Pause
			else if (itemId ==R.id.pause) {

				// Start service to pause
				if (audioService != null) {
					// Pause and stop are sent as intents with the service's own action strings;
					// both need a connected service.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} // Stop
			else if (itemId ==R.id.stop) {

				// Start service to stop
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} // Prev
			else if (itemId ==R.id.prev) {

			    // When the service plays this list it changes track itself; otherwise only the
			    // local current index moves and the rows redraw, with nothing played.
			    if (isPlayingFromPlaylist()) {
                    // Start service to prev
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
			    	playlist.moveToPrevious();
			    	// update list view to show new selection
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} // Next
			else if (itemId ==R.id.next) {

                if (isPlayingFromPlaylist()) {
                    // Start service to next
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
			    	playlist.moveToNext(TrackChangeReason.MANUAL);
			    	// update list view to show new selection
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} // Change shuffle
            else if (itemId == R.id.indicator_shuffle_box) {
                // Tapping toggles between sequential and shuffle, based on the stored mode.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } // Change repeat
            else if (itemId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    // Handles selections on the context menu that pops up when the user
    // touches and holds a track in the list view.
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Entries are added with the row position as item id and the action as group id, so the id
		// plus listOffset gives the playlist index. Example: the third row with offset 0 is index
		// 2.
		boolean result = false;
		int id = item.getItemId();

        // An id of -1 is not one of these entries and goes to the superclass.
        if (id != -1) { // from a context menu item

        	int index = id + listOffset;

        	switch (item.getGroupId()) {
		        case 1:
		        	// Set ringtone
                    if (ringtoneEnabled) {
		        	    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
		            // The entry is claimed even when its flag is off, so the superclass never sees
		            // it.
		            result = true;
		            break;
		        case 2:
		        	// Set notification
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
		            result = true;
		            break;
		        case 3:
		        	// Set alarm
                    if (alarmEnabled) {
		        	    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
		            result = true;
		            break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The share text describes the long-pressed row's item, not the
                            // playing track, and falls back to the app title when empty.
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {

                                // Get now playing text
                                String nowPlayingText = getNowPlayingText(item2);

                                String shareText = "";
                                if (nowPlayingText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, themeId));
                                } else {
                                    shareText = nowPlayingText;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    result = true;
                    break;
				case 6:
					// Track info
		        	if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.getTrackType().isLiveStream();
							// onPrepareDialog for id 3 reads trackInfoItem to choose the loader,
							// so it is set before showDialog.
							trackInfoItem = item2;
                            showDialog(3);
						}
					}
					result = true;
					break;
				case 11:
					// Download then play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Only cacheable items that are not live streams download. A bound
							// cache service is called directly; otherwise a DOWNLOAD intent starts
							// it, with AUTOPLAY true here and false for group 12.
							if (item2.isCacheable() && !item2.getTrackType().isLiveStream()) {
							    if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item2.getUri(), false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item2.getUri());
                                    intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
							}
						}
					}
				    result = true;
				    break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (item2.isCacheable() && !item2.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item2.getUri(), false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item2.getUri());
                                    intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
							}
						}
					}
				    result = true;
                    break;
				// Cancelling needs both a playlist and the bound cache service; there is no intent
				// path.
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
						}
					}
					result = true;
                    break;
				case 14:
					playTrack(index);
                    result = true;
                    break;
				case 15:
					playTrack(index);
                    result = true;
                    break;
			    case 16:
                    // Pause
			    	if (audioService != null) {
			    		// Pause and stop apply only when the row is the current track of the
			    		// playlist the service plays; other rows are claimed and ignored.
			    		boolean isCurrent = false; // if playing the current playlist
			    		if (playlist != null) {
			    			isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			    			if (isCurrent) {
			    				isCurrent = playlist.isCurrentIndex(index);
			    			}
			    		}
			    		if (isCurrent) {

                           audioService.saveState();
                           audioService.setAutoPlay(false);

                            // Start service
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                   audioService.getClass()));
			    		}
			    	}
				    result = true;
                    break;
			    case 17:
                    // Stop
			    	if (audioService != null) {
			    		boolean isCurrent = false; // if playing the current playlist
			    		if (playlist != null) {
			    			isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			    			if (isCurrent) {
			    				isCurrent = playlist.isCurrentIndex(index);
			    			}
			    		}
			    		if (isCurrent) {

                           audioService.saveState();
                           audioService.setAutoPlay(false);

                            // Start service
							startService(new Intent(audioService.getStopAction(), null, this,
							        audioService.getClass()));
			    		}
                    }
				    result = true;
                    break;
                case 18:
                    // Reset the track position to the beginning
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false; // if playing the current playlist
			    		isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			    		if (isCurrent) {
			    			isCurrent = playlist.isCurrentIndex(index);
			    		}
			    		// For the playing row the player seeks to 0 and the cached progress is
			    		// reset; for any other row only the cached progress is reset, which needs
			    		// the cache service.
			    		if (isCurrent) {
                           audioService.saveState();
                           audioService.setAutoPlay(false);
                           audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(index), 0);
                            }
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
			    		}
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(index), 0);
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
			    case 19:
					// Delete from cache
			    	if (playlist != null) {
			    		AudioItem item2 = playlist.getItem(index);
			    		if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", item2.getUri());
                                startService(intent);
                            }
			    		}
			    	}
				    result = true;
                    break;
			}
        }

        if (!result) {
		    result = super.onContextItemSelected(item);
        }

		return result;
	}

    // Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Setup order: layout and controls, listeners, action bar, background, restored dialog
		// state and flags, then the playlist, so the restored flags are known before the load
		// decision.
		super.onCreate(savedInstanceState);

        // Set content view
		setContentView(R.layout.audio_list);

		// Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
		    // The stub inflates music_controls; with NO_ID the inflated root keeps the id from its
		    // own layout.
		    musicControlsStub.setLayoutResource(R.layout.music_controls);
		    musicControlsStub.setInflatedId(View.NO_ID);
		    View controlsView = musicControlsStub.inflate();
		    if (controlsView != null) {
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // An unparsable color leaves the title's default color.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
		    } else {
		        musicControlsStub.setVisibility(View.GONE);
            }
        }

		// Set onClick listeners for playback buttons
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Repeat
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // -1 means no theme yet; it is resolved once and reused for the action bar and the share
        // text.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Set background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio83008_background_image);
        }

        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }

        // Dialog members that survive rotation
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote; a saved trackInfoItem means an info retrieval
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Member vars
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;
        // When PlaylistManager is idle, an expandable playlist is loaded, with a one-day limit or
        // zero when a track info dialog is being restored; otherwise the playlist is built from
        // the resource arrays and shown now.
        if (!Audio83008_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio83008_track_types,
                    R.array.Audio83008_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Load the playlist; reload it at once when a track info dialog is restored
                loadPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Create playlist from the track resources
                playlist  = new PlaylistExpander(this)
                        .setId("Audio83008/playlist_513425_499528_83008")
                        .setTracks(this, R.array.Audio83008_track_files,
                                R.array.Audio83008_track_titles,
                                R.array.Audio83008_track_descriptions,
                                R.array.Audio83008_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                // Refresh list
                refreshList(listView);
            }
        }
        else {
            // While PlaylistManager is busy, the flags are recomputed only on a fresh start and
            // kept from the saved state otherwise; the list fills when the manager's broadcast
            // arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio83008_track_types,
                        R.array.Audio83008_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress
            if (Audio83008_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the spinner; a load in progress does not.
                showRefreshProgress();
            }
        }

        // Control the music stream volume with hardware buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, contentLayout);

        ActivityTheme.apply(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
             lastRotation = display.getRotation();
        }
	}

    // Creates the audio list context menu.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);
	    // The cast holds because only the list view is registered for context menus.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Use list offset to calculate index
	    int index = info.position + listOffset;
	    // For an index outside the playlist this screen adds no entries.
	    if (playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem item = playlist.getItem(index);
    		if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
    		    // Each entry uses the row position as item id, so onContextItemSelected adds
    		    // listOffset again.
    		    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		    }
		    else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    if (ringtoneEnabled) {
		    	// The ringtone entry needs both the preference flag and a phone radio.
		    	if (hasTelephony()) {
			        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    	}
		    }
            if (notificationEnabled) {
			    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
			    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

            // TrackContextMenu adds the playback and cache entries, given the playlist, the index
            // and both services, either of which may still be null.
            TrackContextMenu.addPlaybackAndCacheEntries(menu, info.position, playlist, index,
                    audioService, audioCacheService);
	    }
	}

    // Dialog ids: 0 about, 2 track info, 3 getting track info.
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 3:
                // Id 3 shows an indeterminate wait dialog while the info is fetched; cancelling it
                // goes to GettingInfoCancelListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new GettingInfoCancelListener(this));
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio83008_TrackInfoOkListener(this))
                        .setOnCancelListener(new Audio83008_TrackInfoCancelListener(this))
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Creates the title bar items.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets its history file and an intent built when the menu is created.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // Only an expandable playlist keeps the refresh item; a spinner requested earlier is shown
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // Cancel any track info task
        if (trackInfoTask != null) {
            // A running info loader is cancelled, and the item and service references are dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Remove background image
        if (backgroundImage != null) {
            // Drawable references on the background view are cleared along with the view
            // reference.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

	// Handles the onListItemClick event for the playlist ListView.
	@Override
	protected void onListItemClick(ListView list, View view, int delta, long id) {

        // Calculate index
		int index = delta + listOffset;

        // A negative index is ignored, but the superclass still receives the click.
        if (index >= 0) {
        	playTrack(index);
        }

		// Call superclass handler
		super.onListItemClick(list, view, delta, id);
	}

	// Handles selections in the options menu.
	@SuppressWarnings("deprecation")
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		    case R.id.stop:
                // Start service to stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
				break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePlaylistPosition();
                expandPlaylist();
            	result = true;
            	break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
            	result = true;
            	break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave result false, so ActionBarHelper and the superclass are
                // also given the item afterwards.
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through like unhandled
                // items.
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
                // The row is the playlist index minus listOffset, and only a valid current index
                // of the list the service plays is scrolled to; otherwise a toast appears.
                if (playlist != null) {
                    AudioService service = audioService;

                    // The current track is selected when this list is playing.
                    if (service != null && isPlayingFromPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

        // Saving on every pause keeps the stored position current for refreshList.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Id 2 fills the info view; id 3 starts the retrieval whose result is shown there.
        if (id == 2) {
            // Set members from track info just retrieved
            if (showingTrackInfo) {
                // Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated
                // the view.
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text; every other field shows its
                        // heading, line and text when non-empty and hides all three otherwise.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll runnable runs after the dialog has laid
                                // out.
                                scroller.post(new Audio83008_ScrollRunnable(this, scroller));
                            }
                        }
                    }
                    else {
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
            }
        }
        else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                String mediaFile;

                // Loader choice: live streams get ItemInfoTask on the URI, assets get
                // MetadataLoader on an asset descriptor, and anything else gets UrlInfoTask on the
                // URI; each task is kept in trackInfoTask.
                if (item.getTrackType().isLiveStream()) {
                    // Start task to retrieve stream metadata
                    trackInfoItem = item;
                    Audio83008_StreamInfoDialogListener streamInfoDialogListener = new Audio83008_StreamInfoDialogListener(this, item);
                    ItemInfoTask itemInfoTask = new ItemInfoTask(streamInfoDialogListener);
                    trackInfoTask = itemInfoTask;
                    itemInfoTask.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Start async task to retrieve track metadata
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
                        trackInfoTask = metadataLoader;
                        try {

                            mediaFile = item.getUri();
                            String dataFolder = playlist != null ? playlist.getId()
                                    : "Audio83008/playlist_513425_499528_83008";
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3". A dialog restored before
                            // the playlist has loaded uses the screen's folder.
                            if (dataFolder != null && !"".equals(dataFolder)) {
                                mediaFile = dataFolder + "/" + mediaFile;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the task and item and posts an
                            // error report.
                            metadataLoader.execute(getAssets().openFd(mediaFile));

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ItemErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Start async task to get header data
                        UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoCallback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // With no item a no-item report is posted rather than run during dialog
                // preparation.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set shuffle checked item in submenu
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Check marks come from the stored modes each time the menu is shown; an unknown repeat
        // value marks OFF.
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat checked item in submenu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                RepeatMode current = getRepeatMode();
                int id;
                switch (current) {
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
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only an expandable playlist reloads: status EXPANDED expands again, SAVED loads the file
        // with a one-day limit, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio83008_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Start service to load playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	// Restores the list position.
	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        savedListState = state.getParcelable("listState"); // restored in onResume
    }

    @Override
    protected void onResume() {

    	super.onResume();

        // The parked list state is applied once and cleared, so a later resume does not jump back.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityLifecycleHelper.onResume(this);
	}

    @Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onSaveInstanceState(Bundle state) {

	    super.onSaveInstanceState(state);

        // Saved under listState for onRestoreInstanceState; the keys below match the ones onCreate
        // reads.
        savedListState = getListView().onSaveInstanceState();
        state.putParcelable("listState", savedListState); // restored in onRestoreInstanceState

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollArea = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollArea != null) {
                trackInfoScrollY = scrollArea.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Member vars
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // UI
        state.putString("StatusText", statusText);
	}

    /**
     * Brings the rows' cache states in line with the offline cache and the player, in the
     * background.
     */
    void startCacheSync() {
        // Any running sync is cancelled first; the new task receives the references held now,
        // which may be null before the services connect.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PendingTask(this, playlist, audioService, audioCacheService);
        cacheSyncTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

        // Load preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!bound && !bindRequested) {
            // bindRequested is set before binding, so another onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent startIntent = new Intent("com.garvario.hakim2016.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The offline cache is bound beside the player, for the rows and the cache entries. The
        // flag is set with the bind, so onStop also unbinds one still waiting for its connection.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver registers only while its field is null, and onStop clears the fields,
            // so each start registers once.
            IntentFilter filter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
            filter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvario.hakim2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
           audioServiceReceiver = new Audio83008_AudioServiceReceiver(this);

            // Register the broadcast receiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio83008_SetRingtoneReceiver(this);

            // Register the broadcast receiver
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio83008_PlaylistManagerReceiver(this);

            // Register the broadcast receiver
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a fresh start the service has not connected yet, so this leaves the bar disabled
        // until a later update.
        updateSeekBar();
    }

	@Override
	protected void onStop() {

        super.onStop();

        // Save the playlist unless PlaylistManager is already busy with it
        if (playlistExpandable && !Audio83008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

	    // Get rid of pending task
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }

        // Unbind service, or a bind still waiting for its connection
        if (bound || bindRequested) {
            // Clearing both flags lets the next onStart bind afresh.
            unbindService(audioServiceConnection);
            bound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }

        // Unregister ringtone service receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of references
        trackTitle = null;
		// The views are looked up again by updateSeekBar, setTrackTitle and resetProgress after a
		// restart.
		seekBar = null;

	    // Hides the spinner and drops any pending spinner request.
	    hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
	}

	@Override
    protected void onUserLeaveHint() {
    }
}
