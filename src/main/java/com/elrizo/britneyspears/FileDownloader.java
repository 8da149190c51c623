/*
 * Runs downloads on the IntentService worker thread, one at a time, and reports each step as a
 * local broadcast that carries the request's own extras back. A cancel works in two steps.
 * onStartCommand marks the URI at once on the main thread, and the running copy loop notices the
 * mark before its next read. The CANCEL intent itself waits in the queue behind the earlier
 * requests and clears the mark when it is handled. A cancelled or failed copy deletes its partial
 * file; a refused Content-Type is caught before the file is opened.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers with the request's extras:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). A Content-Type listed in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action
 * stops a download of FROM_URI that is running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.elrizo.britneyspears.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.elrizo.britneyspears.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.elrizo.britneyspears.extra.FROM_URI";
    /**
     * Allows at most one PROGRESS broadcast per 500 ms of elapsed time, apart from the one for the
     * final chunk.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * URIs marked for cancelling. The set is concurrent because the main thread adds to it while
     * the worker thread reads and removes.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here on the main thread, as the worker thread is busy with the download. The
        // download checks the mark after each read.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // the downloads queued before this cancel have all seen the mark by now
            cancelled.remove(fromURI);
            return;
        }

        File file = new File(intent.getStringExtra("com.elrizo.britneyspears.extra.TO_PATH"));
        broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra("com.elrizo.britneyspears.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getInputStream throws IOException for an error status, so such an answer ends in the
            // catch as ERROR.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elrizo.britneyspears.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=utf-8" becomes "text/html". The list must therefore hold lowercase types.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, getString(R.string.download_refused_type, type));
                return;
            }

            // Is -1 when the server sends no length. Then done never equals total, and only the
            // time rule triggers progress.
            long total = connection.getContentLength();
            long done = 0;
            // elapsedRealtime is never negative, so the first read is always shown
            long shown = -PROGRESS_INTERVAL_MS;
            int count = 0;
            byte[] buffer = new byte[16384];
            try (OutputStream out = new FileOutputStream(file)) {
                // The mark is checked before every read. A queued download of a marked URI
                // therefore reads nothing, keeps count at 0 and ends as CANCELLED, although its
                // connection was already opened.
                while (!cancelled.contains(fromURI) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // Example: with a 3000-byte total and a 16384-byte buffer, the first read is
                    // shown by the time rule, and the read that brings done to 3000 is shown by
                    // the equality rule.
                    if ((now - shown >= PROGRESS_INTERVAL_MS) || (done == total)) {
                        shown = now;
                        broadcast(new Intent(BROADCAST + "PROGRESS")
                            .putExtra("com.elrizo.britneyspears.extra.PROGRESS_BYTES", done)
                            .putExtra("com.elrizo.britneyspears.extra.TOTAL_BYTES", total), intent);
                    }
                }
            }
            // count is -1 only when the stream ended. When the loop leaves on the mark, count
            // keeps the last read's value (0 if there was none), which means cancelled.
            if (count == -1) {
                broadcast(new Intent(BROADCAST + "DOWNLOADED"), intent);
            } else {
                file.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            }
        } catch (IOException e) {
            // Removes whatever part was written; the file may not exist if the failure came before
            // the copy began.
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra("com.elrizo.britneyspears.extra.ERROR_MESSAGE", message), request);
    }

    // answers with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...)
    private void broadcast(Intent answer, Intent request) {
        // putExtras copies the request's extras but not its action, so the answer keeps its own
        // broadcast action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.putExtras(request));
    }
}
