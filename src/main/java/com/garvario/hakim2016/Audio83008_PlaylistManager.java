/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a cached playlist through PlaylistCache and checks its age, EXPAND rebuilds the current
 * playlist with tracks from string-array resources via PlaylistExpander and can then save it, and
 * SAVE writes the current playlist through PlaylistCache. Every status change goes through
 * setStatus, which persists it in private shared preferences so the static readStatus helpers can
 * answer from any component without the service instance. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which SAVE and EXPAND read, so one of those must have set it
 * first. A CANCEL intent takes effect in onStartCommand on the main thread by setting flags that
 * the worker checks between steps.
 */
package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio83008_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it
     * only when they produce a playlist and were not cancelled, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the current cache task while onStartCommand and
     * onDestroy on the main thread mark it cancelled.
     */
    private volatile PlaylistCache store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker checks it after loading, and
     * before and after expanding.
     */
    private volatile boolean cancelled;

    public Audio83008_PlaylistManager() {
        super("Audio83008_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the cache loads and is fresh enough. A cancelled store leaves the status
     * at LOADING, and the caller checks for cancellation; a failed one sets ERROR_LOADING. If
     * max_age is 0 or less there is no age limit.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        store = new PlaylistCache();
        if (store != null) {
            try {
                // Taken before load so that the time spent reading the cache does not count toward
                // its age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - store.timestamp;
                    // With the default one-day limit of 86,400,000 ms, a cache stamped two hours
                    // earlier has age 7,200,000 and is FRESH, and one stamped 25 hours earlier is
                    // STALE; a negative age, from a timestamp later than now, is STALE unless the
                    // limit is disabled.
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing cache file is reported as NOT_FOUND rather than as an error, and the
                // caller turns the null result into a PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes; with no stored value the result
        // stays UNKNOWN.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvario.hakim2016.Audio83008.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs the stored string to be a PlaylistStatus constant name, which
                // holds for values written by setStatus.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException from save leaves saved false and ends in ERROR_SAVING
     * plus an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && ! "".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                store = new PlaylistCache(playlist);
                if (store == null) {
                    return;
                }
                try {
                    store.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so the
     * stored value is in place before the caller's next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.garvario.hakim2016.Audio83008.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The current status name lets receivers tell ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart; filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state this service
     * recorded even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
    This is called when all queued intents have been processed by onHandleIntent. Cancel any task here.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the cache write can finish; a load task
        // that is pending or running is.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if ((store.isPending()) || (store.isRunning())) {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, if it has not finished.
        if ((expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvario.hakim2016.Audio83008.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent carries no age limit; a value of 0 or less
                // disables the limit in loadPlaylist.
                final long max_age = intent.getLongExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ( (filename == null) || ("".equals(filename)) ) {
                    // Filename is required
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation outranks the load result: even a playlist that was read is
                    // dropped and CANCELLED_LOADING is reported.
                    if ( (cancelled) || ( (store != null) && (store.isCancelled()) ) || ( (expander != null) && (expander.isCancelled()) ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so receivers learn why nothing was loaded.
                            notLoadedIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; without one the outer else
                // branch reports ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist0 = currentPlaylist;
                String playlist_id = null;
                if (playlist0 != null) {
                    playlist_id = playlist0.getId();
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResourceId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
                    // An empty filename forces save_after to false whatever the extra says; a null
                    // filename keeps the extra's value, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save_after = (("".equals(filename)) ? false : intent.getBooleanExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist;
                    String[] filePathnames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    final Resources resources;

                    playlist = null;

                    // A CANCEL that arrived before this point skips the build and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist0.getId());
                    } else if ((playlist0 != null) && ((resources = getResources()) != null)) {
                        expander = new PlaylistExpander(playlist0.getId(), playlist0.getName());
                        if (expander != null) {
                            filePathnames = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The rebuilt playlist takes the source's id, name, description,
                            // artwork, category and creation time, and its tracks from the four
                            // string arrays.
                            playlist = expander.setDescription(playlist0.getDescription()).setArtwork(playlist0.getArtwork()).setCategory(playlist0.getCategory()).setCreationTime(playlist0.getCreationTime())
                                    .addTracks(filePathnames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build because onStartCommand or onDestroy can cancel the
                    // expander while it runs; any built playlist is then discarded.
                    if ( (expander != null) && (expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, playlist_id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.garvario.hakim2016.Audio83008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(expandedIntent);
                                // Saving starts only after the expanded playlist has been
                                // published and broadcast, so the status moves EXPANDED, SAVING,
                                // then SAVED or ERROR_SAVING.
                                if (save_after) {
                                    savePlaylist(playlist, filename);
                                }
                            }
                        } else if (!cancelled) {
                            // Reached only when cancelled is false; the early cancellation branch
                            // has already sent its own CANCELLED_EXPANDING broadcast, so none is
                            // repeated here.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            playlist = null;
                            broadcastError(null, playlist_id);
                        }
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.action.SAVE".equals(action)) {
                // Marking SAVING before the call makes isSavingOrExpanding true and keeps
                // onDestroy from cancelling the cache task during the write.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME"));
            } else if ("com.garvario.hakim2016.Audio83008.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
        // running on the worker instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvario.hakim2016.Audio83008.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any cache or expander task
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
