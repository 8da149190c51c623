package com.elrizo.britneyspears;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

public class AudioplayerActivity extends Activity {
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOOKING_UP = 3;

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
    private String infoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the progress dialog and looks up the track; the callback classes show dialog 2 or the
     * toast.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_LOOKING_UP);
        lookupError = null;
        lookingUp = true;
        TrackLookup.lookup(audioSource(item), new AudioItemTrackLookupCallback(this, item));
    }

    /**
     * Where the track's audio is read from.
     */
    String audioSource(AudioItem item) {
        return item.location;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called on the lookup's thread: reads the tags of reachable audio there and hands them to
     * the callback classes on the main thread.
     */
    static void access$3300(final AudioplayerActivity a, final AudioItem item, ItemResult result) {
        if (!result.success) {
            a.runOnUiThread(new TrackInfoFailedRunnable(a));
            a.lookingUp = false;
            return;
        }
        final TrackInfo info;
        try {
            info = readTags(result.source);
        } catch (RuntimeException e) {
            a.runOnUiThread(new AudioItemDialogRunnable(a, item));
            return;
        }
        a.runOnUiThread(() -> new AudioItemInfoCallback(a, item).onTrackInfo(info));
    }

    // composes dialog 2's text from the info fields, one line each, leaving out the blank ones
    static void access$5100(AudioplayerActivity a) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {a.infoTitle, a.infoArtist, a.infoAlbum, a.infoYear,
                a.infoComment, a.infoDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        a.infoText = text.toString();
    }

    static void access$5300(AudioplayerActivity a) {
        a.lookingUp = false;
    }

    // drops dialog 2 so that showDialog builds it again with the new text
    static void access$5500(AudioplayerActivity a) {
        a.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The track's artist, album and year, or null when it has none of them. Throws a
     * RuntimeException when the retriever can't read the audio.
     */
    private static TrackInfo readTags(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (TrackLookup.isHttp(source)) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
