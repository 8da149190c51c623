/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server. The tests
 * cover downloads, refusal, cancelling, deleting, saving and loading cache files, switching
 * between them and merging an old one. Robolectric does not run started services by itself, so
 * runStartedServices pops each started intent and delivers it to one controller per service class.
 * waitFor keeps doing that and idling the main looper until a condition holds. Every recorded
 * broadcast is kept in arrival order, and the download notification's progress maximum is sampled
 * on each PROGRESS.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions (CACHE + "action.") and its broadcasts (CACHE +
     * "broadcast.").
     */
    private static final String CACHE = "com.elrizo.britneyspears.AudioCache.";
    /**
     * Body of every answer: 3000 zero bytes, whose length is also sent as Content-Length.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance, as they
     * would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Held by the /stall handler until the test counts it down; tearDown releases it too, so the
     * server can stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Stays -1 until a PROGRESS broadcast finds the download notification showing.
     */
    private int progressMax = -1;
    /**
     * Shared counter, so every startCommand and command call gets a fresh start id.
     */
    private int startId;
    private HttpServer server;
    private AudioCacheApi cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                // The progress bar's maximum, compared against the 3000-byte total; -1 means no
                // notification was showing.
                progressMax = (shown != null) ? shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : -1;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // audio/wav, or text/html under /page; /stall sends 100 bytes and waits for the test
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
            // Content-Length is always 3000, for /page and /stall as well.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            int sent = 0;
            if (path.startsWith("/stall")) {
                // Flushed so the client reads these 100 bytes, enters DOWNLOADING and then blocks
                // in its next read until release.
                body.write(AUDIO, 0, sent = 100);
                body.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // Sends the remaining 2900 bytes for /stall, or all 3000 otherwise.
            body.write(AUDIO, sent, AUDIO.length - sent);
            exchange.close();
        });
        // A pool, so a stalled exchange does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // PROGRESS uses FileDownloader's prefix; the other actions are the cache service's
        // broadcasts.
        IntentFilter filter = new IntentFilter("com.elrizo.britneyspears.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists it;
        // broadcasts without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cache = bindNewService();
        // after the service's receivers, so it sees the notification that a PROGRESS made
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        // Destroys the bound service and any FileDownloader started during the test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // the registry of caches is static: it outlives a test's application
        for (String name : new String[] {"first", "second", "current"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    // binds a new AudioCacheService as the app does and uses it through its LocalBinder
    @SuppressWarnings("unchecked")
    private AudioCacheApi bindNewService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registered under the class name, so runStartedServices sends intents for
        // AudioCacheService to this same instance.
        running.put(AudioCacheService.class.getName(), controller);
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    // runs each started service's intent through the one running instance of its class, as Android does
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A class seen for the first time, such as FileDownloader, gets its own created
            // controller.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    // runs started services and the main looper until done, for at most 5 s
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            // Started services are drained every round because a handled intent can start another
            // one.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action) {
        // Returns the earliest broadcast with that action, or null.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String filename, boolean onlyIfChanged) {
        // Calls onStartCommand directly on the bound service, the way a startService for it would
        // arrive.
        Intent intent = new Intent(CACHE + "action." + action)
            .putExtra("com.elrizo.britneyspears.extra.FILENAME", filename)
            .putExtra("com.elrizo.britneyspears.extra.ONLY_IF_CHANGED", onlyIfChanged);
        ((Service) cache).onStartCommand(intent, 0, ++startId);
    }

    private String download(String url) throws Exception {
        // true means the download was accepted; the wait then covers starting FileDownloader and
        // its broadcasts.
        assertTrue(cache.downloadFile(url));
        waitFor(() -> received("DOWNLOADED") != null);
        return cache.getFilePath(url);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String path = download(url("/one.wav"));

        assertNotNull(received("DOWNLOADING"));
        assertEquals(AUDIO.length, progressMax);
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertEquals(new File(path).getParent(), cache.getCacheDirectory());
        assertEquals(new File(path).getName(), cache.getFileName(url("/one.wav")));
        assertTrue(cache.isCached(url("/one.wav")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url("/one.wav")).state);

        // A second request for a cached URL answers at once from the cache and starts no service.
        assertTrue(cache.downloadFile(url("/one.wav")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra("com.elrizo.britneyspears.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // no download started, so no foreground notification is left behind
        assertNull(shadowOf((Service) cache).getLastForegroundNotification());
    }

    @Test
    public void refusesAnHtmlAnswerAndDownloadsNothingWithoutNetwork() throws Exception {
        // The server answers /page with text/html, a type the service refuses; the ERROR
        // broadcast's FILE extra carries that type.
        assertTrue(cache.downloadFile(url("/page.wav")));
        waitFor(() -> received("ERROR") != null);
        assertTrue(received("ERROR").getStringExtra("com.elrizo.britneyspears.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/page.wav")).state);
        assertFalse(cache.isCached(url("/page.wav")));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once and tracks nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("/two.wav")));
        assertFalse(cache.isTracked(url("/two.wav")));
        assertNull(shadowOf((Service) cache).getLastForegroundNotification());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String url = url("/stall.wav");
        assertTrue(cache.downloadFile(url));
        // DOWNLOADING is reached after the first 100 bytes, while the server holds back the rest.
        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        // Order matters: the cancel mark is delivered before release, so the copy loop sees it
        // before its next read instead of finishing all 3000 bytes.
        cache.cancelDownload(url);
        runStartedServices();
        release.countDown();
        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String path = download(url("/one.wav"));

        // deleting a local file needs no network
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(cache.deleteCachedFile(url("/one.wav")));
        waitFor(() -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url("/one.wav")));
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        cache.switchFile("first");
        // the first load finds no file
        waitFor(() -> received("ERROR") != null);
        // Progress 40 and QUEUED are the values the later reload must restore.
        cache.setItemProgressState(url("/one.wav"), 40, CacheItem.CacheState.QUEUED);
        // Saves with an empty FILENAME; the later reload of first shows that the data landed
        // there.
        command("SAVE_CACHE", "", true);
        waitFor(() -> received("SAVED") != null);
        // nothing changed since that save
        command("SAVE_CACHE", "", true);
        // Nothing changed since the last save, so ONLY_IF_CHANGED leads to no started service.
        assertNull(shadowOf(app).getNextStartedService());

        // a new process: a new service and nothing registered
        running.remove(AudioCacheService.class.getName()).destroy();
        // registerCache is static, so it is cleared by hand to mimic a fresh process.
        AudioCacheService.registerCache("first", null);
        cache = bindNewService();
        // LOAD_CACHE for first is sent before switching to it; LOADED then signals that the file's
        // contents are in.
        command("LOAD_CACHE", "first", false);
        cache.switchFile("first");
        waitFor(() -> received("LOADED") != null);
        assertEquals(40, cache.getItem(url("/one.wav")).progress);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url("/one.wav")).state);
    }

    @Test
    public void switchesCacheFilesAndAnswersFromTheCurrentOne() {
        String url = url("/one.wav");
        // what was tracked before the first switch is merged into the first cache
        cache.setItemState(url("/two.wav"), CacheItem.CacheState.READY);
        cache.switchFile("first");
        assertTrue(cache.isTracked(url("/two.wav")));
        cache.setItemProgressState(url, 30, CacheItem.CacheState.QUEUED);
        cache.setItemComplete(url, true);

        cache.switchFile("second");
        assertFalse(cache.isTracked(url));
        assertFalse(cache.isCached(url));

        cache.switchFile("first");
        assertTrue(cache.isCached(url));
        assertEquals(30, cache.getItem(url).progress);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
    }

    @Test
    public void mergesAnOldCacheFileOnce() throws Exception {
        // A map saved under the name old plays the part of a leftover cache file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState(url("/old.wav"), CacheItem.CacheState.ERROR);
        old.save(app, "old");
        cache.switchFile("current");
        cache.setItemState(url("/one.wav"), CacheItem.CacheState.READY);

        cache.scheduleMerge("old");
        // Waits for both the LOADED broadcast and the removal of the old file.
        waitFor(() -> (received("LOADED") != null) && !app.getFileStreamPath("old").exists());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/old.wav")).state);
        assertTrue(cache.isTracked(url("/one.wav")));

        // With the file gone, a second merge of the same name starts no service.
        cache.scheduleMerge("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsADownloadThatEndsAfterASwitchInItsOwnCacheFile() throws Exception {
        String url = url("/one.wav");
        cache.switchFile("first");
        // the first load finds no file
        waitFor(() -> received("ERROR") != null);
        assertTrue(cache.downloadFile(url));
        // Switches away while the download still runs; its result must be recorded in first, not
        // in second.
        cache.switchFile("second");

        waitFor(() -> (received("DOWNLOADED") != null) && (received("SAVED") != null));
        // Reads first back from its file, so the check sees what was saved, not what is in memory.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(received("DOWNLOADED").getStringExtra("com.elrizo.britneyspears.extra.TO_PATH"), first.getFilePath(url));
        assertFalse(cache.isTracked(url));
    }
}
