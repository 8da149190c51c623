/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist if it is fresh enough, EXPAND adds tracks from string-array resources to the current
 * playlist and can then save it, and SAVE writes the current playlist to a file. Every job records
 * its progress through setStatus, which keeps the volatile status field and also commits it to
 * shared preferences so the static readStatus helpers can report it to other components. Results
 * go out as local broadcasts, and BROADCAST_ERROR carries the status name at the moment of
 * failure. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running job and cancels its file or expander; onDestroy does the same cancelling but spares a
 * save in progress. The loaded or expanded playlist is kept in a static field, and AudioService is
 * told about it.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600956027_4655e17f16_PlaylistManager
    extends IntentService {

  /**
   * Both readStatus and saveStatusPref use this private preferences file with the PLAYLIST_PREF
   * key, so a status the service writes is what the static checks read back.
   */
  private static final String PREFS_NAME
      = "com.elrizo.britneyspears.Audioplayer_1600956027_4655e17f16.PlaylistManager";
  private static final String PLAYLIST_PREF = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * writes it on the worker thread; setStatus keeps the stored preference in step with it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Returns UNKNOWN when the file or key is absent; otherwise valueOf turns the stored text back
   * into a constant, matching the name() that setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PLAYLIST_PREF)) {
      status = PlaylistStatus.valueOf(settings.getString(
          PLAYLIST_PREF, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  /**
   * These checks read the committed preference, not the field, so they answer for any caller
   * holding a ContextWrapper; the answer is whatever setStatus last stored, and it stays in place
   * after the service stops.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives each service instance: LOAD and EXPAND replace it, and EXPAND
   * and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist; 
  }

  /**
   * Set to true by a CANCEL on the main thread and read by the worker between steps; this is its
   * only assignment, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * The store and expander of the job in progress, held in fields so a cancel from onStartCommand
   * or onDestroy can reach them while the worker is busy.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audioplayer_1600956027_4655e17f16_PlaylistManager() {
    super("Audioplayer_1600956027_4655e17f16_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A store that is reading or writing is marked CANCELLED only when the status is not SAVING,
    // so a save in progress runs to its end.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isReading() || playlistStore.isWriting()) {
          playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  // LOAD the playlist from the persistent store.
  public static final String ACTION_PREFIX
      = "com.elrizo.britneyspears.Audioplayer_1600956027_4655e17f16.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String EXTRA_FILENAME
      = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS
      = "com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so this intent loads the file
   * however old it is.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null, context,
        Audioplayer_1600956027_4655e17f16_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Opens the file, then reads it only if its timestamp lies within maxAgeMillis of now; each
   * outcome is recorded as a status, and only the FRESH path returns a playlist, while the others
   * return null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null) {
      try {
        // now is taken before open, so the time spent opening is not added to the computed age.
        long now = System.currentTimeMillis();
        playlistStore.open(this, filename);
        // A cancelled or failed open leaves the playlist null; a failed one is ERROR_LOADING.
        if (playlistStore.isCancelled() || playlistStore.isFailed()) {
          // nothing to load
          if (playlistStore.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // With timestamp 1,000 ms ago and a max age of 86,400,000 the copy is FRESH. A negative
          // age, from a timestamp in the future, counts as STALE unless maxAgeMillis is 0 or less.
          long lastModified = now - playlistStore.timestamp;
          if (maxAgeMillis <= 0L
              || (lastModified >= 0L && lastModified <= maxAgeMillis)) {
            playlist = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        e.printStackTrace();
      }
    }
    return playlist;
  }

  // SAVE the current playlist to persistent storage.
  public static final String ACTION_SAVE
      = ACTION_PREFIX + "action.SAVE";

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
   * status moves to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an error
   * broadcast if the write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(
          filename, // filename
          null);    // playlistId
    } else {
      // SAVING is set before the write, so onDestroy and a CANCEL both leave this store running.
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistFile(playlist);
      if (playlistStore == null) {
        return;
      } else {
        try {
          playlistStore.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(
              filename, // filename
              null);    // playlistId
          e.printStackTrace();
        }
      }
    }
  }

  // EXPAND the current playlist with the tracks listed in the given
  // resource arrays.
  public static final String ACTION_EXPAND
      = ACTION_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID
      = "com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID
      = "com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING
      = "com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // BROADCAST the results of the actions.
  public static final String BROADCAST_PREFIX
      = "com.elrizo.britneyspears.Audioplayer_1600956027_4655e17f16.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED
      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED
      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED
      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED
      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR
      = BROADCAST_PREFIX + "ERROR";
  /**
   * Status values sent in broadcasts are PlaylistStatus.name() strings, which valueOf can turn
   * back into constants.
   */
  public static final String EXTRA_STATUS
      = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID
      = "com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * IntentService calls this on its worker thread with queued intents one after another, so only
   * one LOAD, EXPAND or SAVE runs at a time in an instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86,400,000 ms, which is one day, applies only when the extra is absent;
        // newLoadIntent always supplies 0.
        long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(
              filename, // filename
              null);    // playlistId
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is tested before the result, so a cancelled load reports
          // CANCELLED_LOADING even if loadPlaylist returned a playlist.
          if (cancelled
              || (playlistStore != null && playlistStore.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(
                filename, // filename
                null);    // playlistId
          } else if (playlist == null) {
            Intent brdcstIntent = new Intent();
            brdcstIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            brdcstIntent.putExtra(EXTRA_STATUS, status.name());
            brdcstIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(brdcstIntent);
          } else {
            if (playlist != null) {
              Intent brdcstIntent = new Intent();
              brdcstIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before AudioService is told and before the broadcast,
              // so a receiver calling getCurrentPlaylist sees the new playlist.
              currentPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
              brdcstIntent.putExtra(EXTRA_FILENAME, filename);
              brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(brdcstIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING makes isLoadingOrExpanding, isExpanding and isSavingOrExpanding all return
        // true for the rest of the job.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        Playlist expanded = null;
        String playlistId = null;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(
              null,   // filename
              null);  // playlistId
        } else {
          playlistId = playlist.id;
          // Each id must name a string-array resource; an absent extra reads as 0, which names no
          // resource.
          int filesResId
              = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId
              = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId
              = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId
              = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // The save flag is read from the intent only when filename is not the empty string; a
          // null filename still passes this test, and savePlaylist later turns it away with
          // ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding
                = intent.getBooleanExtra(
                EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // This first cancel check comes before any resources are read, and it puts the playlist
          // id into the error broadcast.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null,   // filename
                playlist.id);  // playlistId
            return;
          } else if (playlist == null) {
            expanded = null;
          } else {
            Resources res = getResources();
            if (res == null) {
              expanded = null;
            } else {
              playlistExpander
                  = new Playlist.PlaylistExpander(
                  playlist.id, playlist.title);
              if (playlistExpander == null) {
                expanded = null;
              } else {
                String[] playlistFiles
                    = res.getStringArray(filesResId);
                String[] playlistTitles
                    = res.getStringArray(titlesResId);
                String[] playlistDescriptions
                    = res.getStringArray(descriptionsResId);
                String[] playlistTrackTypes
                    = res.getStringArray(trackTypesResId);
                // The expander is built from only the id and title, so the description is copied
                // across separately before the tracks are added.
                playlistExpander.description = playlist.description;
                expanded = playlistExpander
                    .addTracks(
                    playlistFiles, playlistTitles,
                    playlistDescriptions, playlistTrackTypes)
                    .build();
              }
            }
          }
          // This second cancel check runs after build because a cancel from onStartCommand can
          // reach the expander while it adds tracks; a cancelled result is dropped before
          // currentPlaylist is touched.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null,   // filename
                playlistId);  // playlistId
            return;
          }
          // On success the status becomes EXPANDED, AudioService gets the new playlist,
          // currentPlaylist is replaced and the id is broadcast; only then does the optional save
          // run, which moves the status on to SAVED or ERROR_SAVING.
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent brdcstIntent = new Intent();
              brdcstIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(brdcstIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE always writes currentPlaylist; the intent supplies only the filename.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  // CANCEL any current operation.
  public static final String ACTION_CANCEL
      = ACTION_PREFIX + "action.CANCEL";

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
   * job the worker is running now instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The field is volatile, so the worker sees this at its next check in onHandleIntent.
        cancelled = true;
        // a save is left to finish, as in onDestroy
        if (playlistStore != null && status != PlaylistStatus.SAVING) {
          playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf ends the service, and onDestroy then repeats the cancelling for any store or
        // expander still active.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed to super and queued; onHandleIntent takes no action for
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent brdcstIntent = new Intent();
    brdcstIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
    brdcstIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(brdcstIntent);
  }

  /**
   * Takes the status from the field, so callers set the failure status before calling; a null
   * filename or null id is left out of the intent.
   */
  private void broadcastError(String filename,
      String playlistId) {
    Intent brdcstIntent = new Intent();
    brdcstIntent.setAction(BROADCAST_ERROR);
    brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
    brdcstIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      brdcstIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(brdcstIntent);
  }

  /**
   * Updates the field for this instance and commits the same value for readStatus.
   */
  private void setStatus(PlaylistStatus status_) {
    status = status_;
    saveStatusPref(PLAYLIST_PREF, status);
  }

  private void saveStatusPref(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the broadcasts that
        // follow each setStatus call.
        editor.commit();
      }
    }
  }

}
