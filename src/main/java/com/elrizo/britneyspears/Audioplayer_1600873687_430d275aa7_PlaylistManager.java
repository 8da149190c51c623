/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time
 * in the order they arrive. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and getStatus helpers can read progress
 * from any context. Results go out as local broadcasts, and a successful load or expand replaces
 * the static loadedPlaylist that later expand and save requests work on. A cancel request is
 * caught on the main thread in onStartCommand, which flags the service and cancels the current
 * loader or expander; the worker checks these after each long step.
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

/**
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker, so
 * the fields both sides touch are volatile.
 */
public class Audioplayer_1600873687_430d275aa7_PlaylistManager extends IntentService {
  /**
   * Preferences for saving the Playlist Status between calls
   */
  private static final String PREFS = "com.elrizo.britneyspears.Audioplayer_1600873687_430d275aa7.PlaylistManager";
  /**
   * The single key under PREFS; its value is a PlaylistStatus name() that getStatus turns back
   * into the enum.
   */
  private static final String STATUS_KEY = "STATUS";
  
  /**
   * Broadcast Actions
   */
  private static final String ACTION_PREFIX = "com.elrizo.britneyspears.Audioplayer_1600873687_430d275aa7.PlaylistManager.";
  
  /**
   * Broadcast Intents
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * ERROR carries EXTRA_STATUS plus the filename or playlist id when known. LOADED carries the
   * filename and id, NOT_LOADED carries the status and filename, SAVED only the filename, and
   * EXPANDED only the id.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Intent Actions
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand,
   * and the worker passes over it.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * Intent Extras
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
  /**
   * A long in milliseconds. Zero or less turns off the staleness check in loadPlaylist, and a
   * missing extra means LOAD_MAX_AGE.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Holds PlaylistStatus.name(), not the enum itself.
   */
  public static final String EXTRA_STATUS = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Shared playlist and other constants
   */
  private static Playlist loadedPlaylist;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
   */
  private static final long LOAD_MAX_AGE = 24 * 60 * 60 * 1000L; // one day
  
  /**
   * Set in onCreate; every broadcast method relies on it being non-null.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * State variables
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last setStatus value, read by onDestroy, onStartCommand and the
   * broadcast extras; static callers read the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each expand and read from the main thread on cancel; it keeps the last instance
   * after a request ends.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Serves both reads and writes; replaced on each load or save.
   */
  private volatile Playlist.PlaylistFile loader;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1600873687_430d275aa7_PlaylistManager() {
    super("Audioplayer_1600873687_430d275aa7_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent for this service. Because maxAge is 0, the maxAge > 0 test
   * fails and any file that opens cleanly is read, whatever its timestamp.
   */
  static Intent createLoadIntent(Context packageContext, String playlistName) {
    Intent load = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1600873687_430d275aa7_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, playlistName);
    // force reload by setting maxAge to zero
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }

  /**
   * Returns null when the header read is cancelled or failed, or when the file is stale, missing
   * or throws an IOException. A cancelled read leaves the status as the caller set it; a failed
   * one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistName, long maxAge) {
    Playlist result = null;
    long now = 0L; // current time in ms when loading starts
    long age = 0L; // age in ms. of playlist when read
    // Assigned before open so that a cancel arriving from the main thread during the header read
    // can mark this instance.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // Taken before open, so the age is measured from the start of the load.
        now = System.currentTimeMillis();
        loader.open(this, playlistName);
        if (!loader.isCancelled() && !loader.isFailed()) {
          age = now - loader.timestamp;
          // With maxAge 86,400,000 and a timestamp 90,000,000 ms ago, age is above maxAge, so the
          // result is STALE and null. A future timestamp gives a negative age and is also STALE.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.read(this);
            // FRESH is set only after read returns; if read throws, the IOException branch sets
            // ERROR_LOADING instead.
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ffe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Static, so it is shared across service instances. It is null until setLoadedPlaylist, a
   * successful load or a successful expand assigns it.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * @param newPlaylist the loadedPlaylist to set
   */
  static void setLoadedPlaylist(Playlist newPlaylist) {
    loadedPlaylist = newPlaylist;
  }

  /**
   * Save a playlist.
   * @param playlistName filename to save to, not path
   */
  private void savePlaylist(Playlist playlist, String playlistName) {
    // A null or empty name ends in ERROR_SAVING and an error broadcast; broadcastError leaves out
    // the filename when it is null.
    if (playlist == null || null == playlistName || "".equals(playlistName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // While status is SAVING, onDestroy and onStartCommand leave this writer alone.
      loader = new Playlist.PlaylistFile(playlist);
      if (null != loader) {
        try {
          loader.write(this, playlistName);
          // SAVED is persisted before the broadcast, so a receiver calling getStatus sees it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlistName);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistName, null);
        }
      }
    }
  }
  
  /**
   * The field is updated first because broadcastError reads it, so callers must set the status
   * before broadcasting.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    // Save status in Preferences so it can be read through getStatus()
    putStatus(STATUS_KEY, status);
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the name written by
   * putStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (null != settings && settings.contains(STATUS_KEY)) {
      result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if(null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (null != editor) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so the value is in place before setStatus returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Send a broadcast to the UI about an error
   * @param cause the file name involved, or null
   * @param expandedId the playlist id involved, or null
   */
  private void broadcastError(String cause, String expandedId) {
    // The status extra is always added from the field; the filename and id are added only when
    // non-null.
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != cause) broadcast.putExtra(EXTRA_FILENAME, cause);
    if (null != expandedId) broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedId);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Notify the UI that a playlist save is complete
   * @param aPlaylist the name of the saved playlist
   */
  private void broadcastPlaylistSaved(String aPlaylist) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, aPlaylist);
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A local broadcast reaches only receivers registered in this app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader in the middle of a read or write is marked cancelled unless a save is under way.
    if (status != PlaylistStatus.SAVING && null != loader && (loader.isWriting() || loader.isReading())) {
      loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    // Only a pending or running expander is cancelled.
    if (null != expander && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    long maxAge = LOAD_MAX_AGE;
    int expandedTracks = 0;
    String[] expandedFiles = null;
    String[] expandedTitles = null;
    String[] expandedDescriptions = null;
    String[] expandedTypes = null;
    Resources res = null;
    if (null != intent) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String playlistName = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to LOAD_MAX_AGE; createLoadIntent passes 0.
        maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE);
        if (null == playlistName || "".equals(playlistName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistName, null);
        } else {
          Playlist playlist = loadPlaylist(playlistName, maxAge);
          // Checked after loadPlaylist returns. Any of the three signals gives CANCELLED_LOADING
          // and discards a playlist that was read.
          if (cancelled || (null != loader && loader.isCancelled())
            || (null != expander && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistName, null);
          } else {
            if (null != playlist) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced and AudioService is told before the broadcast, so
              // receivers can read getLoadedPlaylist.
              loadedPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
              broadcast.putExtra(EXTRA_FILENAME, playlistName);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              // Carries whatever loadPlaylist left in status, such as STALE, NOT_FOUND or
              // ERROR_LOADING, or LOADING if the header read was cancelled.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, playlistName);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot of the static field; it is reassigned only after the expansion
        // succeeds.
        Playlist currentPlaylist = loadedPlaylist;
        String playlistId = null;
        if (null != currentPlaylist) {
          playlistId = currentPlaylist.id;
          expandedTracks = 0;
          // A missing resource-id extra gives 0, because expandedTracks is 0 here.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, expandedTracks);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, expandedTracks);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, expandedTracks);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, expandedTracks);
          String playlistName = intent.getStringExtra(EXTRA_FILENAME);
          // False when the name is empty or the flag is absent. A null name passes the empty test,
          // and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // An early return, with no expander built and no playlist replaced.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (null == currentPlaylist) {
            /* Intentionally empty block - never happens because
             * currentPlaylist was checked above
             */
          } else if ((res = getResources()) == null) {
            /* Intentionally empty block - nothing to expand from
             * without resources
             */
          } else {
            // Stored in the field before building so that a cancel from the main thread can reach
            // it.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (null != expander) {
              // All four arrays come from resource ids in the intent and go to addTracks together.
              expandedFiles = res.getStringArray(filesResId);
              expandedTitles = res.getStringArray(titlesResId);
              expandedDescriptions = res.getStringArray(descriptionsResId);
              expandedTypes = res.getStringArray(typesResId);
              expander.description = currentPlaylist.description;
              expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
            }
          }
          // A cancel during build wins over any result.
          if (null != expander && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            // The order is: notify AudioService, replace the static playlist, broadcast EXPANDED,
            // then optionally save, so SAVED always follows EXPANDED.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (null != expandedPlaylist) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, playlistName);
            }
          } else {
            // Reached when build returned null or getResources gave nothing.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There was no loaded playlist to expand, so the error carries neither a filename nor an
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the current static playlist; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist currentPlaylist = loadedPlaylist;
        String playlistName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, playlistName);
      } else if (ACTION_CANCEL.equals(action)) {
        /*
         * Intentionally empty - action handled in onStartCommand().
         */
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The content of intents is handled on a worker thread inside onHandleIntent()
    // so it isn't immediately acted upon if the cancel intent is sent after a load/expand intent.
    // The cancel is therefore flagged here, where a running load/expand can see it.
    if (null != intent) {
      String action = intent.getAction();
      if (action != null && ACTION_CANCEL.equals(action)) {
        // Volatile, so the worker sees it at its next check.
        cancelled = true;
        // a save is left to finish, as in onDestroy
        if (null != loader && status != PlaylistStatus.SAVING) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (null != expander) expander.cancel();
        // super.onStartCommand still runs afterwards, so the cancel intent is also queued, and
        // onHandleIntent passes over it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
