/*
 * Lists the playlist's tracks in a one-column RecyclerView and lets each row download, cancel or
 * delete its cached audio. onCreate registers the local receivers, binds AudioCacheService and
 * asks the playlist service to load PLAYLIST_FILE. A missing playlist is built from resources and
 * expanded, and a loaded or expanded playlist replaces the rows. Once the cache is bound it is
 * switched to CACHE_FILE, and every cache broadcast redraws all rows. A tap on a row starts a
 * lookup whose result arrives in handleItemResult on the lookup's thread, which posts the dialogs
 * back to the main thread.
 */
package com.elrizo.britneyspears;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AudioplayerActivity extends Activity {
    /**
     * These are ids for the Activity's managed dialogs: onCreateDialog builds each one once and
     * the Activity keeps it until removeDialog drops it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKING_UP = 3;

    // what dialog 2 shows for the last track looked up
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingInfo;
    /** The message of the last lookup that failed with -1 (unreachable) or -3 (not found). */
    String lookupError;
    /** True from a tap on a track until its lookup ends. */
    volatile boolean lookingUp;
    /**
     * Built by updateTrackInfo and read only when dialog 2 is created, so new text shows only
     * after resetInfoDialog.
     */
    private String infoText = "";

    // the playlist's file and the audio cache's file for it
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "playlist.cache";

    /**
     * The rows read this list, and only the playlist receiver changes it, on the main thread where
     * local broadcasts arrive.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /** The bound audio cache, null until the service is connected. */
    AudioCacheApi audioCache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // first start, or a stale file: build the playlist from the resource arrays and save it
                AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(getString(R.string.playlist_id),
                        getString(R.string.playlist_title), getString(R.string.playlist_description)));
                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                        AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                // Asks for a save after expanding, so a later start can load PLAYLIST_FILE and
                // gets LOADED instead.
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // This replaces the tracks rather than appending, so a second LOADED or EXPANDED
                // broadcast leaves no duplicate rows.
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    // any news from the audio cache redraws the rows
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is an unchecked cast: the binder is taken to be a LocalBinder, whose getService
            // gives the service object itself.
            audioCache = ((LocalBinder<AudioCacheService>) service).getService();
            // Points the cache at this screen's cache file first, then redraws so that rows enable
            // their controls and show cached states.
            audioCache.switchFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows bound from now on show no cache state and a disabled control.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.elrizo.britneyspears.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.elrizo.britneyspears.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.elrizo.britneyspears.AudioCache.broadcast.DELETED");
        cacheFilter.addAction("com.elrizo.britneyspears.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // All four cache broadcasts go to cacheReceiver, which redraws every row whatever the
        // action.
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Binding is asynchronous: rows drawn before onServiceConnected keep disabled controls
        // until the redraw it triggers.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer comes back as one of the three playlist broadcasts registered above.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration and the binding made in onCreate, so nothing outlives this
        // activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A row: the track's title, description and cache state, and one control that downloads it,
     * cancels its download or deletes its cached copy. Tapping the row shows its info.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Row> {
        final class Row extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView description;
            final TextView state;
            final Button action;

            Row(View view) {
                super(view);
                title = view.findViewById(R.id.track_title);
                description = view.findViewById(R.id.track_description);
                state = view.findViewById(R.id.track_state);
                action = view.findViewById(R.id.track_action);
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is not attached here; the RecyclerView adds it itself.
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            final AudioItem item = tracks.get(position);
            row.title.setText(item.title);
            row.description.setText(item.description);
            // Listeners are set on every bind, since a reused row must act on its new track.
            row.itemView.setOnClickListener(view -> showTrackInfo(item));
            row.action.setEnabled(audioCache != null);
            // With no cache bound the state is null, which falls to the last branch: Not
            // downloaded, with the control disabled.
            CacheItem.CacheState cacheState = (audioCache != null) ? audioCache.getItem(item.location).state : null;
            // Being cached wins over the state, so a cached track shows Downloaded and Delete
            // whatever its state says.
            if (audioCache != null && audioCache.isCached(item.location)) {
                row.state.setText(R.string.state_downloaded);
                row.action.setText(R.string.action_delete);
                row.action.setOnClickListener(view -> audioCache.deleteCachedFile(item.location));
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                row.state.setText(R.string.status_downloading);
                row.action.setText(R.string.action_cancel);
                row.action.setOnClickListener(view -> audioCache.cancelDownload(item.location));
            } else {
                // ERROR shows Failed and every other state shows Not downloaded, and both offer
                // Download.
                row.state.setText(cacheState == CacheItem.CacheState.ERROR ? R.string.state_failed : R.string.state_not_downloaded);
                row.action.setText(R.string.action_download);
                row.action.setOnClickListener(view -> audioCache.downloadFile(item.location));
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Shows the progress dialog and looks up the track; the callback classes show dialog 2 or the
     * toast.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_LOOKING_UP);
        // Clears the last error and marks the lookup as running before it starts, so the result
        // never meets stale values.
        lookupError = null;
        lookingUp = true;
        // The source is chosen now: the cached file if the track is cached at tap time, else its
        // URL.
        TrackLookup.lookup(audioSource(item), new AudioItemTrackLookupCallback(this, item));
    }

    /**
     * Where the track's audio is read from: the cached file when the audio cache holds one, else
     * its URL.
     */
    String audioSource(AudioItem item) {
        if (audioCache != null && audioCache.isCached(item.location)) {
            return audioCache.getFilePath(item.location);
        }
        return item.location;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is built from infoText as it is at creation, so later text changes need
            // resetInfoDialog first.
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, since the lookup reports no progress.
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called on the lookup's thread: reads the tags of reachable audio there and hands them to
     * the callback classes on the main thread.
     */
    static void handleItemResult(final AudioplayerActivity activity, final AudioItem item, ItemResult result) {
        if (!result.success) {
            activity.runOnUiThread(new TrackInfoFailedRunnable(activity));
            // Cleared here on the lookup's thread, not inside the posted runnable.
            onTrackLookupFinished(activity);
            return;
        }
        final TrackInfo info;
        try {
            // Tags are read here, off the main thread, since the retriever may fetch the audio
            // over the network.
            info = readTags(result.source);
        } catch (RuntimeException e) {
            activity.runOnUiThread(new AudioItemDialogRunnable(activity, item));
            return;
        }
        // info may be null when the audio has no artist, album or year; it is passed on as it is.
        activity.runOnUiThread(() -> new AudioItemInfoCallback(activity, item).onTrackInfo(info));
    }

    // composes dialog 2's text from the info fields, one line each, leaving out the blank ones
    static void updateTrackInfo(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        // Example: title Intro, artist Band, an empty album and the rest null give the text Intro,
        // a newline, then Band.
        for (String field : new String[] {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoDescription}) {
            if (field != null && field.length() > 0) {
                // A newline goes only between kept fields, never before the first one.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.infoText = text.toString();
    }

    static void onTrackLookupFinished(AudioplayerActivity activity) {
        activity.lookingUp = false;
    }

    // drops dialog 2 so that showDialog builds it again with the new text
    static void resetInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The track's artist, album and year, or null when it has none of them. Throws a
     * RuntimeException when the retriever can't read the audio.
     */
    private static TrackInfo readTags(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (TrackLookup.isHttp(source)) {
                // HTTP sources use the headers overload with no headers; anything else is read as
                // a local path.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough for a TrackInfo; the missing ones stay null in it.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            try {
                // Release is in the finally block, so the retriever is freed on both the return
                // path and the thrown path.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
