/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action choosing the job, and reports each outcome as a local broadcast. The current
 * playlist lives in a static field shared with the rest of the app, so an expand or save works on
 * whatever the last successful load or expand left there. Each step records a status both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static status helpers. A cancel intent is handled on the main thread in onStartCommand, which
 * flips flags that the worker checks after its long steps.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600878799_7c58776629_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance and by callers; only assigned by a successful load, a successful
     * expand and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Set in onCreate and used for every broadcast, so the broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Common start of the action and broadcast names; the extra keys below use their own fixed
     * strings, so changing PREFIX leaves them unchanged.
     */
    private static final String PREFIX = "com.elrizo.britneyspears.Audioplayer_1600878799_7c58776629.PlaylistManager.";
    
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String PLAYLIST_FURTHER_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_STATUS = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_MAX_AGE_MSECS = "com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Name of the private preferences file holding the status; getStatus and persistStatus must
     * use the same name to see each other's value.
     */
    private static final String PREF_EXISTING_PLAYLIST = "com.elrizo.britneyspears.Audioplayer_1600878799_7c58776629.PlaylistManager";
    
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the file object of the current load or save so a cancel or onDestroy can mark it
     * cancelled mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set by a cancel intent and never reset, so every later checkpoint in this instance sees it.
     */
    private volatile boolean cancelled;
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_EXISTING_PLAYLIST, Context.MODE_PRIVATE);
        
        if ((prefs!=null) && prefs.contains(PREF_KEY_STATUS)) {
            String strStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(strStatus);
        }
        
        return result;
    }
    
    /**
     * Max age 0 makes loadPlaylist read the file however old it is; without this extra
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600878799_7c58776629_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }
    
    /**
     * The system creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    public Audioplayer_1600878799_7c58776629_PlaylistManager() {
        super("Audioplayer_1600878799_7c58776629_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1600878799_7c58776629_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Returns null when the file was cancelled, failed, stale, missing or unreadable, and the
     * status says which (a cancel is reported by the caller). The loader is kept in a field so a cancel can reach it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist result = null;
        
        // Stored in the field before open, so a cancel arriving during open can already reach it.
        playlistLoader = new Playlist.PlaylistFile();
        
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                
                playlistLoader.open(this, filename);
                
                if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
                    // cancelled or failed: nothing to read
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    
                    // Age is measured from the timestamp found in the opened file; a timestamp in
                    // the future gives a negative age.
                    long age = now - playlistLoader.timestamp;
                    
                    // maxAge of 0 or less disables the check. Example: with maxAge 86400000, a
                    // file written 3600000 ms ago is read, while one two days old, or one with a
                    // negative age, becomes STALE and null is returned.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = playlistLoader.read(this);
                        // If read throws an IOException this line is skipped and the catch sets
                        // ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // Rejects a missing playlist or an empty filename before touching storage; the error
        // broadcast carries ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the field so it points at the writer; onStartCommand and onDestroy leave it
        // alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        
        if (playlistLoader == null) {
            return;
        }
        
        try {
            
            playlistLoader.write(this, filename);
            // SAVED is set and broadcast only after write returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }
    
    private void broadcastPlaylistSaved(String filename) {
        
        Intent broadcast = new Intent();
        
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
        
        Intent broadcast = new Intent();
        
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The cause is read from the status field, so callers must call setStatus before this to
        // report the right one.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        
        SharedPreferences prefs = getSharedPreferences(PREF_EXISTING_PLAYLIST, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                
                // commit writes synchronously, so the status is stored before the worker moves on
                // and a later getStatus elsewhere sees it.
                editor.putString(key, status.name());
                editor.commit();
                
            }
        }
        
    }
    
    /**
     * Every status change goes through here so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // Stored before the filename check, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
                
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Checked after loadPlaylist returns, since a cancel during the read only
                    // flips flags; a cancel discards even a playlist that was read successfully.
                    if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                                  || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            
                            // The static field is replaced before AudioService is notified, so
                            // anything reading getLoadedPlaylist during that call already sees the
                            // new playlist.
                            loadedPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcast);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                // Stored first, so isExpanding and isSavingOrExpanding report true while the
                // resource arrays are read.
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy, so the rest of this branch works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist unexpandedPlaylist = loadedPlaylist;
                
                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    
                    String unexpanded_id = unexpandedPlaylist.id;
                    
                    // Each id names a string array resource; the four arrays are handed side by
                    // side to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // The save flag defaults to false, so a save follows only when the caller sets
                    // it and the filename is not empty.
                    boolean saveAfterExpanding = (!"".equals(filename));
                    saveAfterExpanding = (saveAfterExpanding &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    
                    // This flag covers a cancel that arrived before the expander exists; later
                    // cancels go through playlistExpander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types  = resources.getStringArray(typesResId);
                                
                                // The expander constructor takes only the id and title, and no
                                // other metadata is copied.
                                
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    
                    // Catches a cancel that arrived while the tracks were being added and built;
                    // the partial result is dropped and loadedPlaylist keeps the unexpanded
                    // playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded_id);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Unlike the load path, AudioService is notified here before
                        // loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            
                            broadcast.setAction(PLAYLIST_FURTHER_EXPANDED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            
                            // From here a following ACTION_SAVE writes the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {
                            // Runs in the same worker call, so its SAVED or error broadcast comes
                            // after the expanded broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpanded_id);
                    }
                    
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // Stored before the playlist and filename are checked, so isSavingOrExpanding is
                // true even when savePlaylist then rejects them.
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever the last load or expand left in the static field.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // cancelling is carried out in onStartCommand
                
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent at its checkpoints after loading and before expanding.
                cancelled = true;
                
                // a save is left to finish, as in onDestroy
                if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
                    // The state is written directly; the load path then sees it through
                    // isCancelled.
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Stopping the service leads to onDestroy, and intents still queued behind the
                // current one are not handled.
                stopSelf();

            }
        }
        
        // The superclass queues every intent, the cancel included, and onHandleIntent then does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained here, so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // Only a read or write in progress is marked cancelled; an idle or finished loader is left
        // as it is.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            
            if ((playlistLoader.isReading()) || (playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        
        // Only a pending or running expander is cancelled, so a finished one keeps its state.
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
}
