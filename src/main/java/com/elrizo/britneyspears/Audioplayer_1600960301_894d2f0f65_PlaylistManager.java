/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome by local broadcast. Every step records a status both in a field and in private shared
 * preferences, so the static helpers can query it from other components without a service
 * instance. Loading reads a file, checks its age, stores the result as the static current playlist
 * and hands it to AudioService. Expansion builds a new playlist from the current one plus tracks
 * from string-array resources and can save it afterwards. Cancel requests are acted on in
 * onStartCommand on the main thread, and the worker checks the flags after each piece of work.
 */
package com.elrizo.britneyspears;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600960301_894d2f0f65_PlaylistManager extends IntentService {

    /**
     * The file object of the load or save in progress, replaced on every call. onDestroy and
     * onStartCommand read it from the main thread while the worker uses it, hence volatile.
     */
    volatile private Playlist.PlaylistFile loader;
    /**
     * Set only during expansion so that a cancel arriving on the main thread can reach the running
     * expander.
     */
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by ACTION_CANCEL in onStartCommand, so once set every later load or
     * expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. It fills EXTRA_STATUS in broadcasts and lets the
     * cancel paths spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of the getter and
     * setter, and it outlives a destroyed service while the process lives.
     */
    private static Playlist currentPlaylist;

    static final private String PACKAGE_NAME = "com.elrizo.britneyspears";
    /**
     * Used both as the shared preferences file name and, through PREFIX, as the base of every
     * action and broadcast name.
     */
    static final private String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1600960301_894d2f0f65.PlaylistManager";
    static final private String PREFIX = PREFS_NAME + ".";

    static final private String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    static final private String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    static final private String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final private String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";

    static final private String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final private String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, so receivers must use these exact keys.
     */
    static final private String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final private String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    static final private String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The action and broadcast constants are private, so receivers can match broadcast actions
     * against this prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    static final private String PREF_KEY_STATUS = "STATUS";

    public Audioplayer_1600960301_894d2f0f65_PlaylistManager() {
        super("Audioplayer_1600960301_894d2f0f65_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because the check runs only
     * when maxAgeMillis > 0. Without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1600960301_894d2f0f65_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer correctly from
     * any component in the app process.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                defaultStatus = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return defaultStatus;
    }

    /**
     * Returns null if the file is stale, missing or unreadable, and sets the matching status. If
     * the loader ends cancelled or failed, it also returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        // Stored in the field before opening, so a cancel arriving during open or read can mark
        // this loader as cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }

        try {
            // The start time is taken before open, so the age is measured from when the load
            // began, not from when the read ended.
            long milliSecsStart = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: a timestamp 1,000 ms before the start gives an age of 1,000, which is
                // fresh under the 86,400,000 ms default. A timestamp in the future gives a
                // negative age, which counts as stale.
                long ageMillis = milliSecsStart - loader.timestamp;
                if (maxAgeMillis > 0
                 && (ageMillis < 0 || ageMillis > maxAgeMillis)
                ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // When the loader ends cancelled, playlist is still null and the status stays LOADING.
            // onHandleIntent then sees the loader's cancelled state and reports CANCELLED_LOADING.
            return playlist;

        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            errorStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        setStatus(errorStatus);
        return null;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. Success sets SAVED and sends the saved broadcast, and
     * an IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        PlaylistStatus errorStatus;
        if (currentPlaylist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to be written. While the status is SAVING,
            // onDestroy and cancel leave it alone.
            loader = new Playlist.PlaylistFile(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when the preconditions fail and when the write throws.
        errorStatus = PlaylistStatus.ERROR_SAVING;

        setStatus(errorStatus);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that a broadcast built right after this call carries the new
     * status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPreference(PREF_KEY_STATUS, value);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before broadcasting.
     * The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate always runs before onHandleIntent, and every broadcast
        // method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued. That lets a
     * cancel interrupt work the worker is already doing. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // a save is left to finish, as in onDestroy
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the caller
                // left the extra out.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename fails immediately, with no loader created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; //===========>>>
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load, because a cancel can arrive mid-load through the flag,
                // through the loader's state or through the expander. Any of these discards the
                // result.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; //===========>>>
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // send broadcast that the playlist has been loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before AudioService and the receivers hear of it,
                        // so either can read it back through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(errorIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is written first. It also makes isSavingOrExpanding true for the whole
                // expansion, including a save done afterwards.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {

                    final String id = currentPlaylist.id;
                    // All four resource IDs are needed. Resources.getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns the save off. A null filename with the flag set
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that is already pending
                    // costs nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return; //==============>>>
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building, so onStartCommand or
                            // onDestroy can cancel it during the build.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // get the files listed in the resources
                                String[] uriList = res.getStringArray(filesResId);
                                String[] titleList = res.getStringArray(titlesResId);
                                String[] descList = res.getStringArray(descriptionsResId);
                                String[] trackTypeList = res.getStringArray(trackTypesResId);

                                // Keeps the current playlist's tracks and
                                // description. The resource entries are added on top of them.
                                expander.tracks = currentPlaylist.tracks;
                                expander.description = currentPlaylist.description;
                                // addTracks returns the expander itself, so build runs on the same
                                // object after the resource entries are added.
                                playlist = expander
                                        .addTracks(uriList, titleList, descList, trackTypeList)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build wins over any playlist the build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return; //==============>>>
                    }
                    // After EXPANDED, an optional save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // send a broadcast that the playlist has been expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist with the expanded one only after the
                            // audio service has received it.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save happens after the expanded broadcast, so receivers see EXPANDED
                        // before the save outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist or no filename,
                // the status drops straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
