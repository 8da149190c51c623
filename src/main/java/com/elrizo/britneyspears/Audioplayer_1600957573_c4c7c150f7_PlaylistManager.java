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

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach a job that is already running. Results
 * go out as local broadcasts, and the last status is kept in SharedPreferences.
 */
public class Audioplayer_1600957573_c4c7c150f7_PlaylistManager extends IntentService {

  // Parameters for communication between activities and this service.
  private final static String KEY_PREFIX = "com.elrizo.britneyspears.Audioplayer_1600957573_c4c7c150f7.PlaylistManager.";
  private final static String PREFS_NAME = "com.elrizo.britneyspears.Audioplayer_1600957573_c4c7c150f7.PlaylistManager";
  /**
   * Extras use a shorter prefix than actions and broadcasts, so receivers must use these constants
   * rather than building keys from getKeyPrefix().
   */
  private final static String EXTRA_PREFIX = "com.elrizo.britneyspears.PlaylistManager.";
  private static final String INTENT_LOAD = KEY_PREFIX + "action.LOAD";
  private static final String INTENT_EXPAND = KEY_PREFIX + "action.EXPAND";
  private static final String INTENT_SAVE = KEY_PREFIX + "action.SAVE";
  private static final String INTENT_CANCEL = KEY_PREFIX + "action.CANCEL";
  private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private final static String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RESOURCE_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RESOURCE_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String INTENT_PLAYLIST_NOT_LOADED =
      KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String INTENT_PLAYLIST_LOADED =
      KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String INTENT_PLAYLIST_SAVED =
      KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String INTENT_PLAYLIST_EXPANDED =
      KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String INTENT_ERROR = KEY_PREFIX + "broadcast.ERROR";

  // The values that the service has at the moment an Intent for loading
  // or saving is sent.  Once the service has been started, the
  // status is kept in SharedPreferences so that activities started at
  // any time will know the last status.
  private static Playlist sharedPlaylist = null;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  // Used for handling onDestroy.
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Set by the worker thread and read by onStartCommand and onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  public Audioplayer_1600957573_c4c7c150f7_PlaylistManager() {
    super("Audioplayer_1600957573_c4c7c150f7_PlaylistManager");
  }

  /* (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /* (non-Javadoc)
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Check whether to cancel the load or expansion.  Receiving the cancel
    // intent sets the flag that tells the other background thread
    // to stop loading; a save is left to finish, as in onDestroy.
    if (intent != null) {
      String action = intent.getAction();
      if (INTENT_CANCEL.equals(action)) {
        // Nothing here clears this flag, so it stays set for the rest of this service instance.
        cancelled = true;
        // Cancel the load and expand methods in the file instance.
        if ((playlistFile != null) && (status != PlaylistStatus.SAVING)) {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() without a start id ends the service even with intents still queued. onDestroy
        // then cancels any read or expansion under way.
        stopSelf();
      }
    }
    // The cancel intent is still queued here, and onHandleIntent does no work for it.
    return super.onStartCommand(intent, flags, startId);
  }

  /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // While status is SAVING the file is not marked cancelled, so a save already under way is left
    // to run.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistFile != null)
          && (playlistFile.isReading() || playlistFile.isWriting())) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if ((playlistExpander != null)
        && (playlistExpander.isRunning()
        || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Create an intent to load a playlist from a file for this service to handle.
   *
   * @param filename the playlist file to load.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        INTENT_LOAD,
        null,
        context,
        Audioplayer_1600957573_c4c7c150f7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load a playlist from localstorage.
   * @param filename relative to the local files directory
   * @param maxAgeMillisecs if greater than zero, and the file's time stamp
   *        is more than maxAgeMillisecs milliseconds old, then don't load.
   *        If less than or equal to zero, then don't check cache time at all.
   * @return playlist or null on error or if stale
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // The time is taken before reading, so time spent reading does not count toward the file's
      // age.
      long nowTimeMillisecs = System.currentTimeMillis();
      playlistFile.open(this, filename);
      // If the read was cancelled or flagged an error, null is returned; a cancel leaves status as
      // the caller set it, an error sets ERROR_LOADING.
      if (playlistFile.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (!playlistFile.isCancelled()
          && !playlistFile.isFailed()) {
        // Example: now 1,000,000 and saved at 400,000 give 600,000 ms, which is fresh under a
        // 86,400,000 limit. A negative value means the save time is in the future and is treated
        // as stale.
        long millisecsCached =
            nowTimeMillisecs
                - playlistFile.timestamp;
        if ((maxAgeMillisecs > 0)
            && ((millisecsCached < 0)
                || (millisecsCached > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
          // Returns null with status STALE, which the caller reports in a NOT_LOADED broadcast.
          return playlist;
        }
        playlist = playlistFile.read(this);
        setStatus(PlaylistStatus.FRESH);
      }
    } catch (FileNotFoundException e) {
      // This catch must come before IOException, because FileNotFoundException is a subclass of
      // it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Save a playlist under a base filename.
   *
   * @param baseFilename without a path or extension.
   */
  private void savePlaylist(Playlist playlist, String baseFilename) {
    // A null or empty name is rejected. broadcastError leaves out the filename extra when it is
    // null.
    if ((playlist == null)
        || (baseFilename == null)
        || "".equals(baseFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(baseFilename, null);
      return;
    }
    // Setting SAVING before the write keeps onDestroy from marking the file cancelled mid-write.
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.write(this, baseFilename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(baseFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(baseFilename);
  }

  /* (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (INTENT_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // Start loading the playlist.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is absent. buildLoadIntent always sends
        // 0, which turns the age check off.
        long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // Fail if the filename has some problem.
        if ((filename == null)
            || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Try to load the playlist file by its filename.
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Handle the process being cancelled while loading.
        if (cancelled
            || ((playlistFile != null)
                && playlistFile.isCancelled())
            || ((playlistExpander != null)
                && playlistExpander.isCancelled())) {
          // Cancellation is checked before the null result, so a cancelled load sends an ERROR
          // broadcast with CANCELLED_LOADING rather than NOT_LOADED.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null) {
          // The status extra tells receivers why loading failed, for example STALE or NOT_FOUND.
          Intent newIntent  = new Intent();
          newIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // On an error, return the status and the base filename that could not
          // be loaded.
          newIntent.putExtra(EXTRA_STATUS, status.name());
          newIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(newIntent);
          return;
        }
        if (playlist != null) {
          // Broadcast that a playlist has been loaded.
          Intent newIntent  = new Intent();
          newIntent.setAction(INTENT_PLAYLIST_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Share the new playlist with other activities.
          sharedPlaylist = playlist;
          // Make the playlist available for other activities to reference.
          AudioService.onPlaylistLoaded(playlist);
          newIntent.putExtra(EXTRA_FILENAME, filename);
          newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(newIntent);
        }
        return;
      }

      if (INTENT_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Start expanding the last loaded playlist.
        // Make sure that there is something there.
        Playlist thePlaylist = sharedPlaylist;
        if (thePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is captured now so that error broadcasts can name the source playlist even if
        // expansion fails.
        String playlistId = thePlaylist.id;
        // All four resource ids must be supplied. The default 0 is not a valid resource id, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResourceId =
            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID,
                0);
        int titlesResourceId =
            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID,
                0);
        int descriptionsResourceId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID,
                0);
        int trackTypesResourceId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID,
                0);
        String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test. With the flag set it reaches savePlaylist,
        // which rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFileName))
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, thePlaylist.id);
          return;
        } else if (thePlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Create an expander instance.
            playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
            if (playlistExpander != null) {
              // Load the arrays from the string resources mentioned in the resource ids.
              String[] playlistFiles =
                  resources.getStringArray(filesResourceId);
              String[] titles =
                  resources.getStringArray(titlesResourceId);
              String[] descriptions =
                  resources.getStringArray(descriptionsResourceId);
              String[] trackTypes =
                  resources.getStringArray(trackTypesResourceId);
              playlistExpander.description = thePlaylist.description;
              playlist = playlistExpander.addTracks(playlistFiles, titles,
                  descriptions, trackTypes).build();
            }
          }
        }
        // Handle the possibility that expanding was cancelled.
        // Otherwise, the processing would be done.
        if ((playlistExpander != null)
            && playlistExpander.isCancelled()) {
          // Checked before the null-result test, so a cancelled expansion reports
          // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Keep the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            // Broadcast that a playlist has been expanded.
            Intent newIntent  = new Intent();
            newIntent.setAction(INTENT_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Share the new playlist with other activities.
            sharedPlaylist = playlist;
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(newIntent);
          }

          // Save the playlist by base filename if requested.
          if (saveAfterExpanding) {
            // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            savePlaylist(playlist, saveFileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        return;
      }

      if (INTENT_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Load the filename to save.
        String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever sharedPlaylist holds, whether loaded, expanded or set through
        // setSharedPlaylist. A null playlist gives ERROR_SAVING.
        savePlaylist(sharedPlaylist, baseFilename);
        return;
      }

      // Cancelling is handled in onStartCommand.
      INTENT_CANCEL.equals(action);
    }
  }

  /**
   * Record status so activities can check the status
   * of the last load.
   */
  private void setStatus(PlaylistStatus theStatus) {
    // The field feeds this service's broadcasts, and the preference lets other components read the
    // status through readStatus.
    status = theStatus;
    saveStatus(KEY_STATUS, theStatus);
  }

  /**
   * Read status for same reason as setting it.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
        // Only saveStatus writes this key, and it writes name().
        status = PlaylistStatus.valueOf(prefs.
            getString(
                KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /** Used to save status. */
  private static final String KEY_STATUS = "STATUS";

  /**
   * Record status so activities can check the status
   * of the last load or save.
   */
  private void saveStatus(String keyStatus, PlaylistStatus theStatus) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(keyStatus, theStatus.name());
        // commit() writes synchronously, so readStatus sees the new value before the next step of
        // the handler runs.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast that a playlist was saved.
   *
   * @param baseFilename that was saved
   */
  private void broadcastPlaylistSaved(String baseFilename) {
    Intent intent  = new Intent();
    intent.setAction(INTENT_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, baseFilename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast the current status as an error to any listeners
   * when some problem was encountered trying to handle the intent.
   *
   * @param baseFilename for loading or saving
   * @param playlistId for expanding
   */
  private void broadcastError(String baseFilename, String playlistId) {
    Intent newIntent  = new Intent();
    newIntent.setAction(INTENT_ERROR);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // On an error, return the status and the base filename
    newIntent.putExtra(EXTRA_STATUS, status.name());
    if (baseFilename != null) {
      newIntent.putExtra(EXTRA_FILENAME, baseFilename);
    }
    if (playlistId != null) {
      newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(newIntent);
  }

  /**
   * Provides the loaded playlist to any activity that needs it.
   *
   * @return playlist if any.
   */
  static Playlist getSharedPlaylist() {
    // Static, so it is shared across service instances and stays set after the service is
    // destroyed, for as long as the process lives.
    return sharedPlaylist;
  }

  /** @return true if playlist manager is loading */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /** @return true if playlist manager is saving */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /** @return true if playlist manager is expanding */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * @return key prefix
   */
  public static String getKeyPrefix() {
    return KEY_PREFIX;
  }

  /**
   * Sets the playlist shared with other activities.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

}
