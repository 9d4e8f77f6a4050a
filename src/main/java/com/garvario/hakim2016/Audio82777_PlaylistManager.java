/*
 * Handles playlist load, expand and save requests in turn on an IntentService worker thread,
 * announcing each result by broadcast and holding the latest loaded or expanded playlist in a
 * static field that EXPAND and SAVE use as input. CANCEL is acted on immediately in onStartCommand
 * on the main thread, setting volatile fields that the worker checks after each step. The status
 * field changes only through setStatus, which also commits the value to a private preferences file
 * that the static helpers read. Since error broadcasts copy the current status, setStatus has to
 * come before broadcastError.
 */
package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio82777_PlaylistManager extends IntentService {
  /**
   * Tracks the last status given to setStatus; broadcastError and the NOT_LOADED broadcast copy
   * it, while outside callers read the committed copy via readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //status of this PlaylistManager
  /**
   * Assigned on the worker thread and read on the main thread in onStartCommand and onDestroy,
   * hence volatile; it refers to the most recent load or save.
   */
  private volatile PlaylistCache cache;
  private volatile PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this; LOAD and EXPAND check it after their work to choose a cancel
   * report.
   */
  private volatile boolean cancelled;

  /**
   * Static, so every instance shares it; successful LOAD and EXPAND replace it, and EXPAND or SAVE
   * with nothing loaded or set falls into its error path.
   */
  private static Playlist currentPlaylist = null;

  public Audio82777_PlaylistManager() {
    super("Audio82777_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before queuing, so CANCEL reaches a busy worker
    // without waiting behind the current request.
    if (intent != null) {
      final String action = intent.getAction();

      if (TextUtils.equals("com.garvario.hakim2016.Audio82777.PlaylistManager.action.CANCEL", action)) {
        cancelled = true;
        if (cache != null) {
          // Flags the current cache task so isCancelled is true when loadPlaylist and the LOAD
          // branch check it.
          cache.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // CANCEL is still passed to super and queued like any intent; onHandleIntent treats it as a
    // no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (TextUtils.equals("com.garvario.hakim2016.Audio82777.PlaylistManager.action.CANCEL", action)) {
        //nothing - just a stop-the-service command
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82777.PlaylistManager.action.LOAD", action)) {
        // Committed before loading so isLoadingOrExpanding is true throughout.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
        //defaults to one day
        long maxAge = intent.getLongExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // Null or empty names go straight to ERROR_LOADING without touching the cache.
        if (filename != null && !TextUtils.equals("", filename)) {
          Playlist result = loadPlaylist(filename, maxAge);

          // The cancel test comes first, so a load that completes after CANCEL is discarded rather
          // than published.
          if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (result != null) {
            if (result != null) {
              Intent broadcast = new Intent();

              broadcast.setAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Assigned ahead of the broadcast so receivers calling getCurrentPlaylist get the
              // new list.
              currentPlaylist = result;

              broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);

              sendBroadcast(broadcast);
            }
          } else {
            // No result and no cancel: the STATUS extra carries what loadPlaylist recorded, for
            // example STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();

            broadcast.setAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82777.PlaylistManager.action.EXPAND", action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once so the expansion uses a single base even if setCurrentPlaylist runs
        // concurrently.
        final Playlist basePlaylist = currentPlaylist;
        Playlist result = null;

        if (basePlaylist != null) {
          final String playlistId = basePlaylist.getId();
          // Absent extras give 0, never a valid resource id, which makes getStringArray throw
          // Resources.NotFoundException; all four string-array ids are required.
          int filesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
          // For a null filename this is still true, since TextUtils.equals does not equate null
          // with empty; savePlaylist later rejects the null name with ERROR_SAVING.
          boolean saveIt = !TextUtils.equals("", filename) && intent.getBooleanExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Covers a CANCEL received before the expander exists.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.getId());
          } else if (basePlaylist != null) {
            final Resources resources = getResources();

            if (resources != null) {
              if ((expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTracks())) == null) {
                //playlist can't be expanded, result stays null
              } else {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descs = resources.getStringArray(descsResId);
                String[] types = resources.getStringArray(typesResId);

                result = expander.setName(basePlaylist.getName())
                  .setDescription(basePlaylist.getDescription())
                  .setSource(basePlaylist.getSource())
                  .setPlaylistMode(basePlaylist.getPlaylistMode())
                  .addTracks(files, titles, descs, types)
                  .build()
                ;
              }
            } else {
              //resources is null, expanded result set to null as playlist can't be expanded
            }
          }

          // Checked ahead of the result, so a mid-build cancel yields CANCELLED_EXPANDING even if
          // build produced a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null) {
              Intent broadcast = new Intent();

              broadcast.setAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Updated before the broadcast so receivers see the expanded list.
              currentPlaylist = result;

              broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", result.getId());

              sendBroadcast(broadcast);
            }
            // The optional save follows the EXPANDED broadcast, moving status to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveIt) savePlaylist(result,filename);
          } else if (!cancelled) {
            // Guarded by !cancelled so the early cancelled branch, which already broadcast, is not
            // followed by a second error.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No base playlist, so neither filename nor playlist id goes into the error.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82777.PlaylistManager.action.SAVE", action)) {
        // Set here and again in savePlaylist; SAVING also keeps onDestroy from cancelling the
        // write.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Yields a playlist only for a completed load whose saved timestamp lies within maxAge;
   * otherwise null, with status recording NOT_FOUND, STALE or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;

    // New cache per load so cancel and teardown target this load.
    cache = new PlaylistCache();
    if (cache != null) {
      try {
        // Taken before load so load time is not added to the age.
        long now = System.currentTimeMillis();

        cache.load(this,filename);

        if (cache.isCancelled() || cache.hasFailed()) {
          //leave result null if either were true; the caller reports a cancel
          if (cache.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          long savedAt = cache.timestamp;
          long age = now - savedAt;

          // Example: maxAge 3,600,000 ms and a file saved 4,000,000 ms before now gives age
          // 4,000,000, which is over the limit, so STALE; negative ages are STALE too, and maxAge
          // 0 or below skips the check.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            //if age > maxAge OR if saved in the future
            setStatus(PlaylistStatus.STALE);
          } else {
            result = cache.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // Catching FileNotFoundException before IOException makes a missing file report NOT_FOUND
        // instead of ERROR_LOADING.
        result = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        result = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when no STATUS entry exists; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.garvario.hakim2016.Audio82777.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null) {
      if (sp.contains("STATUS")) {
        result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist current) {
    currentPlaylist = current;
  }

  /**
   * Null playlist or null or empty name gives ERROR_SAVING; otherwise a new PlaylistCache writes
   * the file and PLAYLIST_SAVED is sent only if save completes without an IOException.
   */
  private void savePlaylist(Playlist pl, String saveToFilename) {
    if (pl == null || saveToFilename == null || TextUtils.equals("", saveToFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveToFilename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared cache; status is SAVING during the write, so onDestroy skips
      // cancelling it.
      cache = new PlaylistCache(pl);
      if (cache != null) {
        try {
          cache.save(this, saveToFilename);

          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();

          broadcast.setAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", saveToFilename);

          sendBroadcast(broadcast);

        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(saveToFilename, null);
        }
      }
    }
  }

  /**
   * commit is synchronous, so the value is stored before the caller sends any broadcast.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = getSharedPreferences("com.garvario.hakim2016.Audio82777.PlaylistManager", Context.MODE_PRIVATE);
    Editor ed;

    if (sp != null) {
      ed = sp.edit();

      if (ed != null) {
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the field, so the failing status must be set before this call;
   * null filename or id leaves that extra out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();

    error.setAction("com.garvario.hakim2016.Audio82777.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);

    error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    sendBroadcast(error);
  }

  /**
   * Uses the committed status so any ContextWrapper can query progress without reaching the
   * service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * True while saving or expanding, the two phases during which currentPlaylist is being written
   * or read for output.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onDestroy() {
    // On teardown an unfinished load is cancelled unless status is SAVING, leaving an in-progress
    // save to finish; a pending or running expander is always cancelled.
    if ((status != PlaylistStatus.SAVING) && cache != null && (cache.isPending() || cache.isRunning())) {
      //only abort an unfinished load, never a save
      cache.state = TaskState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }
}
