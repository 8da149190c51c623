/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each step records
 * a PlaylistStatus both in the volatile status field and in private SharedPreferences under the
 * key STATUS, so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding helpers can
 * report progress from any ContextWrapper. A successful load or expand stores the result in the
 * static loadedPlaylist, passes it to AudioService and sends a local broadcast. Failures and
 * cancellations send an error broadcast that carries the current status. Expanding works on the
 * playlist loaded before it, so a load has to come first.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.britneyspears.Playlist.PlaylistExpander;
import com.elrizo.britneyspears.Playlist.PlaylistFile;
import com.elrizo.britneyspears.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding and saving of Playlists away from the UI
 * thread.
 */
public class Audioplayer_1600881835_3b90a1c3cc_PlaylistManager extends IntentService {
    /**
     * Action names are built from this prefix, and with its trailing dot dropped it is also the
     * SharedPreferences file name used by readStatus and storeStatus.
     */
    private static final String PFX = "com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.";
    public  static       String getPackagePrefix() { return PFX; }

	public Audioplayer_1600881835_3b90a1c3cc_PlaylistManager() {
		// The simple class name is only used to name the worker thread that IntentService creates.
		super(Audioplayer_1600881835_3b90a1c3cc_PlaylistManager.class.getSimpleName());
	}

	/** Broadcasts events back to Activities. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IDs this service's actions.
	 */
    public static final String ACTION_LOAD   = PFX + "action.LOAD";
    public static final String ACTION_EXPAND = PFX + "action.EXPAND";
    public static final String ACTION_SAVE   = PFX + "action.SAVE";
    public static final String ACTION_CANCEL = PFX + "action.CANCEL";

	public static final String EXTRA_FILENAME               = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID           = "com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS                 = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID            = "com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";

	// Set when a cancel request arrives.
	private volatile boolean cancelled;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it also supplies EXTRA_STATUS in every error broadcast.
	 */
	private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
	/**
	 * Reader or writer for the current request, replaced on each load and save; the main thread
	 * marks it CANCELLED to stop a read.
	 */
	private volatile PlaylistFile        playlistIo;
	private volatile PlaylistExpander    expander;
	/**
	 * Shared by all instances and by other classes through the static accessors; this service sets
	 * it only after a successful load or expand, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static   Playlist            loadedPlaylist;

	static PlaylistStatus
	readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PFX.substring(0, PFX.length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    /** @return TRUE if loading or expanding, FALSE otherwise. */
    static boolean
    isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /** @return TRUE if saving or expanding, FALSE otherwise. */
    static boolean
    isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /** @return TRUE if expanding, FALSE otherwise. */
    static boolean
    isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Builds Intent for loading a saved Playlist.
	 * 
	 * @param context The owning Context object.
	 * @param filename The filename of the saved Playlist.
	 * @return Fully configured Intent.
	 */
	static Intent
	createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1600881835_3b90a1c3cc_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A zero age limit makes loadPlaylist skip the freshness check and read the file whatever
    	// its timestamp.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file and reads it only if its stored timestamp is within maxAge, reporting the
	 * outcome through setStatus; returns null when the file is stale, missing, failed or
	 * cancelled. Example: with maxAge 86400000, a file saved 7200000 ms ago has age 7200000, so it
	 * is read and marked FRESH; a file saved 90000000 ms ago is marked STALE and not read.
	 */
	private Playlist
    loadPlaylist(String filename, long maxAge) {
	    Playlist playlist = null;
		playlistIo = new PlaylistFile();
		if (playlistIo != null) {
			try {
				long now = System.currentTimeMillis();
				playlistIo.open(this, filename);
				// If open was cancelled, no status is set here; onHandleIntent sees the
				// cancellation through playlistIo and records CANCELLED_LOADING.
				if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
					// A negative age means the stored timestamp is later than now, and the check
					// below treats that as stale.
					long age = now - playlistIo.timestamp;
					if (maxAge <= 0) {
						playlist = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);		// no age limit given
					}
					else
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);		// saved playlist is not too old
					}
				}
				else if (playlistIo.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

    /**
     * Saves a Playlist in its persitable format.
     * 
     * @param playlist  The Playlist to store
     * @param filename The filename under which to save the Playlist.
     */
    private void
    savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast, as does a failed write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new PlaylistFile(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here keeps the error broadcast below for the failure paths only.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void
	setStatus(PlaylistStatus status) {
		// The field and the stored copy are updated together, so broadcasts and the static readers
		// see the same status.
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void
	broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,     filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void
	storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PFX.substring(0, PFX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				edit.commit();
			}
		}
	}
	
	private void
	broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must set the error status before calling.
		intent.putExtra(EXTRA_STATUS,    status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,    filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callback called when the service is started.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Instantiate the broadcast transmitter..
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after the running
		// request ends; the intent is still passed to super, so it is also queued, where it does
		// nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        this.cancelled = true;
				// a save is left to finish, as in onDestroy
				if (status != PlaylistStatus.SAVING && playlistIo != null)
					playlistIo.state = FileState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which repeats the cancellation
				// for any reader or expander still active.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only a reader or writer still in progress is marked cancelled, and not while saving.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting()))
			playlistIo.state = FileState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle a request to run a background task.
	 * 
	 * @param intent the requested task
	 **/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
		            setStatus(PlaylistStatus.LOADING);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Without the extra, the age limit defaults to 86400000 ms, which is 24 hours;
		            // createLoadIntent always passes 0, meaning no limit.
		            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			            		86400000L);
		            if (filename != null && !"".equals(filename)) {
		            	Playlist playlist = loadPlaylist(filename, maxAge);
		                // Any of the three cancel signals takes precedence over a result, so a
		                // playlist read just before cancelling is discarded and loadedPlaylist
		                // keeps its previous value.
		                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (this.expander != null && expander.isCancelled()))
		                {
		                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		                	broadcastError(filename, null);
		                }
		                else
		                if (playlist != null) {
		                	if (playlist != null) {
		                		Intent intent2 = new Intent();
		                		intent2.setAction  ("com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                		// The static copy is set before AudioService and the broadcast
		                		// receivers are told, so getLoadedPlaylist already returns it when
		                		// they react.
		                		loadedPlaylist = playlist;
		                		AudioService.onPlaylistLoaded(playlist);
		                		intent2.putExtra(EXTRA_FILENAME,	   filename);
		                		intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(intent2);
	                		}
		                }
		                else {
                    		// A null playlist with no cancellation covers outcomes such as STALE,
                    		// NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers which one
                    		// it was.
                    		Intent intent2 = new Intent();
                    		intent2.setAction  ("com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    		intent2.putExtra(EXTRA_STATUS,	status  .name());
                    		intent2.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(intent2);
                    	}
                    }
	            	else {
	                	// A null or empty filename fails without opening any file.
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                	broadcastError(filename, null);
	            	}
	            } else
	            if (ACTION_EXPAND.equals(action)) {
	                setStatus(PlaylistStatus.EXPANDING);
	                Playlist playlist = null;
	                // Expanding builds on the playlist loaded earlier; with none loaded it ends as
	                // ERROR_EXPANDING with no filename or id in the broadcast.
	                Playlist old = loadedPlaylist;
					if (old != null) {
						String oldId = old.id;
                		int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                		int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                		int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                		String filename         = intent.getStringExtra(EXTRA_FILENAME);
                		// An empty filename turns saving off; a missing one leaves the check to
                		// savePlaylist, which then reports ERROR_SAVING.
                		boolean saveAfterExpanding = !"".equals(filename) &&
                				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    			// A cancel that arrived before this point stops the request before any
		    			// resources are read.
		    			if (cancelled)
		    			{
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                	broadcastError(null, old.id);
		                	return;
		                }
		                else
						if (old != null) {
		                    Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the old id, title and description and
								// gets tracks from the four string-array resources named in the
								// intent.
								expander = new PlaylistExpander(old.id, old.title);
								if (expander != null) {
									String[] fileNames = resources       .getStringArray(files_res_id);
									String[] titles    = resources       .getStringArray(titles_res_id);
									String[] descripts = resources       .getStringArray(descriptions_res_id);
									String[] types     = resources       .getStringArray(track_types_res_id);
									expander.description = old.description;
									playlist = expander
														.addTracks(fileNames, titles, descripts, types)
														.build();
								}
							}
						}
                		// A cancel during building takes precedence over any playlist the expander
                		// returned.
                		if (expander != null && expander.isCancelled())
			    		{
			    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    			broadcastError(null, oldId);
			    		}
			    		else
						if (playlist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			AudioService.onPlaylistExpanded(playlist);
		            		if (playlist != null) {
	                			Intent intent2 = new Intent();
		                    	intent2.setAction("com.elrizo.britneyspears.Audioplayer_1600881835_3b90a1c3cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                    	loadedPlaylist = playlist;
		                    	intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    	broadcastManager.sendBroadcast(intent2);
							}
							// Saving runs after the expanded broadcast, so receivers can see
							// EXPANDED before the status moves to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, null);
                	}
	            }
	            else
	            if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again; if no playlist is loaded, it reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else
		        if (ACTION_CANCEL.equals(action)) {
		        	// Cancelling is handled in onStartCommand().
	            }
		    }
	    }
}
