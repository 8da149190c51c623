/*
 * Keeps one current audio cache map per service instance, hands the slow work of downloading,
 * saving, loading and updating cache files to helper services by intent, and turns their local
 * broadcasts back into AudioCache broadcasts and cache state changes. Requests enter through
 * onStartCommand or the AudioCacheApi methods, and results return through four receivers
 * registered in onCreate and removed in onDestroy. Shared state ties these together: currentFile
 * and currentCache name the active cache, and a static registry maps filenames to maps. savingFile
 * and loadingFile block duplicate requests, while pendingDownloads and foregroundCount decide when
 * the download notification goes and unsaved changes get written.
 */
package com.elrizo.britneyspears;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query and setter below works on currentCache and falls back to a no-op or an
 * empty result when it is null, which it becomes in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so every instance in the process shares it. It stays null until registerCache first
     * runs, and getCache answers null until then. Keys are cache filenames and values are the maps
     * saved, loaded or merged under them.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Capacity argument given to each AudioCacheMap built here and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Filename of the cache that currentCache belongs to, where empty means none is chosen yet. It
     * is sent as AUDIO_CACHE_FILENAME with downloads and cancels, and FileDownloaderReceiver
     * compares it with the same extra to tell whether a result belongs to the active cache.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight. saveCache refuses a second save of the same name until an
     * AudioCacheSaver SAVED, CANCELLED or ERROR result for it clears this back to empty, and
     * results naming any other file are ignored.
     */
    private String savingFile;
    /**
     * Cache to load once the save in flight reports back. All three saver outcomes start its load
     * and then empty it, and startLoading or a LOADED result for it also empties it.
     */
    private String pendingFile = "";
    /**
     * Name last handed to AudioCacheLoader by startLoading, and a repeat request for it is
     * skipped. Loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when they name this
     * file, and a LOADED result for the current file clears it.
     */
    private String loadingFile;
    /**
     * Each download that startDownload starts adds one hold. Each completion,
     * cancel or error of a pending or current-file download removes one. Reaching zero saves if
     * changed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Built once and reused, so progress updates change the same builder and its content text and
     * progress bar carry over from one notification to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is under way for this service, either started by startDownload or
     * reported as DOWNLOADING. Every removal sets it back to null once it is empty, so null and
     * empty mean the same here, and isDownloading handles both.
     */
    private Set<String> pendingDownloads;
    /**
     * lastChangeTime is stamped on every cache status change and after loads and merges, and
     * lastSaveTime takes saveStartTime when a save succeeds. All start at 0, so nothing counts as
     * changed until the first change. Example: change at 1000, save starts at 1200, change at
     * 1300, then SAVED arrives; lastSaveTime becomes 1200, and since 1300 > 1200 the later change
     * still counts as unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * The receiver fields are created and registered once in onCreate and unregistered and nulled
     * in onDestroy, and the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra listener called after each STATUS_CHANGE broadcast, only when it is non-null.
     */
    private StatusListener statusListener;

    // reports the result of deleting a cached file
    private AudioCacheMap.CacheEvictionListener deleteListener = (String key, String filePath, boolean success) ->
    {
        if (success) {
            broadcastDeleted(key, filePath);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Must stay below deleteListener: Java runs field initializers in text order, so placed above
     * it this map would receive a null listener. The map has no status listener until onCreate
     * attaches cacheListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached as the status listener of the current map. Each change stamps lastChangeTime, which
     * is what lets saveIfChanged and ONLY_IF_CHANGED saves notice unsaved work, then broadcasts
     * STATUS_CHANGE with the state's enum name and the URI key.
     */
    private StatusListener cacheListener = (String key, CacheItem.CacheState state) ->
    {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.STATUS", state.name());
        intent.putExtra("com.elrizo.britneyspears.extra.FILE", key);

        // Relies on broadcastManager, which onCreate sets before it attaches this listener to a
        // map.
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Set in onCreate; every broadcast the service sends or listens for goes through it, so they
     * stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles FileDownloader results. Each action is acted on only for a non-empty FROM_URI that
     * belongs to the active cache, either because the broadcast names currentFile or because
     * currentCache already tracks the URI. DOWNLOADED also forwards other caches' downloads to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the cache filename supplied with the FileDownloader broadcasts tells
            // whether the broadcast belongs to our current cache
            String cacheFileName = intent.getStringExtra("com.elrizo.britneyspears.extra.AUDIO_CACHE_FILENAME");
            // A missing extra never matches. With no cache chosen, currentFile is empty and a
            // download started then carries an empty name, so its results still match.
            boolean isCurrentFile = (cacheFileName != null) && cacheFileName.equals(currentFile);

            if ("com.elrizo.britneyspears.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // A tracked URI is marked pending even if startDownload did not start it, so
                    // its later completion, cancel or error will also count foregroundCount down;
                    // the count stops at zero. Adding a URI that is already pending changes
                    // nothing.
                    if (isCurrentFile || currentCache.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra("com.elrizo.britneyspears.extra.TO_PATH");

                        currentCache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromURI);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.DOWNLOADING");

                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("com.elrizo.britneyspears.extra.TO_PATH", toPath);

                        // Re-announced as an AudioCache DOWNLOADING broadcast with the same URI
                        // and target path.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.elrizo.britneyspears.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrentFile || currentCache.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra("com.elrizo.britneyspears.extra.TO_PATH");

                        currentCache.setCached(fromURI, true);
                        currentCache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // if we have an autoplay intent, send it
                        boolean isForegroundService = false;
                        // A cancelled PendingIntent throws CanceledException, which is swallowed
                        // so the rest of the completion handling still runs.
                        if (intent.getBooleanExtra("com.elrizo.britneyspears.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.britneyspears.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // downloads of the current cache or ones still pending hold the foreground notification
                        if (isCurrentFile || isDownloading(fromURI)) {
                            // This decision is made before the URI leaves pendingDownloads below;
                            // made afterwards, isDownloading would be false for it and only the
                            // current cache's downloads would release their hold.
                            isForegroundService = true;
                        }

                        // no longer pending upon successful completion
                        if (pendingDownloads != null) {
                            // Removing a URI that isn't in the set is harmless, and emptying the
                            // set drops it to null.
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // announce the file has been downloaded
                        broadcastDownloaded(fromURI, toPath);

                        // release the foreground notification once nothing holds it anymore
                        if (isForegroundService) {
                            // Each finished hold counts down. At zero the count is clamped so
                            // extra completions can't drive it negative, an unsaved change is
                            // written, and stopForeground(true) removes the notification. Example:
                            // two started downloads give 2; the first DOWNLOADED leaves 1 and the
                            // notification stays, and the second reaches 0 and stops it.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if this download isn't for our current file cache, have AudioCacheUpdater
                    // record it in that cache's file
                    if (!isCurrentFile) {
                        // This runs whether or not currentCache tracks the URI, so downloads
                        // started for a cache that is no longer current are still recorded in that
                        // cache's file.
                        String toPath = intent.getStringExtra("com.elrizo.britneyspears.extra.TO_PATH");
                        // All three values must be non-empty, so a result with no cache filename
                        // is dropped here.
                        if ((cacheFileName != null && cacheFileName.length() > 0) &&
                            (fromURI != null && fromURI.length() > 0) &&
                            (toPath != null && toPath.length() > 0))
                        {
                            Intent updaterIntent = new Intent("com.elrizo.britneyspears.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            // copy the original extras so they are passed through to the updater
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // These are set after putExtras so they override any same-named extras
                            // copied from the downloader broadcast.
                            updaterIntent.putExtra("com.elrizo.britneyspears.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.elrizo.britneyspears.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.elrizo.britneyspears.extra.PATH", toPath);

                            // Started as a foreground service, which on API 26 and later obliges
                            // AudioCacheUpdater to call startForeground soon after it starts. Its
                            // outcome comes back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification text and bar and does not change cache state.
            if ("com.elrizo.britneyspears.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (isCurrentFile || currentCache.isTracked(fromURI))) {
                    // Missing byte counts default to 0.
                    long progressAmount = intent.getLongExtra("com.elrizo.britneyspears.extra.PROGRESS_BYTES", 0);
                    long progressTotal = intent.getLongExtra("com.elrizo.britneyspears.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.elrizo.britneyspears.extra.TO_PATH");
                    String filename = "";
                    if (filePath != null) {
                        // The shown name is what follows the last forward slash or, when there is
                        // none, the last backslash. For example, dir/song.mp3 gives song.mp3, and
                        // song.mp3 with no separator stays whole.
                        int idx = filePath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = filePath.lastIndexOf('\\');
                        }
                        filename = ((idx >= 0) ? filePath.substring(idx + 1) : filePath);
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) progressTotal, (int) progressAmount, false)
                        .build();
                    // Posted under the same id passed to startForeground, so it replaces the
                    // ongoing foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancel sets CANCELLED and frees a hold only if the download was the current
            // cache's or still pending. Besides the status change, nothing is broadcast for it.
            if ("com.elrizo.britneyspears.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (isCurrentFile || currentCache.isTracked(fromURI))) {
                    currentCache.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isDownloading(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.elrizo.britneyspears.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (isCurrentFile || currentCache.isTracked(fromURI))) {
                    currentCache.setState(fromURI, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.elrizo.britneyspears.extra.ERROR_MESSAGE");

                    // A non-empty downloader message is forwarded in the FILE extra of the ERROR
                    // broadcast; otherwise broadcastError sends an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.ERROR");

                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrizo.britneyspears.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same release rule as DOWNLOADED and CANCELLED, so a failed download gives up
                    // its hold like a finished one.
                    if (isCurrentFile || isDownloading(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming savingFile counts. Each of the three
     * outcomes clears savingFile and then starts pendingFile's load when one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.britneyspears.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
                if ((newFilename != null) && newFilename.equals(savingFile)) {

                    // Stamped with the time the save started, so a change made while it was in
                    // flight still counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.SAVED");

                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elrizo.britneyspears.extra.FILENAME", newFilename);

                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared after the broadcast so saveCache accepts this filename again.
                    savingFile = "";

                    // if we've got a pending cache to load, now that we've saved the current one,
                    // load that new cache and clear pending to indicate that
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // On cancel lastSaveTime stays put, so the unsaved changes still count for
            // saveIfChanged.
            if ("com.elrizo.britneyspears.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
                if ((newFilename != null) && newFilename.equals(savingFile)) {

                    broadcastCancelled(newFilename);

                    savingFile = "";

                    // if we've got a pending cache to load, load it now and clear pending
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // As with cancel, lastSaveTime is untouched, so the next saveIfChanged tries again.
            if ("com.elrizo.britneyspears.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
                if ((newFilename != null) && newFilename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";

                    // even on error, we still load the pending file
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. A merge folds a
     * history cache file into the current cache and deletes that file, while a plain load makes
     * the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.britneyspears.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
                if ((newFilename != null) && (newFilename.length() > 0)) {
                    if (intent.getBooleanExtra("com.elrizo.britneyspears.extra.MERGE_AND_DELETE", false)) {
                        // if we are a merge and delete operation, then we're only loading a history
                        // cache over our current cache so that it can be cleared

                        if ((newFilename != null) && (newFilename.length() > 0) && !newFilename.equals(currentFile)) {
                            // Merging the current file into itself is skipped. A merge whose name
                            // has no registered map ends here, with nothing deleted, marked or
                            // broadcast.
                            AudioCacheMap newCache = AudioCacheService.getCache(newFilename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    // The adopted map is pointed at this service's listeners
                                    // before it becomes currentCache.
                                    newCache.evictionListener = deleteListener;
                                    newCache.statusListener = cacheListener;

                                    // merge our current cache into the loaded one
                                    if ((newCache != currentCache) && (currentCache != null)) {
                                        newCache.merge(currentCache);
                                    }
                                    // From here the loaded history map is the current one, still
                                    // bound to currentFile rather than to its own name.
                                    currentCache = newCache;

                                    // re-register our current cache under its filename
                                    registerCache(currentFile, currentCache);
                                }

                                // the merged cache file is no longer needed, so delete it
                                File cacheFile = getFileStreamPath(newFilename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not used.
                                String absolutePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(success -> {
                                    }).execute(absolutePath);
                                }

                                // mark this filename as not existing so we don't try to merge it again
                                markNotFound(AudioCacheService.this, newFilename);

                                // and drop it from the registry
                                if ((newFilename != null) && (newFilename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(newFilename);
                                }

                                // Stamped so the merged contents count as unsaved and the next
                                // saveIfChanged writes them under currentFile.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(newFilename);
                            }
                        }

                    } else {
                        // otherwise, we're loading an actual cache, so load it and set it as our current

                        if ((newFilename != null) && newFilename.equals(currentFile)) {
                            // set the current filename and cache map since we have loaded the file contents
                            setCurrentFile(newFilename, true);
                            // if we just selected the pending file, it is no longer pending
                            if (newFilename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // Only a LOADED result for the file that is current now reaches this
                            // point, so a result for a file switched away from in the meantime is
                            // ignored. setCurrentFile above has adopted the map registered under
                            // this name, merging currentCache into it when they are different
                            // objects.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(newFilename);

                            // Cleared last so a later request can load this file again.
                            loadingFile = "";
                        }
                    }
                }
            }

            // Only the load named in loadingFile is reported as cancelled.
            if ("com.elrizo.britneyspears.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
                if ((newFilename != null) && newFilename.equals(loadingFile)) {
                    broadcastCancelled(newFilename);
                    loadingFile = "";
                }
            }

            if ("com.elrizo.britneyspears.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");

                // For merges the file is marked missing whatever loadingFile holds, so
                // scheduleMerge won't ask for it again. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.elrizo.britneyspears.extra.MERGE_AND_DELETE", false)) {
                    // we were attempting a merge and delete, and the cache file doesn't exist,
                    // then mark it as not existing and quit
                    markNotFound(AudioCacheService.this, newFilename);
                } else {
                    // a missing cache file we were loading is reported as an error
                    if ((newFilename != null) && newFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.elrizo.britneyspears.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newFilename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");

                // errors while merging and deleting are not reported
                if (!intent.getBooleanExtra("com.elrizo.britneyspears.extra.MERGE_AND_DELETE", false) &&
                    (newFilename != null) && newFilename.equals(loadingFile)) {

                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache's file, keyed by
     * the KEY extra that holds the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String toPath = intent.getStringExtra("com.elrizo.britneyspears.extra.PATH");

                    // Autoplay for downloads routed through the updater fires here, from the
                    // extras present on this broadcast.
                    if (intent.getBooleanExtra("com.elrizo.britneyspears.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.britneyspears.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // a still pending download also releases its hold on the foreground notification
                    if (isDownloading(fromURI)) {
                        // The hold is released at most once per pending entry: the URI leaves
                        // pendingDownloads before the count drops. A URI whose DOWNLOADED result
                        // already released it reaches the else branch and is only announced.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }

            // Cancel and error free a pending URI's hold but broadcast nothing.
            if ("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0) && isDownloading(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.elrizo.britneyspears.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0) && isDownloading(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns a new LocalBinder around this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Order matters: broadcastManager is set before cacheListener is attached, because that
     * listener broadcasts on every change. NetworkUtils.context and AudioCacheMap.directory are
     * static, so each creation resets them for the whole process.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        // Cache files go under an audio_cache folder in the app's internal files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one getNotificationBuilder uses, because on API 26 and
            // later a notification posted to a channel that was never created is not shown.
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Low importance and secret lock screen visibility keep download progress quiet and
            // off the lock screen, with badge, lights and vibration off as well.
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // make sure we start with a usable AudioCacheMap of our own
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            // The field initializer already built a map, so this only replaces a null map or the
            // AudioCacheMap.EMPTY instance.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        currentCache.statusListener = cacheListener;

        // Registered with LocalBroadcastManager, so only results sent through it from this process
        // arrive here.
        if (downloaderReceiver == null) {
            // create the intent filter for file downloader return broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.elrizo.britneyspears.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elrizo.britneyspears.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elrizo.britneyspears.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elrizo.britneyspears.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elrizo.britneyspears.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // create the intent filter for cache saver return broadcasts
            IntentFilter saverFilter = new IntentFilter("com.elrizo.britneyspears.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elrizo.britneyspears.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elrizo.britneyspears.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Guard names start empty so the first save and the first load are not mistaken
                // for duplicates.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // create the intent filter for cache loader return broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.elrizo.britneyspears.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elrizo.britneyspears.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elrizo.britneyspears.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elrizo.britneyspears.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // create the intent filter for cache updater return broadcasts
            IntentFilter updaterFilter = new IntentFilter("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elrizo.britneyspears.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first so no late result touches state being torn down. Any unsaved
     * change is then handed to AudioCacheSaver, whose result this instance will no longer hear.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save our current cache before closing, as long as we've had pending changes...
        saveIfChanged();

        // detach our listeners and null our reference to the current cache, in case it is
        // still included in the cache registry
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        // If the map was registered, it stays in the static registry under its name, so a later
        // instance can pick it up through getCache.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each action is compared in turn, and START and SET_ITEM are accepted but do nothing.
     * START_NOT_STICKY means the system does not recreate the service for these commands after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.START")) {
            // nothing to do for this action
        }

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, saveCache
            // ignores the request.
            if (((cacheName == null) || (cacheName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                cacheName = currentFile;
            }
            // save unless we were asked to save only if changed and nothing changed
            if (!intent.getBooleanExtra("com.elrizo.britneyspears.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With it
                // true and lastChangeTime not after lastSaveTime, nothing happens.
                saveCurrentCache(cacheName);
            }
        }

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading ignores an empty name and a file already
            // loading.
            if (((cacheName == null) || (cacheName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                cacheName = currentFile;
            }
            startLoading(cacheName);
        }

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.DOWNLOAD")) {
            // Missing booleans default to false, and a missing AUTOPLAY_INTENT arrives as null,
            // which startDownload accepts.
            startDownload(intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI"),
                intent.getBooleanExtra("com.elrizo.britneyspears.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.elrizo.britneyspears.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.elrizo.britneyspears.extra.AUTOPLAY_INTENT"));
        }

        if (action.equals("com.elrizo.britneyspears.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.elrizo.britneyspears.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the set lazily; adding a URI already present changes nothing.
     */
    private void markPending(String fromURI)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromURI);
    }

    /**
     * Static so it needs only a Context. The flag is stored under notfound_ plus the filename in
     * the AudioCacheService preferences, the same key scheduleMerge reads. apply updates memory at
     * once and writes to disk in the background, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            String preferenceName = "notfound_" + filename;

            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(preferenceName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call adds one hold and reposts the notification under the shared id. The result
     * receivers drop the holds, and the notification goes away only when the count reaches zero.
     */
    private void showForeground(Notification localNotify)
    {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, localNotify);
    }

    /**
     * A null set or a null URI gives false.
     */
    final boolean isDownloading(String fromURI)
    {
        return ((pendingDownloads != null) && (fromURI != null)) && pendingDownloads.contains(fromURI);
    }

    /**
     * Ignores a null map, an empty name and a save already in flight for the same name. The map is
     * registered under the name before the saver starts, so getCache resolves that name to this
     * exact map during the save. A save for a different name replaces savingFile, and the earlier
     * save's result is then ignored.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {

            // if this filename is already our savingFile, don't do it again
            if (filename.equals(savingFile)) {
                return;
            }

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // make sure the cache being saved is the currently registered cache
            registerCache(filename, cacheMap);

            saverIntent.putExtra("com.elrizo.britneyspears.extra.FILENAME", filename);

            // mark what we're saving and start it
            savingFile = filename;
            // Recorded before the saver starts, so changes made while it runs stay newer than the
            // stamp lastSaveTime later receives.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The parameter shadows the currentFile field, and the name passed in is the one used.
     */
    private void saveCurrentCache(String currentFile)
    {
        saveCache(currentFile, currentCache);
    }

    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            saveCurrentCache(currentFile);
        }
    }

    /**
     * Strictly greater, so equal stamps, including both still 0 at start, mean there is nothing to
     * save.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built lazily on the audio_cache channel as an ongoing notification that alerts only once and
     * shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null or empty names are ignored. The loader is started with startService, not as a
     * foreground service.
     */
    final void startLoading(String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {

            // don't reload ourselves if we've already started loading it but it hasn't broadcasted yet
            if (filename.equals(loadingFile)) {
                return;
            }

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.elrizo.britneyspears.extra.FILENAME", filename);

            // Set before the loader starts, so a second call for the same name made before the
            // result arrives returns early.
            loadingFile = filename;

            startService(loaderIntent);

            // if we're loading the pending file, then clear pending
            // since we're now loading what we've already been asked
            // to switch to and pending should no longer exist
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Each broadcast helper sends a CATEGORY_DEFAULT intent through the local manager; this one
     * carries the URI and the file's path.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.britneyspears.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.britneyspears.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no text to
     * report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is already cached and on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
        intent.putExtra("com.elrizo.britneyspears.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, carries both the message and the key or filename it concerns.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.britneyspears.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both plain loads and merges, with the name of the file that was loaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.britneyspears.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.britneyspears.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * registers a cache map under its filename, or removes the entry when the map is null
     */
    public static void registerCache(String key, AudioCacheMap map) {
        // Null or empty keys are ignored. A null map removes the entry instead of storing it,
        // because ConcurrentHashMap throws NullPointerException on null values.
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {

                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * returns the cache map registered under the given filename, or null
     */
    static public AudioCacheMap getCache(String cacheName)
    {
        // Null or empty names and a registry not yet created all give null.
        if ((cacheName != null) && (cacheName.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(cacheName);
        }
        return null;
    }

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * This setter and the three after it forward to currentCache and do nothing when it is null,
     * as after onDestroy.
     */
    @Override
    public void setItemProgress(String fromURI, int percentageDone)
    {
        if (currentCache != null) {
            currentCache.setProgress(fromURI, percentageDone);
        }
    }

    @Override
    public void setItemProgressState(String fromURI, int percentageDone, CacheItem.CacheState state)
    {
        if (currentCache != null) {
            currentCache.setProgressAndState(fromURI, percentageDone, state);
        }
    }

    @Override
    public void setItemState(String fromURI, CacheItem.CacheState state)
    {
        if (currentCache != null) {
            currentCache.setState(fromURI, state);
        }
    }

    @Override
    public void setItemComplete(String fromURI, boolean isComplete)
    {
        if (currentCache != null) {
            currentCache.setCached(fromURI, isComplete);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download has been started. It returns false for a null cache, an empty URI or no network.
     * Each started download adds one foreground hold, so two concurrent downloads leave
     * foregroundCount at 2 until both report back.
     */
    @Override
    public boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // An already pending URI gets no second download and no extra hold.
        if (isDownloading(fromURI)) {
            return true;
        }

        if ((currentCache != null) && (fromURI != null) && (fromURI.length() > 0)) {

            // If the file is already cached, do not download
            if (!overwrite && currentCache.isCached(fromURI)) {
                // When the cached flag is set but the file is gone from disk, the code falls
                // through and downloads it again.
                String cachePath = currentCache.getFilePath(fromURI);
                File existingFile = new File(cachePath);
                if (existingFile.exists()) {
                    // The item is reset to READY and announced as ALREADY_IN_CACHE with its
                    // existing path.
                    currentCache.setState(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, cachePath);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                currentCache.setState(fromURI, CacheItem.CacheState.QUEUED);

                // Create all directory structure to file
                File futureFile = new File(currentCache.getDirectory());
                // mkdirs creates any missing parent folders and just returns false if they already
                // exist, so its result is not needed.
                futureFile.mkdirs();

                // record the path the file will be saved to
                String futurePath = currentCache.makeFilePath(fromURI);
                // The path is stored first, so the TO_PATH extra below reads the same value back
                // from the map.
                currentCache.setFilePath(fromURI, futurePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.TO_PATH", currentCache.getFilePath(fromURI));

                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.AUTOPLAY", autoplay);
                // Tags the download with currentFile as it is now. If the service switches caches
                // before the download finishes, its results no longer match currentFile and are
                // also forwarded to AudioCacheUpdater.
                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.elrizo.britneyspears.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloaderIntent.putExtra("com.elrizo.britneyspears.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.elrizo.britneyspears.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // a started download holds a basic foreground notification until it ends
                showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());

                // The hold is taken just above and markPending runs right after, so a result for
                // this URI finds both the count and the pending entry in place.
                startService(downloaderIntent);

                // mark it pending right away so it isn't downloaded twice
                markPending(fromURI);

                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory()
    {
        return ((currentCache != null) ? currentCache.getDirectory() : "");
    }

    @Override
    public boolean downloadFile(String fromURI)
    {
        return startDownload(fromURI, false, false, null);
    }

    @Override
    public void cancelDownload(String fromURI)
    {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. State changes and the release of
        // the foreground hold wait for the CANCELLED broadcast handled in FileDownloaderReceiver.
        if ((currentCache != null) && (fromURI != null) && (fromURI.length() > 0)) {

            // only queued or downloading items are cancelled
            CacheItem.CacheState state = currentCache.getState(fromURI);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.elrizo.britneyspears.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                // then tell the downloader to cancel the given key
                cancelIntent.putExtra("com.elrizo.britneyspears.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.elrizo.britneyspears.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.elrizo.britneyspears.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any item marked cached, even when its path is empty or the delete later
     * fails, and false otherwise. When the file is already missing from disk, the cached flag is
     * cleared and the state reset without a DELETED broadcast.
     */
    @Override
    public boolean deleteCachedFile(String fromURI)
    {
        if ((currentCache != null) && (fromURI != null) && (fromURI.length() > 0)) {

            // If the file is already cached, then delete it
            if (currentCache.isCached(fromURI)) {
                String filePath = currentCache.getFilePath(fromURI);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File deleteFile = new File(filePath);
                    if (deleteFile.exists()) {
                        // The callback clears the flag only after a successful delete. A failure
                        // leaves the item marked cached and sends an ERROR with the formatted
                        // message.
                        new FileDeleteTask(success -> {
                            if (success) {
                                currentCache.setCached(fromURI, false);
                                currentCache.setState(fromURI, CacheItem.CacheState.READY);
                                broadcastDeleted(fromURI, filePath);
                            } else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    } else {
                        currentCache.setCached(fromURI, false);
                        currentCache.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String fromURI)
    {
        // The queries below return CacheItem.empty(), false or an empty string when there is no
        // current cache.
        return ((currentCache != null) ? currentCache.getItem(fromURI) : CacheItem.empty());
    }

    @Override
    public boolean isTracked(String fromURI)
    {
        return ((currentCache != null) ? currentCache.isTracked(fromURI) : false);
    }

    @Override
    public boolean isCached(String fromURI)
    {
        return ((currentCache != null) ? currentCache.isCached(fromURI) : false);
    }

    @Override
    public String getFilePath(String fromURI)
    {
        return ((currentCache != null) ? currentCache.getFilePath(fromURI) : "");
    }

    @Override
    public String getFileName(String fromURI)
    {
        return ((currentCache != null) ? currentCache.getFileName(fromURI) : "");
    }

    /**
     * There are three cases. The same name returns at once. With no current filename, the current
     * map is merged into the new cache, so items gathered before any file was chosen carry over.
     * Otherwise the old cache is registered and saved under its own name and the new one is
     * adopted without merging. Example: with currentFile a, switchFile(b) saves a and then calls
     * setCurrentFile(b, false).
     */
    @Override
    public void switchFile(String cacheName)
    {
        if (cacheName.length() > 0) {
            if (currentCache != null) {
                // nothing to do when switching to the current file
                if (cacheName.equals(currentFile)) {
                    return;
                }

                // without a current filename, the current cache is merged into the new one
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(cacheName, true);
                    return;
                }

                // keep the current cache registered under its filename and save it
                registerCache(currentFile, currentCache);
                // The save runs asynchronously. The map stays registered under the old name, so a
                // later switch back finds it through getCache instead of reloading it.
                saveCurrentCache(currentFile);
            }

            // switch to the new cache, loading it if it isn't registered yet
            setCurrentFile(cacheName, false);
        }
    }

    @Override
    public void scheduleMerge(String cacheName)
    {
        // The notfound_ flag written by markNotFound blocks repeat merges of a file already merged
        // or found missing.
        if (cacheName.length() > 0) {

            // check to see if this cache file was marked as not found
            boolean notFound = false;
            if ((cacheName != null) && (cacheName.length() > 0)) {
                String preferenceName = "notfound_" + cacheName;
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean(preferenceName, false);
                }
            }

            // if it is not marked as missing, then trigger a merge for it if it isn't the current cache
            if (!notFound && !cacheName.equals(currentFile)) {
                // Starts the loader directly without setting loadingFile, so merges bypass the
                // single-load guard and its result checks.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.elrizo.britneyspears.extra.FILENAME", cacheName);
                // MERGE_AND_DELETE routes the result to the merge branch of
                // AudioCacheLoaderReceiver.
                loaderIntent.putExtra("com.elrizo.britneyspears.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the named cache current, either by adopting the map already registered under that name
     * or by registering a fresh one and starting its load.
     */
    private void setCurrentFile(String filename, boolean willMerge)
    {
        // use an already registered cache for this filename if there is one
        AudioCacheMap existing = AudioCacheService.getCache(filename);
        // With no registered map, a new one (holding the current cache when a merge was asked for)
        // is registered at once so lookups by name succeed while the file loads. The load result
        // then adopts it through the LOADED handling.
        if (existing == null) {
            // The previous map is kept so its entries can be merged into the fresh one when
            // willMerge is set.
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = cacheListener;
            if (willMerge && (previous != null)) {
                currentCache.merge(previous);
            }
            registerCache(filename, currentCache);

            // trigger a load for the new cache
            startLoading(filename);
        } else {
            // A registered map is adopted as is, with no load started, after its listeners are
            // pointed at this service.
            existing.evictionListener = deleteListener;
            existing.statusListener = cacheListener;

            // first merge with our current cache if we have one and a merge was asked for
            if (willMerge && (currentCache != null) && (existing != currentCache)) {
                // Skipped when the registered map already is currentCache, so a map never merges
                // into itself.
                existing.merge(currentCache);
            }

            currentCache = existing;
        }

        // Assigned after startLoading. The LOADED result compares against currentFile and comes in
        // a later broadcast, by which time this name is set.
        currentFile = filename;
    }
}
