package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// load the specified playlist into memory
// expand an already-loaded playlist into a fully-populated playlist
// save a fully-populated playlist to specified file
public class Audio82898_PlaylistManager extends IntentService
{
    // data structure storing the retrieved playlist
    private static Playlist playlist;

    // cache manager
    private volatile PlaylistCache cache;

    // expands a loaded playlist
    private volatile PlaylistExpander expander;

    // set once a cancel request has been received
    private volatile boolean cancelled;

    // status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Default constructor
    public Audio82898_PlaylistManager()
    {
        // The name labels the IntentService worker thread, on which intents are handled one at a
        // time.
        super("Audio82898_PlaylistManager");
    }

    // returns the playlist held in memory, or null if there is none
    static Playlist getPlaylist()
    {
        // The field is static, so every instance of this service in the process, and every caller
        // of getPlaylist, shares the playlist most recently loaded or expanded.
        return playlist;
    }

    // attempt to load the playlist with the specified filename
    // returns null if the playlist couldn't be loaded
    private Playlist loadPlaylist(String filename, long pMaxAgeMillis)
    {
        // Stays null unless the cache loads, is neither cancelled nor failed, and passes the age
        // check.
        Playlist playlist = null;

        // see if the cache has the corresponding file stored in it
        cache = new PlaylistCache();
        if(null==cache)
        {
            // failed to load playlist
            return playlist;
        }

        // The FileNotFoundException handler must stay ahead of the IOException one because it is a
        // subclass. A missing file reports NOT_FOUND; any other read problem reports
        // ERROR_LOADING.
        try
        {
            // get current time (number of milliseconds since 1970, UTC)
            long currentTimeMillis = System.currentTimeMillis();

            // The clock is read before loading, so time spent in load does not add to the
            // playlist's age.
            cache.load(this, filename);
            // A cancelled load returns null without changing the status, which stays as the caller
            // last set it; a failed one reports ERROR_LOADING.
            if (cache.isCancelled() || cache.hasFailed() == true)
            {
                // if either of these conditions are true, the playlist is
                // not usable
                if (cache.hasFailed() == true)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else
            {
                // check age of playlist
                long ageOfPlaylistMillis = currentTimeMillis- cache.timestamp;
                // A max age of zero or less turns the age check off. A negative age, where the
                // saved timestamp is ahead of the clock, counts as stale. With the default of
                // 86400000 ms (24 h), a file saved 25 h ago is 90000000 ms old, so it is rejected
                // and null is returned with status STALE.
                if(pMaxAgeMillis > 0 && (ageOfPlaylistMillis<0 || ageOfPlaylistMillis > pMaxAgeMillis))
                {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else
                {
                    // get a copy of the playlist
                    playlist = cache.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                }
            }
        }
        catch(FileNotFoundException er)
        {
            // could not find a file with the filename
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException er)
        {
            er.printStackTrace();
            // there was some other kind of IO problem
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Read the current status of this manager
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN until setStatus has stored a value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preference file and key as setStatus. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvario.hakim2016.Audio82898.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
        {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    // Set the static playlist instance
    static void setPlaylist(Playlist p)
    {
        playlist = p;
    }

    // Write the specified instance of a playlist to the specified filename
    private void savePlaylist(Playlist aPlaylist, String filename)
    {
        // A missing playlist or a null or empty filename reports ERROR_SAVING without touching the
        // disk. The error broadcast carries whatever filename was given, possibly null.
        if(null==aPlaylist || null==filename || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            String sf = filename;
            String sp = null;
            broadcastError(sf, sp);
            return;
        }

        // set the status, for others to read while the playlist is being saved
        setStatus(PlaylistStatus.SAVING);

        // put the playlist into the cache object, then write that out to disk
        cache = new PlaylistCache(aPlaylist);

        // play safe
        if(null==cache)
        {
            return;
        }

        try
        {
            cache.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call readStatus see the
            // finished state.
            setStatus(PlaylistStatus.SAVED);

            // notify any listeners
            Intent intent = new Intent();
            intent.setAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);

        } catch (IOException er)
        {
            er.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            String sp = null;
            broadcastError(filename, sp);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    private void setStatus(PlaylistStatus pStatus)
    {
        // The field is set first because broadcastError reads it for the STATUS extra, so
        // setStatus has to be called before broadcastError.
        status = pStatus;

        // store the status in shared preferences so that other components can read it
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvario.hakim2016.Audio82898.PlaylistManager", MODE_PRIVATE);
        if ( null != sharedPreferences)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( null != editor)
            {
                editor.putString("STATUS", pStatus.name());
                // commit writes synchronously, so a readStatus made right after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String sf, String sp)
    {
        Intent i = new Intent();
        i.setAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id extras are added only when non-null, so receivers must allow
        // for either being absent.
        i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
        if(null!=sf)
        {
            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", sf);
        }
        if(null!=sp)
        {
            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", sp);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy()
    {
        // if either loader or expander are trying to do something, they need to know to stop
        if(status == PlaylistStatus.SAVING)
        {
            // a save in progress is left to finish
        }
        else
        {
            // Only a running or pending cache is marked cancelled. While the status is SAVING the
            // cache is left alone so the write can complete.
            if (cache != null && (cache.isRunning() == true || cache.isPending() == true))
            {
                cache.state = TaskState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if(null!=expander && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The CANCEL action is acted on in onStartCommand, before the intent reaches this worker
        // thread.
        boolean saveAfterExpanding = false;
        String filename = "";
        Playlist returnedValue = null;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.garvario.hakim2016.Audio82898.PlaylistManager.action.LOAD".equals(action))
            {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAgeMillis = intent.getLongExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if(null!=filename && !"".equals(filename))
                {
                    returnedValue = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation signals overrides the status loadPlaylist set,
                    // even FRESH, and the loaded playlist is discarded.
                    if(cancelled == true || (cache != null && cache.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    {
                        if (null != returnedValue)
                        {
                            // set the static instance
                            // notify any listeners
                            Intent i = new Intent();
                            i.setAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sendBroadcast, so a receiver
                            // calling getPlaylist gets the new one.
                            Audio82898_PlaylistManager.playlist = returnedValue;
                            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        } else
                        {
                            // notify any listeners
                            Intent i = new Intent();
                            i.setAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when the cache failed.
                            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvario.hakim2016.Audio82898.PlaylistManager.action.EXPAND".equals(action))
            {
                // indicate to any listeners that this service is expanding a playlist
                setStatus(PlaylistStatus.EXPANDING);

                // retrieve the loaded playlist
                Playlist playlist = Audio82898_PlaylistManager.getPlaylist();

                // Each id defaults to 0, which is not a valid resource, so getStringArray throws
                // Resources.NotFoundException unless all four extras are supplied.
                int filesResId = 0, titlesResId = 0, typesResId = 0, timesResId = 0;

                String oldPlaylistId = null;

                if(null!=playlist)
                {
                    // The id is kept so that error broadcasts name the playlist being expanded.
                    oldPlaylistId = playlist.getId();

                    // resource ids of the string arrays used to expand the playlist
                    filesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    timesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
                    // A missing filename extra gives null, which passes this test. A requested
                    // save then ends in ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;

                    // cancellation check
                    if(cancelled == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else
                    {
                        // fill in the names of the tracks, descriptions, etc
                        Resources resources = getResources();
                        if(null!=resources)
                        {
                            // create an expander for this playlist
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if(null!=expander)
                            {

                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] times = resources.getStringArray(timesResId);
                                String[] types = resources.getStringArray(typesResId);
                                expandedPlaylist = expander
                                        .setTracks(playlist.getTracks())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setDuration(playlist.getDuration())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .addTracks(filenames, titles, times, types)
                                        .build();
                            }
                        }
                    }

                    // cancellation check
                    if(null!=expander && expander.isCancelled())
                    {
                        // A cancel can arrive from onStartCommand while build runs. The result is
                        // then dropped even if build returned one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else
                    {
                        if(null!=expandedPlaylist)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // set the static instance
                            // notify any listeners
                            Intent i = new Intent();
                            i.setAction("com.garvario.hakim2016.Audio82898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on success, and before the
                            // broadcast. A failed or cancelled expansion keeps the previous one.
                            Audio82898_PlaylistManager.playlist = expandedPlaylist;
                            i.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(i);

                            // write the expanded playlist back to disk if requested
                            if (saveAfterExpanding)
                            {
                                // Runs after EXPANDED is broadcast, so the status moves on to
                                // SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (cancelled == false)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if ("com.garvario.hakim2016.Audio82898.PlaylistManager.action.SAVE".equals(action))
            {
                // indicate to any listeners that this service is saving a playlist
                setStatus(PlaylistStatus.SAVING);

                // This is a fully-populated playlist
                Playlist fullPlaylist = Audio82898_PlaylistManager.getPlaylist();

                filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
                // loaded or the filename is missing.
                savePlaylist(fullPlaylist, filename);

            } else if ("com.garvario.hakim2016.Audio82898.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    // Listen for command to cancel any loading, expanding or saving request
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(null!=intent && "com.garvario.hakim2016.Audio82898.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // This runs on the main thread while onHandleIntent runs on the worker. The volatile
            // fields set here are how a running request sees the cancel. cancelled is never reset,
            // so this instance treats every later request as cancelled.
            cancelled = true;
            if(null!=cache)
            {
                cache.state = TaskState.CANCELLED;
            }
            if(null!=expander)
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a cache or expander that is still
            // running.
            stopSelf();
        }
        // super still queues the intent. onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
