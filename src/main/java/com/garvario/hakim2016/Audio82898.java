/*
 * Lists one playlist of audio tracks, starts playback of a tapped row and runs a task that checks
 * which tracks are in this screen's cache. On create it asks a playlist manager service to load a
 * JSON playlist, and the result comes back by broadcast to a receiver that is built with this
 * activity. onStart binds the audio and cache services and registers that receiver, and onStop
 * undoes all three, so the service fields are null outside that span. The cache sync starts only
 * when both the playlist and the cache service are present, and whichever arrives last starts it.
 */
package com.garvario.hakim2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

public class Audio82898 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch = true;

    /**
     * Bundle key for the list view's saved scroll state.
     */
    private static final String LISTSTATE = "listState";

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private Audio82898_PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from its playlist manager's broadcasts and its service connections; its cache sync
     * task reads them.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * At most one sync task is kept, and a replaced one is cancelled first.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the restored scroll state until a playlist is shown, then is cleared so later reloads
     * don't jump back.
     */
    private Parcelable listState;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only if the bound service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            // The cache file is switched before any sync, so cached paths resolve against this
            // screen's file.
            audioCacheService.switchCache("Audio82898_cache.dat");
            // If the playlist came first, the sync starts here; otherwise showPlaylist starts it.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * True only when the cache service is bound, the uri is non-empty and the cache file exists.
     */
    boolean isTrackCached(String uri) {
        // The null and length checks come first, so an empty uri such as "" returns false without
        // asking the service for a path.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
        ActionBarHelper.applyTheme(this, actionBar, ActionBarHelper.getThemeId(this));
        // Loading is asynchronous, so the playlist stays null, and taps do nothing, until the
        // manager broadcasts its result.
        Intent intent = new Intent("com.garvario.hakim2016.Audio82898.PlaylistManager.action.LOAD", null, this,
                Audio82898_PlaylistManager.class);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82898_playlist.json");
        startService(intent);
    }

    /**
     * Builds the playlist again from this screen's arrays, through its manager, which saves it.
     */
    void expandPlaylist() {
        // The rebuilt playlist is handed to the manager before the expand request is sent.
        Audio82898_PlaylistManager.setPlaylist(new PlaylistExpander(this)
                .setId("Audio82898/playlist_513425_499528_82898").setOwner(getClass().getName()).build());
        Intent intent = new Intent("com.garvario.hakim2016.Audio82898.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio82898_PlaylistManager.class);
        // Only resource ids of the four arrays go in the intent, and the service reads the arrays
        // itself.
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio82898_track_files);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio82898_track_titles);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio82898_track_descriptions);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio82898_track_types);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", "Audio82898_playlist.json");
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Shows the manager's playlist, back at the kept scroll position, and syncs its cache states.
     */
    void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // A new adapter is made for each playlist the manager delivers.
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row));
        // The saved state is applied here because the list has no rows when onRestoreInstanceState
        // runs.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        startCacheSync();
    }

    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) may interrupt the older task's thread, which stops a sync over a
                // replaced playlist.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task gets its activity through this field, which must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding is asynchronous, so audioService and audioCacheService stay null until their
        // connections are called back.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter(
                "com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each start to match the unregister in onStop.
        playlistManagerReceiver = new Audio82898_PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cacheSyncTask != null) {
            // The task is cancelled and dropped, so a later start makes a new one.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unregisterReceiver(playlistManagerReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        // Android calls onServiceDisconnected only when a service dies, not on unbind, so the
        // fields are cleared here.
        audioService = null;
        audioCacheService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable(LISTSTATE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the scroll position under LISTSTATE so a recreated screen can return to it.
        bundle.putParcelable(LISTSTATE, getListView().onSaveInstanceState());
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Both the playlist and the audio service must be ready, and a tap before then only
        // reaches super.
        if (playlist != null && audioService != null) {
            // The index is set and the service state saved before the play intent, so the service
            // holds the same playlist the intent refers to; tapping the third row sends
            // TRACK_INDEX 2.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.saveState();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", position);
            startService(intent);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper is tried first, and super handles the item only if the helper returns false.
        return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The screen shows no controls, so no view sends it clicks.
     */
    @Override
    public void onClick(View view) {
    }
}
