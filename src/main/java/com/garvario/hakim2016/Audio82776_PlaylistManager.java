/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a broadcast and keeps the last loaded or expanded playlist in a static
 * field that EXPAND and SAVE start from. A CANCEL intent is handled at once in onStartCommand on
 * the main thread, which sets volatile fields that the worker checks after each step. The status
 * field is assigned only in setStatus, which also commits it to a private preferences file, so the
 * static helpers can report progress to other components without a reference to the service. Error
 * broadcasts copy the current status, so setStatus must run before broadcastError.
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

public class Audio82776_PlaylistManager extends IntentService {
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
   * this field, while other components read the committed copy through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //status of this PlaylistManager
  /**
   * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
   * hence volatile; it holds whichever load or save ran last.
   */
  private volatile PlaylistCache cache;
  private volatile PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent; the LOAD and EXPAND branches test it after their work to decide
   * whether to report a cancel.
   */
  private volatile boolean cancelled;

  /**
   * Shared by every instance of this class; LOAD and EXPAND replace it on success, and EXPAND and
   * SAVE start from it, so either one before any LOAD or setCurrentPlaylist takes its error path.
   */
  private static Playlist currentPlaylist = null;

  public Audio82776_PlaylistManager() {
    super("Audio82776_PlaylistManager");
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
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is still inside a long load or expand instead of waiting its turn.
    if (intent != null) {
      final String action = intent.getAction();

      if (TextUtils.equals("com.garvario.hakim2016.Audio82776.PlaylistManager.action.CANCEL", action)) {
        cancelled = true;
        if (cache != null) {
          // Marks the current cache task cancelled so the isCancelled checks in loadPlaylist and
          // the LOAD branch see it.
          cache.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still handed to super to be queued; onHandleIntent does
    // nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (TextUtils.equals("com.garvario.hakim2016.Audio82776.PlaylistManager.action.CANCEL", action)) {
        //nothing - just a stop-the-service command
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82776.PlaylistManager.action.LOAD", action)) {
        // LOADING is committed first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
        //defaults to one day
        long maxAge = intent.getLongExtra("com.garvario.hakim2016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A null or empty name skips loading and goes straight to ERROR_LOADING.
        if (filename != null && !TextUtils.equals("", filename)) {
          Playlist result = loadPlaylist(filename, maxAge);

          // Cancellation is tested before the result, so a playlist that finished loading after a
          // CANCEL is dropped instead of published.
          if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (result != null) {
            if (result != null) {
              Intent broadcast = new Intent();

              broadcast.setAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Published before the broadcast so a receiver calling getCurrentPlaylist already
              // sees the new playlist.
              currentPlaylist = result;

              broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);

              sendBroadcast(broadcast);
            }
          } else {
            // Reached with a null result and no cancel, so status is whatever loadPlaylist left,
            // such as STALE, NOT_FOUND or ERROR_LOADING, and it travels in the STATUS extra.
            Intent broadcast = new Intent();

            broadcast.setAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82776.PlaylistManager.action.EXPAND", action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Captured once so the whole expansion works from one base even if setCurrentPlaylist is
        // called meanwhile.
        final Playlist basePlaylist = currentPlaylist;
        Playlist result = null;

        if (basePlaylist != null) {
          final String playlistId = basePlaylist.getId();
          // A missing extra defaults to 0, which is never a valid resource id, and getStringArray
          // then throws Resources.NotFoundException, so the caller must supply all four
          // string-array ids.
          int filesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.garvario.hakim2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");
          // A null filename still yields true here, because TextUtils.equals treats null and empty
          // as different; savePlaylist then rejects the null name with ERROR_SAVING.
          boolean saveIt = !TextUtils.equals("", filename) && intent.getBooleanExtra("com.garvario.hakim2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Catches a CANCEL that arrived before the expander was built.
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

          // Tested before the result, as in LOAD, so an expander cancelled mid-build reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null) {
              Intent broadcast = new Intent();

              broadcast.setAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Set before broadcasting so receivers read the expanded playlist through
              // getCurrentPlaylist.
              currentPlaylist = result;

              broadcast.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", result.getId());

              sendBroadcast(broadcast);
            }
            // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveIt) savePlaylist(result,filename);
          } else if (!cancelled) {
            // The !cancelled guard keeps the early cancelled branch, which has already broadcast
            // an error, from being followed by a second one.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no base playlist the error carries neither filename nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (TextUtils.equals("com.garvario.hakim2016.Audio82776.PlaylistManager.action.SAVE", action)) {
        // SAVING is set here and again inside savePlaylist; while it holds, onDestroy leaves the
        // cache alone.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Returns the cached playlist only when the load completed and its saved timestamp is within
   * maxAge; every other outcome returns null with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;

    // Replaces any earlier cache so onStartCommand and onDestroy act on this load.
    cache = new PlaylistCache();
    if (cache != null) {
      try {
        // Read before load so time spent loading does not count toward the age.
        long now = System.currentTimeMillis();

        cache.load(this,filename);

        if (cache.isCancelled() || cache.hasFailed()) {
          //leave result null if either were true; the caller reports a cancel
          if (cache.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          long savedAt = cache.timestamp;
          long age = now - savedAt;

          // With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms before now has
          // age 90,000,000 and is STALE; a negative age is also STALE, and a maxAge of 0 or less
          // accepts any age.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            //if age > maxAge OR if saved in the future
            setStatus(PlaylistStatus.STALE);
          } else {
            result = cache.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND, not ERROR_LOADING.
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
   * Returns UNKNOWN when nothing was committed yet; a stored name matching no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException, so renamed constants must match
   * committed values.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.garvario.hakim2016.Audio82776.PlaylistManager", Context.MODE_PRIVATE);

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
   * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise writes through a
   * new PlaylistCache and broadcasts PLAYLIST_SAVED only after save returns without an
   * IOException.
   */
  private void savePlaylist(Playlist pl, String saveToFilename) {
    if (pl == null || saveToFilename == null || TextUtils.equals("", saveToFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveToFilename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Overwrites the shared cache field; since status is SAVING during the write, onDestroy does
      // not cancel it.
      cache = new PlaylistCache(pl);
      if (cache != null) {
        try {
          cache.save(this, saveToFilename);

          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();

          broadcast.setAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
   * commit writes synchronously on the calling thread, so the new value is in the preferences file
   * before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = getSharedPreferences("com.garvario.hakim2016.Audio82776.PlaylistManager", Context.MODE_PRIVATE);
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
   * STATUS comes from the status field, so callers set the failing status first; FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();

    error.setAction("com.garvario.hakim2016.Audio82776.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);

    error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) error.putExtra("com.garvario.hakim2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    sendBroadcast(error);
  }

  /**
   * Reads the persisted status, not the field, so any component with a ContextWrapper can ask
   * without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * True during either phase, so callers can hold off a new LOAD while one is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onDestroy() {
    // A pending or running load is cancelled on teardown unless status is SAVING, so an unfinished
    // save is left alone; the expander is cancelled whenever it is pending or running.
    if ((status != PlaylistStatus.SAVING) && cache != null && (cache.isPending() || cache.isRunning())) {
      //only abort an unfinished load, never a save
      cache.state = TaskState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }
}
