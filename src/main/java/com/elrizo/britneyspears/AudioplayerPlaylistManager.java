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
 * An {@link IntentService} subclass for managing playlists in the background on a
 * serial worker thread.
 * <p>
 * Use the intent factory method to create intents and start the service in response to user 
 * actions.  This is then passed to {@link #onHandleIntent(Intent)} for processing.
 * <p>
 * To receive notifications when this service is loading, saving, expanding or has hit an error, 
 * register a {@link android.content.BroadcastReceiver} to filter these intents.
 * <p>
 * The currently loaded playlist may then be retrieved via {@link #getLoadedPlaylist()}
 */
public class AudioplayerPlaylistManager extends IntentService {
	// keys and extras
	private static final String ACTION_PREFIX = "com.elrizo.britneyspears.Audioplayer_1600950414_127f8e3acd.PlaylistManager.";
	/**
	 * Preferences file holding only the persisted status, so the static status checks can read it
	 * from any component without a service instance.
	 */
	private static final String PREFS_NAME = "com.elrizo.britneyspears.Audioplayer_1600950414_127f8e3acd.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";
	// actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// loaded playlist
	private static Playlist loadedPlaylist; 
	// state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// file and resource management
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Intent factory method for loading a playlist.
	 * @param uriString the Playlist URL (playlist file name)
	 * @return intent to load playlist
	 */
	static Intent createLoadIntent(Context context, String uriString) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uriString);
		// 0 turns the age check off; without this extra onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public AudioplayerPlaylistManager() {
		super("AudioplayerPlaylistManager");
	}
	/**
	 * Load playlist storable object if not older than maxAgeMillisecs.  See 
	 * {@link Playlist}
	 * @param uriString storable URI
	 * @param maxAgeMillisecs max age in millisecs or 0 if no check required
	 * @return loaded playlist or null if not loaded or too old
	 */
	private Playlist loadPlaylist(String uriString, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Time is taken before the read, so the read's own duration does not count towards
				// the age.
				long timeNow = System.currentTimeMillis();
				storage.open(this, uriString);
				// A cancelled read leaves playlist null and the status unchanged; onHandleIntent
				// then reports CANCELLED_LOADING. A failed read is ERROR_LOADING.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long timeStored = storage.timestamp;
					long age = timeNow - timeStored;
					// A limit of 0 skips the check, and a negative age (stored time in the future)
					// also counts as stale. Example: limit 86,400,000 ms, stored 90,000,000 ms ago
					// gives STALE and null is returned.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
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
	/**
	 * Read the status from {@link SharedPreferences}.
	 * @param contextWrapper
	 * @return status stored in preferences or defaulted to <code>PlaylistStatus.UNKNOWN</code>
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name.
				result = 
						PlaylistStatus.valueOf(
								prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * Get the Intent action prefix for filtering this service's broadcast intents.
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Allow calling thread to "load" the playlist
	 * @param playlist to load
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	/**
	 * Save the given playlist with the given URL
	 * @param playlist
	 * @param uriString playlist URL
	 */
	private void savePlaylist(Playlist playlist, String uriString) {
		// A null playlist, or a null or empty name, reports ERROR_SAVING without touching any
		// file.
		if (playlist == null || uriString == null || "".equals(uriString)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(uriString, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null) {
				try {
					storage.write(this, uriString);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(uriString);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(uriString, null);
				}
			}
		}
	}
	/**
	 * Set local copy of status and persist it
	 * @param status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it, and persisted so the static
		// status checks see it.
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}
	/**
	 * Broadcast that the playlist was saved.
	 * @param uriString storable URI
	 */
	private void broadcastPlaylistSaved(String uriString) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, uriString);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Store a state key-value pair in the preferences for the service.
	 * @param key
	 * @param value
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast error information.
	 * @param uriString the URI of the playlist that threw the error
	 * @param playlistId the playlist ID that threw the error
	 */
	private void broadcastError(String uriString, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set; callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (uriString != null) {
			intent.putExtra(EXTRA_FILENAME, uriString);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * @return the loaded playlist, which can be null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * Return true if the playlist is in the process of being expanded
	 * @return true if playlist is in the process of being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return true if the playlist is in the process of being 
	 * loaded or expanded
	 * @return true if playlist is in the process of being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return true if the playlist is in the process of being 
	 * saved or expanded
	 * @return true if playlist is in the process of being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// We should cancel all IO
		if (status != PlaylistStatus.SAVING) { // let saving finish
			if (storage != null && (storage.isReading() || storage.isWriting())) {
				storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24*60*60*1000, a one-day limit when the extra is absent.
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAge);
				// Cancellation wins over a loaded result, which then never reaches AudioService.
				if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadNotification = new Intent();
						loadNotification.setAction(BROADCAST_PLAYLIST_LOADED);
						loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success; after a failed load the previous playlist
						// stays.
						loadedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						loadNotification.putExtra(EXTRA_FILENAME, playlistFileName);
						loadNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadNotification);
					}
				} else {
					Intent loadNotification = new Intent();
					loadNotification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					loadNotification.putExtra(EXTRA_STATUS, status.name());
					loadNotification.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(loadNotification);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load, expand or setLoadedPlaylist left.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String localPlaylistId = playlistToExpand.id;
					// read configuration info the from the Intent
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String uriString = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving, while a null name still tries and ends in
					// ERROR_SAVING.
					final boolean saveAfterExpand = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false)
							&& !"".equals(uriString);
					// do the work
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String files[] = 
											res.getStringArray(filesResId);
									String titles[] = 
											res.getStringArray(titlesResId);
									String descriptions[] = 
											res.getStringArray(descriptionsResId);
									String trackTypes[] = 
											res.getStringArray(trackTypesResId);
									expander.description =
											playlistToExpand.description; 
									expandedPlaylist = 
											expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled expansion is never reported as
					// expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// send update
						if (expandedPlaylist != null) {
							Intent expandNotification = new Intent();
							expandNotification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandNotification.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful expansion replaces the static playlist.
							loadedPlaylist = expandedPlaylist;
							expandNotification.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandNotification);
						}
						// save
						if (saveAfterExpand) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first,
							// then SAVED or ERROR.
							savePlaylist(expandedPlaylist, uriString);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; the intent only supplies the file name.
				final Playlist playlistToSave = loadedPlaylist;
				final String playlistFileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it reaches a job already running in
				// onHandleIntent. The worker would see this intent only after that job ends.
				cancelled = true;
				// cancel file IO; a save is left to finish, as in onDestroy
				if (storage != null && status != PlaylistStatus.SAVING) {
					// loadPlaylist and onHandleIntent see this through isCancelled().
					storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				// cancel expander
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
