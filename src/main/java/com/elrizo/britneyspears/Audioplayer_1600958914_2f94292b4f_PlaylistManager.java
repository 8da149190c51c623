/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist. Each step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static helpers can read progress from any
 * context. Results go out as local broadcasts carrying a filename, playlist id or status name.
 * Loaded and expanded playlists replace the static currentPlaylist and are passed to AudioService.
 * A CANCEL intent is caught in onStartCommand on the main thread, where it flags the running file
 * handler and expander.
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
 * {@link android.app.IntentService} that loads, expands and saves playlists on
 * a worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1600958914_2f94292b4f_PlaylistManager extends
		IntentService {
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE both start from whatever LOAD,
	 * EXPAND or setCurrentPlaylist left here, and both end in an error status while it is null.
	 */
	private static Playlist currentPlaylist; // shared between the PlaylistManager and any receiving activities

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read this field and the
	 * expander and mark them cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled; // cancelled by client
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600958914_2f94292b4f_PlaylistManager() {
		super("Audioplayer_1600958914_2f94292b4f_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is, whereas a LOAD intent
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1600958914_2f94292b4f_PlaylistManager.class);
		i.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;

	}
	/**
	 *
	 * @param filename
	 * @param maxAgeMillisecs
	 *            a value of 0 or less accepts a playlist of any age
	 * @return Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus lastStatus;

		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null) {
			try {
				long ageMillisecs;
				long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				// A cancelled open returns null without setting a status, leaving LOADING in place
				// for onHandleIntent to replace with CANCELLED_LOADING.
				if (fileHandler.isCancelled() || fileHandler.isFailed()) {
					if (fileHandler.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from the file's stored timestamp, and a negative age fails the
				// range test unless maxAgeMillisecs is 0 or less. Example: maxAge 86400000 and age
				// 90000000 give STALE and a null result.
				ageMillisecs = now - fileHandler.timestamp;
				if ((maxAgeMillisecs <= 0) ||
						((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
					playlist = fileHandler.read(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				lastStatus = PlaylistStatus.STALE;
			} catch (FileNotFoundException e) {
				lastStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				lastStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached for STALE, NOT_FOUND and ERROR_LOADING; in each case the method returns
			// null.
			setStatus(lastStatus);
		}
		return playlist;
	}

	/**
	 * Reads the stored value rather than the field, so callers outside the service see the last
	 * status any instance wrote; with no stored key the answer is UNKNOWN. A stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = c.getSharedPreferences(
				"com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager", 0);
		if (sharedPref != null)
			if (sharedPref.contains("STATUS"))
				result = PlaylistStatus.valueOf(sharedPref.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Every action and broadcast string used in this class begins with this prefix.
	 */
	static public String getActionPrefix() {
		return "com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * sets status to SAVING and saves playlist; sets status to
	 * SAVED or ERROR_SAVING
	 * 
	 * @param playlist
	 *            Playlist to save
	 * @param filename
	 *            filename to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// success stays false on a null playlist, a null or empty filename, or an IOException;
		// each of these ends in ERROR_SAVING and an ERROR broadcast carrying the filename when it
		// is non-null.
		boolean success = false;
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFile(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.write(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Sent only after SAVED is stored, so a receiver calling readStatus sees the
					// final state.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the preference under key STATUS hold
	 * the same value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus("STATUS", s);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager", 0);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so readStatus elsewhere sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Adds filename and playlistId only when they are non-null; load and save failures pass the
	 * filename, expand failures pass the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean result = (readStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		boolean result = (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
		return result;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		boolean result = (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
		return result;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so it is set up before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a file read or write outside SAVING, and a running
		// or pending expansion, are marked cancelled so the worker thread can stop early.
		if (status != PlaylistStatus.SAVING)
			if (fileHandler != null)
				if (fileHandler.isReading() || fileHandler.isWriting())
					fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored before the extras are read; a missing MAX_AGE extra defaults to
			// 86400000 ms, one day.
			if ("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					boolean success = (playlist != null);
					// Cancellation wins over the load result: even a playlist read successfully is
					// dropped when cancelled is set or the file handler or expander reports
					// cancelled.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (success) {	// if loaded playlist successfully
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored and handed to AudioService before the
								// broadcast goes out, so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);
								broadcastIntent
										.putExtra(
												"com.elrizo.britneyspears.PlaylistManager.extra.FILENAME",
												filename);
								broadcastIntent.putExtra(
										"com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS",
									status.name());
							if (filename != null)
								broadcast.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME",
										filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands from the static currentPlaylist, so a LOAD or setCurrentPlaylist must
				// come first; with none the branch ends in ERROR_EXPANDING and an ERROR broadcast
				// with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id; // for passing to callbacks
					Playlist playlist = null;
					// Each array id defaults to 0 when its extra is absent; the four arrays are
					// read from app resources and passed together to addTracks.
					int filesArrayId = intent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent
							.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra(
							"com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent
							.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving then depends only on
					// the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent
									.getBooleanExtra(
											"com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesArrayId);
									String[] titles = res
											.getStringArray(titlesArrayId);
									String[] descriptions = res
											.getStringArray(descriptionsArrayId);
									String[] trackTypes = res
											.getStringArray(trackTypesArrayId);

									// Id and title go to the constructor. This copies the description
									// so the expanded playlist keeps it.
									expander.description = sourcePlaylist.description;
									playlist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a CANCEL that arrived during addTracks or build, after the earlier
					// cancelled check had passed.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Passes the expanded playlist, before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced after AudioService has the expanded playlist and before
								// the broadcast, in the same order as the LOAD branch.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								// save expanded playlist under the
								// specified filename
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself and then SAVED or ERROR_SAVING; a null
				// currentPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME"));
			} else if ("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

	}

	/*
	 * called when sending another intent; runs on main thread, so a cancel
	 * request is seen while onHandleIntent is still busy
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elrizo.britneyspears.Audioplayer_1600958914_2f94292b4f.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// a save is left to finish, as in onDestroy
				if (status != PlaylistStatus.SAVING && fileHandler != null)
					fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Calling super still hands a CANCEL intent to the worker queue, where its branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
