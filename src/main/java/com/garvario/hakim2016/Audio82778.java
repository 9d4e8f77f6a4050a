/*
 * A list screen for one fixed set of audio tracks that controls a separately running AudioService
 * player and an AudioCacheService offline cache. onStart binds both services and registers three
 * broadcast receivers, which update the seek bar, the title line and the list rows. onStop undoes
 * each binding and registration, and for an expandable list it first saves the playlist. If the
 * list is not expandable, onCreate builds the playlist directly from the R.array track resources.
 * Otherwise Audio82778_PlaylistManager loads or expands it and hands it back through
 * PlaylistManagerReceiver. Playback commands reach the service as intents carrying a track index.
 * Shuffle and repeat modes live in the "com.garvario.hakim2016.AudioActivity" preferences and are
 * copied into both the local playlist and the service's playlist.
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
 * onCreate wires the transport and mode controls to onClick. The context menu and the options menu
 * reach the player and the cache through the handlers below.
 */
public class Audio82778 extends SherlockListActivity implements View.OnClickListener {    
    /**
     * A value of -1 means the theme has not been resolved yet. onCreate fills it once from
     * ActionBarHelper, and it is reused for the action bar and for the share fallback text.
     */
    int themeId = -1;
    private TextView trackTitleView;
    private TextView timeTotal;
    /**
     * This is the vertical scroll offset of the track info dialog's scroll view. It is saved under
     * "TrackInfoScrollY" only while that dialog is showing, and onCreate reads it back with a
     * default of 0.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are filled into the info dialog by onPrepareDialog. Each null or
     * empty value hides its heading, divider line and text view. They survive recreation under the
     * "TrackInfo…" keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * This view is inflated once, when the info dialog is first created, and stays null until
     * then. onPrepareDialog and onSaveInstanceState look up the dialog's fields through it.
     */
    private View trackInfoView;
    /**
     * This is the item whose details are being fetched. Context menu group 6 sets it before
     * showing the progress dialog, and it is saved under "GettingTrackInfo" so the fetch resumes
     * after recreation. It is cleared when an asset cannot be opened and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * This holds whichever info loader onPrepareDialog started, so that onDestroy can cancel it.
     */
    TrackInfoLoader loadTask;
    /**
     * True when the track resources need Audio82778_PlaylistManager to build the list. It decides
     * three things: whether onCreate loads or builds the list, whether onRestart re-syncs, and
     * whether onStop saves.
     */
    private boolean playlistExpandable = false;
    /**
     * bindListAdapter checks this flag and clears it. When the flag is set, that method may start
     * track 0 on the service.
     */
    boolean pendingPlaylistSync = false;
    private boolean retaining = false;
    /**
     * The list view's scroll and selection state. onRestoreInstanceState stores it and onResume
     * applies it and clears it, so it is applied once, after the adapter is in place.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null before the options menu exists, and also when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the item is available. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu. It is set only for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Adding this to a list position gives a playlist index, as in the context menu and list
     * clicks. Subtracting it from an index gives the list position, as in "goto current track".
     */
    private int listOffset;
    private PlayerType playerType = PlayerType.STREAM; 
    Playlist playlist;
    /**
     * At most one cache sync task runs at a time. startCacheSync cancels the previous one and
     * onStop cancels the last one.
     */
    private PendingTask cacheSyncTask;
    AudioService audioService;
    AudioCacheService audioCacheService;
    TextView timeCurrent;
    SeekBar seekBar;
    /**
     * binding marks a bindService call that has been made but not yet undone. onStart skips a new
     * bind while either flag is set, and onStop unbinds and clears both flags.
     */
    boolean bound = false;
    private boolean binding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags gate both the creation of the ringtone, notification, alarm and share context
     * entries and the handling of those entries.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    boolean blinkVisible = false;
    private final Handler handler = new Handler();
    static boolean firstLaunch = true;
    /**
     * This helper is static, so it is shared by every instance of the screen. onCreate asks it
     * whether the action bar's home-as-up is used.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    CacheManager cacheManager;
    private ImageView backgroundImage;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", and AudioServiceReceiver compares it with the no_track string.
     */
    String statusText;
    /**
     * Set as soon as the cache bind is requested, not when the connection arrives. onStop
     * therefore also unbinds a cache connection that is still pending.
     */
    boolean cacheServiceBound;
    /**
     * One toast is created lazily and reused by showToast, so a new message replaces the text of
     * the toast on screen instead of queueing another one.
     */
    private Toast toast = null;
    private int rotation = -1;
    private ServiceConnection audioConnection = new Audio82778_AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio82778_CacheServiceConnection(this);
    /**
     * AudioServiceReceiver and PlaylistManagerReceiver start this indicator's blinking while the
     * player is paused and stop it for the other states.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio82778_BlinkTask(this));
    /**
     * refreshControls posts this runnable on the seek bar one second later, but only while the
     * service reports that it is playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);
    
    /**
     * Builds the share text for one item inside R.string.listening_to. A null item gives an empty
     * description. An item with no title uses its location alone, without the extras or the
     * appended location.
     */
    private String describeItem(AudioItem item) {
        String itemDescription;
        
        if (item != null) {
            itemDescription = item.getTitle();
            if (itemDescription == null || itemDescription.length() <= 0) {
                itemDescription = item.getUri();
                if (itemDescription == null || itemDescription.length() <= 0) {
                    itemDescription = "";
                } else {
                    itemDescription = item.getUri(); // Fall back to the location
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty, and the present parts are joined with ", ". For example, title
                // "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
                if (showArtist || showAlbum || showYear) {
                    itemDescription = itemDescription + " (";
                    if (showArtist) {
                        itemDescription = itemDescription + artist;
                        if (showAlbum) {
                            itemDescription = itemDescription + ", " + album;
                        }
                        if (showYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else if (showAlbum) {
                        itemDescription = itemDescription +  album;
                        if (showYear) {
                            itemDescription = itemDescription + ", " + year;
                        }
                    } else { // implies showYear
                        itemDescription = itemDescription + year;
                    }
                    itemDescription = itemDescription + ")";
                }
                if (item.includesUriInShare()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.getUri();
                }
            }
        } else {
            itemDescription = "";
        }
        
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Checks conditions in order and stops at the first failure, showing a long toast: external
     * storage mounted, a playlist present, a valid index, and then an item that is not a live
     * stream. Only then does it hand the item, the playlist id and the type to SetRingtoneService.
     * The outcome comes back as a broadcast to SetRingtoneReceiver. ringtoneType must be one of
     * the three RingtoneManager types, because ringtoneTypeName throws for any other value.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem item;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                        intent.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in
     * milliseconds. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     * PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAge) {
        final Intent serviceIntent = new Intent("com.garvario.hakim2016.Audio82778.PlaylistManager.action.LOAD", null,
                this, Audio82778_PlaylistManager.class);
        // This is the same PLAYLIST_FILENAME that persistPlaylist and expandPlaylist write, so a
        // load reads back what those saved.
        serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", Audio82778.PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on the first call. Later calls swap the new playlist into the existing
     * adapter so the list keeps its adapter. The method then restores the scroll position and, if
     * a sync is pending, may start playback. A null list view makes it do nothing.
     */
    void bindListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio82778));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences appPreferences = getPreferences(MODE_PRIVATE); 
            if (appPreferences != null) {
                // These keys are written by saveListPosition into the activity's own preferences
                // file, not the shared mode preferences. With no saved values, the list returns to
                // row 0 at offset 0.
                final int listIndex = appPreferences.getInt("listIndex", 0);
                final int listTop = appPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service asks for auto-play, or when it is already
                // playing or paused on a different playlist. If it is active on this same list,
                // nothing restarts.
                if (audioService.shouldAutoPlay() || (audioService.isPlaybackActive() && !sameList)) {
                    playTrack(0);
                }
                pendingPlaylistSync  = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE, including the default arm, shows the off drawable. A missing
     * indicator view makes this do nothing.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist first, reshuffling it for SHUFFLE, and then to the
     * service's playlist. Order matters here: the service list is reshuffled only when its order
     * differs from the freshly shuffled local list. When both hold the same order, the second
     * shuffle is skipped and the two stay aligned. With no local playlist, the service list is
     * always reshuffled.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist mediaPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mediaPlaylist != null) {
            mediaPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !mediaPlaylist.hasSameOrder(playlist) : true)) {
                mediaPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name with a synchronous commit, and getPlaylistMode reads it back.
        // The shared file is separate from the activity's private preferences used for the list
        // position.
        final SharedPreferences appPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE); 
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the on-screen shuffle and repeat boxes produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist independently, either of which may be
     * missing. It then refreshes the indicator, stores the mode name for getRepeatMode, and shows
     * the message if there is one.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
           audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences appPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE); 
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown and play is hidden only when the caller reports playing and the service holds
     * this screen's playlist. In every other case play is shown. The buttons are looked up lazily
     * because onCreate may not have found them.
     */
    void updatePlayPause(boolean isMine) {
        boolean myPlaylist = isMine && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (myPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (myPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the location is non-empty, and a file exists
     * at the path the cache service maps it to.
     */
    boolean isCached(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Needs the list adapter to be set, because the item is read through it. The method makes this
     * list the service's playlist, saves the service state, turns off auto-play, and sends the
     * play action with the index.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.saveState();
           audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next refreshControls call copy the
            // service's now-playing text into the title. setTrackTitle then finds the view again.
            trackTitleView = null;
            // When the screen is not yet bound, the play intent itself is used to bind. Otherwise
            // the controls are refreshed at once against the connected service.
            if (!bound) {
                binding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setTimeTotal(String timeText) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    void setTimeCurrent(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared later.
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
     * Builds a playlist that holds only an id, the modes and an owner, and passes it to the
     * manager through the static setPlaylist before starting the EXPAND service. The manager then
     * fills in the tracks from the four resource arrays. The refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING reaches PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.garvario.hakim2016.Audio82778.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio82778_PlaylistManager.class);
        // This local variable shadows the field. The screen's playlist field changes only when the
        // receiver takes the expanded list.
        final Playlist playlist = new PlaylistExpander(this)
            .setId(PLAYLIST_SPEC)
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(this.getClass().getName())
            .build();
        if (playlist != null) {
            Audio82778_PlaylistManager.setPlaylist(playlist);
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio82778_track_files);
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio82778_track_titles);
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio82778_track_descriptions);
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio82778_track_types);
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", Audio82778.PLAYLIST_FILENAME);
            // With this flag set, the expanded list is written to PLAYLIST_FILENAME, so a later
            // startLoadPlaylist can reuse it.
            serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showRefreshing();
        } else {
            // If the builder gives no playlist, the current list is rebound so the screen still
            // shows whatever it already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }            
    }

    /**
     * The stored preference wins, with OFF when the key is absent. Enum.valueOf never returns null
     * and throws on an unknown name, so the fallback to the playlist, the service and then OFF
     * runs only if getSharedPreferences itself returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences appPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            mode = RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode(); 
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works the same way as getRepeatMode, with SEQUENTIAL as both the preference default and the
     * final fallback.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences appPreferences = getSharedPreferences("com.garvario.hakim2016.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            mode = PlaylistMode.valueOf(appPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge, which is negative when
     * the row is partly scrolled off. bindListAdapter restores them through setSelectionFromTop.
     * For example, row 5 with its top at -20 reopens with row 5 twenty pixels above the list's top
     * edge. The player state and current track are stored alongside when a playlist exists.
     */
    private void saveListPosition() {
        final int listPosition = getListView().getFirstVisiblePosition();
        final View listTopView = getListView().getChildAt(0);
        final int listTop = (listTopView == null ? 0 : listTopView.getTop());
        final SharedPreferences appPreferences = getPreferences(MODE_PRIVATE); 
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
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
     * The service counts as playing this list when its playlist passes isSamePlaylist against the
     * local one. A missing service or playlist gives false.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            ? playlist.isSamePlaylist(audioService.getPlaylist())
            : false;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only an explicit
     * PHONE_TYPE_NONE blocks ringtone use.
     */
    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            hasService = true;
        } else {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Chooses the share text in priority order. First comes the service's now-playing text,
     * skipping the no_track placeholder, plus the item's location when that item asks for it. Next
     * comes the local current item through describeItem. If the text is still empty, the app title
     * is used. The result is a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String itemDescription = "";
        if (audioService != null && audioService.isTrackLoaded()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                itemDescription = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.includesUriInShare()) {
                if (itemDescription.length() > 0) {
                    itemDescription += " ";
                }
                itemDescription += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            itemDescription = describeItem(playlist.getCurrentItem());
        }
        if (itemDescription.length() == 0) {
            itemDescription = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        }

        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
        return shareIntent;
    }

    /**
     * Before the menu exists, the request is only recorded in refreshSpinning, and
     * onCreateOptionsMenu replays it. Once the menu exists, the progress view is shown at once and
     * the flag is cleared.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    final void hideRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. The bar is enabled
     * only while the service plays this list. A value of -1 from the service's position or
     * duration is shown as "0:00".
     */
    final void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int seekMax = audioService.getDuration();
                    if (seekMax != -1) {
                        setTimeTotal(TimeFormatter.format(seekMax));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress updater is posted only while playing, so a paused or
                        // stopped track leaves the bar still.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each refresh. The play and pause buttons then
                // follow the service's current playing flag.
                seekBar.setOnSeekBarChangeListener(new Audio82778_SeekListener(this));
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            } 
        }
    }

    /**
     * The playlist is handed to the manager through the static setPlaylist before the SAVE service
     * starts, because the intent carries only the file name.
     */
    final void persistPlaylist() {
        final Intent serviceIntent = new Intent("com.garvario.hakim2016.Audio82778.PlaylistManager.action.SAVE", null,
                this, Audio82778_PlaylistManager.class);
        serviceIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", Audio82778.PLAYLIST_FILENAME);
        Audio82778_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The lifecycle helper sees the back press before the default handling finishes the
        // activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play resumes at this list's current index, or at 0 when there is no playlist. The
            // playlist and saved state are handed over first so the service plays from this list.
            if (id == R.id.play) {
                if (audioService != null) {
                   audioService.setPlaylist(playlist);
                   audioService.saveState();
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                           audioService.getClass());
                    intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, and no playback
                // starts.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                           audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                           audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackChangeReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between the two modes. The repeat box cycles through
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each change.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); 
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); 
                }
            } else if (id == R.id.indicator_repeat_box) {
               final RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode) {
               case OFF:
                   setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                   break;
               case ONE_TRACK:
                   setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                   break;
               case ALL_TRACKS:
                   setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                   break;
               }
            }
        }
    }

    /**
     * The menu item id is the list position given in onCreateContextMenu, and adding listOffset
     * makes it a playlist index. The group number selects the action: 1 to 3 set sounds, 4 shares,
     * 6 shows info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 restarts from zero, and 19 deletes a cached file. An id of -1 or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int index = itemId + listOffset;
            switch (item.getGroupId()) {
            case 1:
                if (allowRingtone) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (allowNotification) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (allowAlarm) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemDescription = describeItem(audioItem);
                            // The app-title text replaces the description only when it is empty.
                            // The resulting intent goes straight to startActivity without a
                            // chooser.
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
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
            case 14:
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the track the service is
                    // currently on for this list. Any other row is ignored.
                    boolean sameListAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameListAndTrack) {
                       audioService.saveState();
                       audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(
                               audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameListAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameListAndTrack) {
                       audioService.saveState();
                       audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(
                               audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // For the current track, the service seeks to 0 and the cached progress is reset.
                // For any other row, only the cached progress is reset, and that requires a
                // connected cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false; 
                    boolean sameListAndTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameListAndTrack) {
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
                    if (updated) {
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A connected cache service deletes the file directly. Otherwise a DELETE
                        // intent starts the cache service with the location.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            final Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getTrackType().isLiveStream();
                        // The fetch is started from onPrepareDialog, which reads pendingItem while
                        // the progress dialog is being shown.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads apply only to cacheable items that are not live streams. The third
                    // requestDownload argument matches the AUTOPLAY extra sent on the unbound
                    // path: true for group 11 and false for group 12.
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.garvario.hakim2016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters in this method. The controls must be inflated before their buttons are looked
     * up. The saved state must be restored before deciding whether to load or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from the music_controls layout,
            // which later findViewById calls rely on.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If the stub inflates nothing, it is hidden, and the lookups below then find no
            // controls and skip them.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The theme is resolved only once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        boolean trackInfoPending = false;

        final ListView lv = getListView();
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio82778_background_image);
        } 
        
        View frostingView = (View) findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB 0x7F333333 lays a roughly half-opaque dark grey over the background image.
            frostingView.setBackgroundColor(0x7F333333);
        }
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is pending when a fetch was running or the info dialog was open. This
            // forces the playlist load below to accept no cached file age.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false; 

        // A load or expand already running, as after a rotation, is not restarted. Its broadcast
        // delivers the list. The flags are recomputed only on a fresh start, since otherwise they
        // were restored above. The spinner is shown only for an expand.
        if (Audio82778_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio82778_track_types,
                        R.array.Audio82778_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio82778_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio82778_track_types, R.array.Audio82778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info involved, a saved file up to a day old is
                // accepted. Otherwise a max age of 0 is passed.
                startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A list that does not need the manager is built directly from the four resource
                // arrays and bound at once.
                playlist = new PlaylistExpander(this)
                    .setId(PLAYLIST_SPEC)
                    .setTracks(this, R.array.Audio82778_track_files,
                                R.array.Audio82778_track_titles,
                                R.array.Audio82778_track_descriptions, R.array.Audio82778_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
                bindListAdapter(lv);
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityTheme.apply(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Valid indices get entries and others get none. Each entry's item id is the raw list
        // position, which onContextItemSelected turns back into an index. The ringtone entry also
        // needs phone service, and an item that cannot be read gets a generic header and no info
        // entry.
        final int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }

            TrackContextMenu.addPlaybackAndCacheEntries(menu, info.position, playlist, index,
                    audioService, audioCacheService);
        }
    }

    @Override
    protected Dialog onCreateDialog(int item) {
        Dialog dialog;

        switch (item) {
        case ABOUT_DIALOG:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
            dialog = progressDialog;
            break;
        case TRACK_INFO_DIALOG:
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field because onPrepareDialog fills its fields on
            // each showing.
            trackInfoView = (View) inflater.inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
            trackInfoBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this));
            dialog = trackInfoBuilder.create();
            break;
        default:
            dialog = super.onCreateDialog(item);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share intent is built when the menu is created, so it describes what was
                // playing at that moment. Choices are ranked in "share_history.xml".
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    final Intent intent = createShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshItem must be assigned before showRefreshing runs, so that it takes the menu-item
        // path and clears the pending flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshing();
            } 
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader and dropping the drawables lets the task and the background bitmap
        // be released with the destroyed activity.
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int index = position + listOffset;
        // Negative indices are ignored. A click on a valid row starts that track through
        // playTrack.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Shuffle items return unhandled after setting the mode, and repeat items do so only when
        // there is no playlist. Those items then also reach ActionBarHelper and the superclass.
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new  Intent(
                       audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so the list rebound by
            // PlaylistManagerReceiver reopens at the same place.
            saveListPosition();
            expandPlaylist();
            break;
        case R.id.share:
            startActivity(createShareIntent());
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                final AudioService service = audioService;

                // The current track is selected when this list is playing.
                if (service != null && isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // The break skips the "no current track" toast, which is shown only when this
                    // list is not the one playing or its index is invalid.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        boolean allHandled = true;
        if (!handled) {
            allHandled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item); 
        }
        return allHandled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Saving here lets bindListAdapter return to the same rows when the screen comes back.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int item, Dialog dialog) {
        super.onPrepareDialog(item, dialog);
        if (item == TRACK_INFO_DIALOG) {
            // The fields are filled only when the info dialog is meant to be showing and its view
            // exists. For artist, album, year, shoutcast and description, a null or empty value
            // hides the heading, line and text together. A missing title shows track_has_no_title
            // instead.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog's layout,
                            // when the scroll view has content to scroll.
                            scrollView.post(new TrackInfoScrollRestorer(this, scrollView));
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
        } else if (item == TRACK_INFO_PROGRESS_DIALOG) {
            // Each preparation of the progress dialog starts a loader. Live streams use
            // ItemInfoTask on the URI, assets use MetadataLoader on an asset file descriptor, and
            // any other item uses UrlInfoTask.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.getTrackType().isLiveStream()) {
                    pendingItem = pending;
                    final Audio82778_StreamInfoDialogListener callback =
                        new Audio82778_StreamInfoDialogListener(this, pending);
                    final ItemInfoTask task = new ItemInfoTask(callback);
                    loadTask = task;
                    task.execute(pending.getUri());
                } else {
                    pendingItem = pending;
                    final Audio82778_TrackInfoDialogListener callback = new Audio82778_TrackInfoDialogListener(this, pending);
                    if (pending.isAsset()) {
                        final MetadataLoader metadataLoader = new MetadataLoader(callback);
                        loadTask = metadataLoader;
                        try {
                            String path = pending.getUri();
                            String audioFolder = playlist != null ? playlist.getId() : PLAYLIST_SPEC;
                            // Asset locations are relative to the playlist's audio folder when one
                            // is set: folder "audio" and location "a.mp3" open "audio/a.mp3". A
                            // dialog restored before the playlist has loaded uses the screen's folder.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            final AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            metadataLoader.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorNotifier(this, pending));
                            }
                        }
                    } else {
                        final UrlInfoTask currentTask = new UrlInfoTask(callback);
                        loadTask = currentTask;
                        currentTask.execute(pending.getUri());
                    }
                }
            } else if (handler != null) {
                // When there is nothing to fetch, NoTrackInfoNotifier is likewise posted to run
                // after this method.
                handler.post(new NoTrackInfoNotifier(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat sub-items follow the stored modes, each time the menu is
        // about to show.
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleItem = shuffleMenu.findItem(
                        getPlaylistMode() == PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                final int itemId;
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                final MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the screen re-syncs with the manager's last status. EXPANDED
        // triggers a fresh expand, and SAVED reloads a file up to a day old. Any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            final PlaylistStatus status = Audio82778_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The state is kept until onResume, when the list has its adapter and can take it.
        listState = state.getParcelable("listState");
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
        retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The keys written here mirror the ones onCreate reads. The scroll offset is written only
        // while the info dialog is showing, so in other cases onCreate falls back to 0.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Brings the rows' cache states in line with the offline cache and the player, in the
     * background.
     */
    void startCacheSync() {
        // The previous task is cancelled first, so that only one sync works on the list at a time.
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
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound with the START action and PLAYER_TYPE 0. binding is set before the
        // call, so repeated onStart calls do not bind twice.
        if (!bound && !binding) {
            binding = true;
            final Intent startIntent = new Intent("com.garvario.hakim2016.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.garvario.hakim2016.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The offline cache is bound beside the player, for the rows and the cache entries. The
        // flag is set with the bind, so onStop also unbinds one still waiting for its connection.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so the registrations pair one to one.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garvario.hakim2016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvario.hakim2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvario.hakim2016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvario.hakim2016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvario.hakim2016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
           audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvario.hakim2016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver  == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvario.hakim2016.Audio82778.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are refreshed against the current service reference. The connection objects
        // run once the bind completes.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so two writes to the same file are not started.
        if (playlistExpandable) {
            if (!Audio82778_PlaylistManager.isSavingOrExpanding(this)) {
                persistPlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is unbound too.
        if (bound || binding) {
            unbindService(audioConnection);
            bound = false;
            binding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        // The cached views are cleared so they are looked up again after a restart. The spinner is
        // stopped because the receiver that would stop it is now unregistered.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Name given to every playlist this activity builds; isSamePlaylist comparisons against the
     * service's playlist depend on it.
     */
    private static final String PLAYLIST_SPEC = "Audio82778/playlist_513425_499528_82778";
    /**
     * The one file that load, save and expand-with-save all use, so each reads what the others
     * write.
     */
    private static final String PLAYLIST_FILENAME = "Audio82778_playlist.json";
    /**
     * These dialog ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int ABOUT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
}
