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
 * Loads and saves playlist information on a background thread. Sends local
 * broadcasts when a playlist has finished loading or saving. It can also cause
 * a playlist to be expanded synchronously at any time (whilst keeping the
 * receivers informed).
 * 
 * Also keeps track of the current playlist (the one loaded in memory).
 */
public class Audioplayer_1600952568_e2d0a17171_PlaylistManager
		extends
		IntentService
{
	// Name of the shared preferences in which the current playlist status is
	// kept
	static final String TAG = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager";
	// The status name key used as part of the shared preferences name/value
	// pairs
	static final String STATUS = "STATUS";

	/**
	 * getPreferenceName appends this to PREFS_PREFIX; readStatus and saveStatus open the file
	 * named by PREFS_PREFIX alone.
	 */
	static final String PREF_NAME_PART = ".";
	static final String PREFS_PREFIX = TAG;

	/**
	 * Requests to this service; all but CANCEL are queued and handled one at a time on the worker
	 * thread.
	 */
	static final String ACTION_LOAD = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.action.CANCEL";

	/**
	 * Every failure path sends ACTION_ERROR or ACTION_PLAYLIST_NOT_LOADED, each carrying
	 * EXTRA_STATUS taken from the status field.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.elrizo.britneyspears.Audioplayer_1600952568_e2d0a17171.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.elrizo.britneyspears.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.elrizo.britneyspears.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The current playlist for this application
	static Playlist current_playlist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; they hold the latest operation's objects.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by ACTION_CANCEL and never cleared, so later loads and expansions on this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	// The status recorded as the methods are called
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1600952568_e2d0a17171_PlaylistManager ()
	{
		super( "Audioplayer_1600952568_e2d0a17171_PlaylistManager" );
	}

	/**
	 * Creates/Returns a new intent to load the playlist specified by the
	 * filename.
	 */
	static Intent createLoadIntent (final Context context,
			final String filename)
	{
		final Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1600952568_e2d0a17171_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A maximum age of 0 disables the age check
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS,
				0l );
		return intent;
	}

	/**
	 * @param filename
	 * @return null if loading was cancelled, the file is older than
	 *         maxAgeMillisecs or it failed to load.
	 */
	private Playlist loadPlaylist (String filename,
			long maxAgeMillisecs)
	{
		// Stays null on every early return; callers learn the reason from the status.
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader == null)
		{
			return result;
		}

		try
		{
			// Taken before open, so the age is measured from the start of this attempt.
			long thisLoadAttemptMillis = System.currentTimeMillis();
			loader.open(
					this,
					filename );
			// A cancelled open returns null and leaves the status at LOADING; a failed one is
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed())
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return result;
			}
			// Example: max age 86,400,000 with a timestamp 90,000,000 ms old gives STALE; a future
			// timestamp gives a negative age, also STALE.
			long cacheAge = thisLoadAttemptMillis - loader.timestamp;
			if (maxAgeMillisecs > 0)
			{
				if (cacheAge < 0 || cacheAge > maxAgeMillisecs)
				{
					setStatus( PlaylistStatus.STALE );
					return result;
				}
			}
			// FRESH is set only after read returns; an IOException from read records ERROR_LOADING
			// instead.
			result = loader.read( this );
			setStatus( PlaylistStatus.FRESH );
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so this catch must come first to record
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return result;
	}

	/**
	 * Loads the current playlist status for the given context.
	 */
	static PlaylistStatus readStatus (final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Static and backed by preferences, so other components can query progress without a
		// service instance.
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PREFIX, 0 );
		if (prefs != null)
		{
			if (prefs.contains( STATUS ))
			{
				String status = prefs.getString(
						STATUS,
						PlaylistStatus.UNKNOWN.name() );
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; saveStatus stores name(), which it accepts.
				result = PlaylistStatus.valueOf( status );
			}
		}
		return result;
	}

	/**
	 * 
	 * @return The preference name for the shared preference repository (which
	 *         follows the name of the tag in this class, followed by a
	 *         period).
	 */
	public static String getPreferenceName ()
	{
		return PREFS_PREFIX + PREF_NAME_PART;
	}

	static void setCurrentPlaylist (
			Playlist playlist)
	{
		current_playlist = playlist;
	}

	/**
	 * Not exposed as a public API.
	 * 
	 * @param filename
	 */
	private void savePlaylist (Playlist playlist,
			String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (!(playlist == null
				|| filename == null || ""
				.equals( filename )))
		{
			// SAVING keeps onDestroy from cancelling the write.
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistFile(
					playlist );
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(
						this,
						filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
				// Only a completed write reaches SAVED; returning here skips the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(
				filename,
				null );
	}

	/**
	 * Sets the current status to what is passed in, and saves it to the
	 * repository.
	 * 
	 * @param status
	 */
	private void setStatus (PlaylistStatus status)
	{
		// The field is set before saving because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		saveStatus(
				STATUS,
				status );
	}

	/**
	 * Broadcasts an intent using the local broadcast manager to all receivers
	 * of ACTION_PLAYLIST_SAVED.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved (String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename );

		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Saves the status name as the value for the key within the common shared
	 * preferences repository.
	 * 
	 * @param key
	 * @param state
	 */
	private void saveStatus (String key,
			PlaylistStatus state)
	{
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_PREFIX, 0 );
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						key,
						state.name() );
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename,
			String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Read from the field, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name() );
		if (filename != null)
		{
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename );
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistID );
		}

		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Returns the current playlist (non-blocking)
	 * 
	 * @return null if there is no playlist loaded (or created).
	 */
	static Playlist getCurrentPlaylist ()
	{
		return current_playlist;
	}

	/**
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding (final ContextWrapper context)
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy ()
	{
		// Do not change the state to cancelled if saving the playlist.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isReading()
						|| loader.isWriting())
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null)
		{
			if (expander.isPending()
					|| expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals( action ))
			{
				// Set first so isLoadingOrExpanding reports true while the file is read.
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						// Default to 1 day
						0x5265c00L );
				if (filename == null || ""
						.equals( filename ))
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(
							filename,
							null );
				}
				else
				{
					// Interruptible loading of the playlist
					final Playlist newPlaylist = loadPlaylist(
							filename,
							maxAgeMillisecs );

					// Checked even when a playlist came back; a cancel arriving after the read
					// discards it.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(
								filename,
								null );
					}
					else
					// Not cancelled
					{
						// Null when the playlist was stale or failed to load;
						// receivers get the status with the NOT_LOADED
						// notification.
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction( ACTION_PLAYLIST_LOADED );
								broadcastIntent
										.addCategory( Intent.CATEGORY_DEFAULT );
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist( newPlaylist );
								// Let the audio service know about the loaded playlist
								AudioService.onPlaylistLoaded( newPlaylist );
								broadcastIntent.putExtra(
										EXTRA_FILENAME,
										filename );
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										newPlaylist.id );

								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction( ACTION_PLAYLIST_NOT_LOADED );
							broadcastIntent
									.addCategory( Intent.CATEGORY_DEFAULT );
							// The status carries the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING set by loadPlaylist.
							broadcastIntent.putExtra(
									EXTRA_STATUS,
									status.name() );
							broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename );

							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );
				// The playlist to expand, read once
				final Playlist current = current_playlist;
				Playlist playlist = null;
				String playlistID = null;
				if (current != null)
				{
					playlistID = current.id;
					// All four resource IDs must be supplied; a missing extra leaves 0, which is
					// not a valid resource ID.
					int filesResourceID = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0 );
					int titlesResourceID = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0 );
					int descriptionsResourceID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0 );
					int trackTypesResourceID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0 );
					String filename = intent
							.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !""
							.equals( filename )
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false );
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(
								null,
								current.id );
						return;
					}
					else if (current != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(
									current.id,
									current.title );
							if (expander != null)
							{
								final String[] files = resources
										.getStringArray(
												filesResourceID );
								final String[] titles = resources
										.getStringArray(
												titlesResourceID );
								final String[] descriptions = resources
										.getStringArray(
												descriptionsResourceID );
								final String[] trackTypes = resources
										.getStringArray(
												trackTypesResourceID );
								// Metadata is copied so the expanded playlist keeps the current
								// one's description.
								expander.description = current.description;
								playlist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes )
										.build();
							}
						}
					}
					// Cancellation takes precedence: a playlist built before the cancel was seen
					// is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(
								null,
								playlistID );
					}
					else if (playlist != null)
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( playlist );
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction( ACTION_PLAYLIST_EXPANDED );
							broadcastIntent
									.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before broadcasting so receivers see the expanded playlist.
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id );

							broadcastManager.sendBroadcast( broadcastIntent );
						}
						// Do this last.
						if (saveAfterExpanding)
						{
							// Saving after the EXPANDED broadcast means the SAVED or error
							// broadcast follows it, and the final status is SAVED or ERROR_SAVING.
							savePlaylist(
									playlist,
									filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError(
								null,
								playlistID );
					}
				}
				else
				{
					// No current playlist, so the error carries neither filename nor ID.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(
							null,
							null );
				}
			}
			else if (ACTION_SAVE.equals( action ))
			{
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist(
						current_playlist,
						intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if (ACTION_CANCEL.equals( action ))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancels any loading or expanding and stops the service if the intent
	 * action is ACTION_CANCEL
	 */
	@Override
	public int onStartCommand (Intent intent,
			int flags,
			int startId)
	{
		// This runs on the main thread while onHandleIntent runs queued on the worker, so a cancel
		// takes effect during a running load or expansion instead of waiting its turn.
		if (intent != null)
		{
			if (ACTION_CANCEL
					.equals( intent.getAction() ))
			{
				cancelled = true;
				
				// A save is left to finish, as in onDestroy.
				if (loader != null && status != PlaylistStatus.SAVING)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();

			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super
				.onStartCommand(
						intent,
						flags,
						startId );
	}
}
