/*
 * Starts one new thread per lookup, which checks a file path or an http(s) URL and always ends by
 * calling onResult. A failure calls onError first with a message and code, then onResult with
 * success false, so callers see both. For file: URIs, the source in the result is the decoded
 * path.
 */
package com.elrizo.britneyspears;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks off the main thread that a track's audio can be reached: a file path (or file: URI) must
 * be a readable file, an http(s) URL must answer without an error status. The callback is called
 * on the lookup's own thread.
 */
final class TrackLookup {
    /**
     * Codes passed to onError: -1 for network or HTTP failures, and -3 for a missing file or a 404
     * or 410 answer.
     */
    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_FOUND = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    interface TrackLookupCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private TrackLookup() {
    }

    static void lookup(final String source, final TrackLookupCallback callback) {
        new Thread(() -> callback.onResult(check(source, callback)), "TrackLookup").start();
    }

    private static ItemResult check(String source, TrackLookupCallback callback) {
        if (isHttp(source)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // Any status below 400 counts as reachable; only the status is fetched, and the
                // body is never read.
                if (code < 400) {
                    return new ItemResult(true, source);
                }
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                    callback.onError("Not found: " + source, ERROR_NOT_FOUND);
                } else {
                    callback.onError("HTTP " + code + ": " + source, ERROR_UNREACHABLE);
                }
            } catch (IOException e) {
                callback.onError("Unreachable: " + source + " (" + e + ")", ERROR_UNREACHABLE);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return new ItemResult(false, source);
        }

        String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        File file = new File(path);
        // A directory or an unreadable file fails the same way as a missing one.
        if (file.isFile() && file.canRead()) {
            return new ItemResult(true, path);
        }
        callback.onError("Not found: " + path, ERROR_NOT_FOUND);
        return new ItemResult(false, path);
    }

    static boolean isHttp(String source) {
        return source.startsWith("http://") || source.startsWith("https://");
    }
}
