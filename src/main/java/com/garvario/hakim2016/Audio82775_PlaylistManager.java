/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, keeping the result in a process-wide static playlist and reporting each outcome by
 * broadcast. Each step's status is written to shared preferences, so other components can ask
 * through readStatus and the is... helpers what the service is doing without binding to it. A load
 * reads a cached playlist file and rejects it when it is older than the allowed age. An expand
 * builds a new playlist from the current one plus tracks named by resource arrays, and can then
 * save it. A cancel request is caught in onStartCommand on the main thread, where it marks the
 * running tasks cancelled.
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

public class Audio82775_PlaylistManager extends IntentService {
    /**
     * Actions a caller sets on the start intent; each one selects a branch of onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.garvario.hakim2016.Audio82775.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.garvario.hakim2016.Audio82775.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garvario.hakim2016.Audio82775.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garvario.hakim2016.Audio82775.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent back, all with the default category; ERROR and
     * PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.garvario.hakim2016.Audio82775.PlaylistManager.broadcast.ERROR";

    /**
     * Request extras: the file name for load and save, the maximum age for load, and the ids of
     * string array resources for expand.
     */
    public static final String EXTRA_FILENAME = "com.garvario.hakim2016.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras set only on outgoing broadcasts: the status name and the id of the playlist an expand
     * worked on.
     */
    public static final String EXTRA_STATUS = "com.garvario.hakim2016.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status lives in this preference file under this key, so readStatus gives the same answer
     * to any component in the app.
     */
    public static final String PREFERENCES_NAME = "com.garvario.hakim2016.Audio82775.PlaylistManager";
    public static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Shared by every instance in the process; set by a successful load or expand, read by expand
     * and save, and read by callers through getPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistCache store;
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel request; nothing in this class clears it, so later requests on the same
     * instance also see it.
     */
    private volatile boolean cancelled;

    public Audio82775_PlaylistManager() {
        super("Audio82775_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when the key has never been written; otherwise the stored name is turned back
     * into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
            String statusName = preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(statusName);
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the cache file loaded and is fresh; otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and
     * leaves the status as it was. Example: with maxAgeMS of one day (86,400,000) and a file
     * stamped 90,000,000 ms before the request, the age exceeds the limit, so the result is STALE.
     * A timestamp in the future gives a negative age, which is also STALE. A maxAgeMS of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist p = null;

        store = new PlaylistCache();
        if (store != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count towards
                // the age.
                long requestTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = requestTime - store.timestamp;
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Needs a playlist and a non-empty file name. If either is missing, or writing throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast follows. On success the
     * status is SAVED and PLAYLIST_SAVED is broadcast with the file name.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistCache(p);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step. commit writes synchronously on the calling
     * thread, so a broadcast sent afterwards sees the new status.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so setStatus must come first. The file name and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Pending or running load and expand tasks are cancelled. The store is left alone while the
     * status is SAVING, so a save in progress runs on.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlistId;
        long maxAgeMS;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist p;

        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                p = loadPlaylist(filename, maxAgeMS);
                // Any result becomes CANCELLED_LOADING after a cancel request or a cancelled load
                // task. The expander checked here can be one left by an earlier expand on this
                // instance.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls getPlaylist gets
                            // the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Stale, missing and unreadable files all end here; EXTRA_STATUS tells
                        // them apart, for example STALE from NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else { // no filename was provided
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand works on the playlist left by an earlier load or expand; with none it goes
            // straight to ERROR_EXPANDING.
            p = currentPlaylist;
            if (p != null) {
                playlistId = p.getId();

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expand needs the flag set; an empty file name turns it off.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.getId());
                    p = null;
                } else if (p != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(p.getId(), p.getName());
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the current id, title, description,
                            // author, artwork and tracks, then appends the tracks from the resource
                            // arrays.
                            p = expander
                                    .setDescription(p.getDescription())
                                    .setAuthor(p.getAuthor())
                                    .setArtwork(p.getArtwork())
                                    .setTracks(p.getTracks())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                }

                // A cancelled expander gives CANCELLED_EXPANDING with the id read before
                // expanding. A null result without cancellation gives ERROR_EXPANDING. When the
                // cancelled flag was already set, the branch above has broadcast the error, so it
                // is not repeated.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist
                        // through getPlaylist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.getId());
                        sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast; savePlaylist then sends its own SAVED or
                    // error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else { // no playlist provided
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current, whether it came from a load or an expand.
            setStatus(PlaylistStatus.SAVING);
            p = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach tasks already
        // running on the worker thread. super still queues the intent, and onHandleIntent ignores
        // it. stopSelf leads to onDestroy, which cancels any pending tasks too.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
