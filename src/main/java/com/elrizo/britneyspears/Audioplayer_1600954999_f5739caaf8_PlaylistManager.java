/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread and reports each
 * outcome by local broadcast. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isBusySaving helpers can
 * check progress from other components. A loaded or expanded playlist becomes the shared static
 * current playlist and goes to AudioService before its broadcast. CANCEL is handled in
 * onStartCommand on the calling thread: it sets a flag and cancels the active file store or
 * expander, and the worker checks both after each long step.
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

public class Audioplayer_1600954999_f5739caaf8_PlaylistManager
  extends IntentService
{
  /**
   * Returned by getActionPrefix; each ACTION_ constant below starts with this prefix.
   */
  private static final String ACTION_BASE = "com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.";
  public static final String ACTION_CANCEL = "com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.action.SAVE";
  /**
   * Shared by every instance of the service and by the static getter and setter; LOAD and EXPAND
   * replace it only on success, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by a CANCEL in onStartCommand on the calling thread and read on the worker thread,
   * hence volatile like the fields below; it is only ever set to true, so afterwards every LOAD on
   * this instance ends in CANCELLED_LOADING and every EXPAND stops before expanding.
   */
  private volatile boolean cancelled;
  /**
   * The expander and file store of the request in progress are kept in fields so onStartCommand
   * and onDestroy can cancel them from another thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistStore;
  /**
   * Holds the last value setStatus wrote to preferences; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast copy it into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1600954999_f5739caaf8_PlaylistManager()
  {
    super("Audioplayer_1600954999_f5739caaf8_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness test in loadPlaylist,
   * so a file of any age is read; without the extra onHandleIntent would use one day (86400000
   * ms).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1600954999_f5739caaf8_PlaylistManager.class);
    localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader leaves the status at whatever it was before, normally LOADING; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistStore = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.playlistStore != null) {
      PlaylistStatus localErrorStatus;
      try
      {
        long timeNow = System.currentTimeMillis();
        // open may throw FileNotFoundException or another IOException; each maps to a status in
        // the handlers below and gives a null result.
        this.playlistStore.open(this, paramString);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.isFailed()))
        {
          // a positive max age rejects files older than it (or dated in the future)
          long age = timeNow - this.playlistStore.timestamp;
          // Example: with max age 86400000, a file stamped 90000000 ms ago is STALE. So is a file
          // stamped 1000 ms in the future (age = -1000). Neither is read.
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // FRESH is set only after read returns; if read throws, the IOException handler sets
          // ERROR_LOADING instead.
          localPlaylist = this.playlistStore.read(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.playlistStore.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // Caught apart from the general IOException so a missing file is reported as NOT_FOUND
        // rather than ERROR_LOADING.
        localErrorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localErrorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after a caught exception, because the try block returns on every other path.
      setStatus(localErrorStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the same preferences file setStatus writes, so any component can ask for the status;
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_BASE;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
   * or empty name, or an IOException from write all end in ERROR_SAVING and an error broadcast
   * carrying the name, which may be null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      // SAVING is stored before the write so that a CANCEL or onDestroy arriving during it leaves
      // the store alone.
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        this.playlistStore.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and the stored value in step; commit writes synchronously, so a readStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager", MODE_PRIVATE);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * The STATUS extra is taken from the field, so the error status must be set before this is
   * called, as every caller here does.
   */
  private void broadcastError(String uriString, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS", this.status.name());
    if (uriString != null) {
      localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", uriString);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean result = false;
    if (localPlaylistStatus == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean result = false;
    // EXPANDING counts as loading too.
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }
  
  static boolean isBusySaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean result = false;
    // EXPANDING counts as busy saving too, since an EXPAND request may end by saving its result.
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store that is reading or writing is marked CANCELLED unless a save is in progress, which
    // is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isWriting()) || (this.playlistStore.isReading()))) {
      this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    // Only an expander that is pending or running is cancelled.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // IntentService hands queued intents to this method one at a time on its worker thread, so
    // requests never overlap here, though onStartCommand can run alongside on the main thread.
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored first so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String playlistFileName = paramIntent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
        // The max age defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
        // sends 0 to accept any age.
        long maxAge = paramIntent.getLongExtra("com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((playlistFileName == null) || ("".equals(playlistFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAge);
          // Cancellation is checked after the load returns and wins over its result: a CANCEL
          // arriving while read runs gives CANCELLED_LOADING even if a playlist came back, and the
          // current playlist is not replaced.
          if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
          else if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent loadNotification = new Intent();
              loadNotification.setAction("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadNotification.addCategory("android.intent.category.DEFAULT");
              // The status stays at FRESH, as set by loadPlaylist; a successful load gets no other
              // status.
              currentPlaylist = loadedPlaylist;
              // AudioService is told before the PLAYLIST_LOADED broadcast.
              AudioService.onPlaylistLoaded(loadedPlaylist);
              loadNotification.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", playlistFileName);
              loadNotification.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadNotification);
            }
          }
          else
          {
            Intent notLoadedNotification = new Intent();
            notLoadedNotification.setAction("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedNotification.addCategory("android.intent.category.DEFAULT");
            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedNotification.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedNotification.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", playlistFileName);
            this.broadcastManager.sendBroadcast(notLoadedNotification);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // While EXPANDING is stored, isLoading, isExpanding and isBusySaving all report true.
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the shared current playlist, so a LOAD must have succeeded first;
        // with none, the request ends in ERROR_EXPANDING with neither name nor id in the
        // broadcast.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          // Each of the four ids must name a string-array resource; a missing extra gives 0, which
          // getStringArray rejects with Resources.NotFoundException.
          int filesResId = paramIntent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String uriString = paramIntent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpand = false;
          // Only an empty name turns the save off; a missing FILENAME gives null, which passes
          // this test, so with SAVE_AFTER_EXPANDING set, savePlaylist is still called and reports
          // ERROR_SAVING.
          if (!"".equals(uriString))
          {
            boolean saveRequested = paramIntent.getBooleanExtra("com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            saveAfterExpand = false;
            if (saveRequested) {
              saveAfterExpand = true;
            }
          }
          Playlist expandedPlaylist;
          // A CANCEL that came before this point stops the request before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlistToExpand != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                // The expander's constructor takes only the id and title, and no other
                // metadata is copied from the current playlist here.
                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // As with loading, an expander cancelled during addTracks or build wins over the result,
          // and the current playlist stays as it was.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // As with LOAD, the status is stored and AudioService is told before the broadcast
            // goes out.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandNotification = new Intent();
              expandNotification.setAction("com.elrizo.britneyspears.Audioplayer_1600954999_f5739caaf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandNotification.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandNotification.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandNotification);
            }
            // The save runs after the broadcast and moves the status on to SAVING and then SAVED
            // or ERROR_SAVING, so EXPANDED is not the final status when saving.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, uriString);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; with no current playlist it reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME"));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, on the calling thread, because onHandleIntent would reach it only
    // after every earlier queued request had finished.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      // a save is left to finish, as in onDestroy
      if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
        this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf asks the system to stop the service, which leads to onDestroy and its own
      // cancellation of any store or expander still active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
