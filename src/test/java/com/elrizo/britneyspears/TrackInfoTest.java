/*
 * Taps a track in the player activity and checks what the info lookup shows: a dialog with tags
 * and description when the source can be read, or a toast with the lookup error kept on the
 * activity when it cannot. A loopback HTTP server serves remote tracks and temporary files serve
 * local ones, while Robolectric's metadata retriever shadow is given tags or exceptions keyed by
 * source.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AndroidHost host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    private HttpServer server;
    private String toast;

    @Before
    public void setUp() {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        // The expected toast text is read from resources, so the check follows whatever the string
        // holds.
        toast = activity.getString(R.string.unable_to_get_track_info);
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    // a loopback server: /track answers 200, anything else 404
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends headers with no body, so only the status code matters.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/track") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // taps the track, then waits for dialog 2 or the toast and returns the text it shows
    private String tap(String location) throws InterruptedException {
        // Clearing earlier toasts keeps one from a previous tap from being taken as this tap's
        // result.
        ShadowToast.reset();
        activity.showTrackInfo(new AudioItem("Song", "A song.", location));
        // Up to 1000 rounds with a 10 ms sleep give the lookup roughly ten seconds to finish.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getTextOfLatestToast() != null) {
                return ShadowToast.getTextOfLatestToast();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog does not count as the result; only another showing dialog ends the
            // loop.
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("neither dialog 2 nor the toast");
    }

    @Test
    public void trackWithTagsShowsThemAndTheItemsDescription() throws Exception {
        String url = serve() + "/track";
        // The shadow looks metadata up by data source, so the key is built from the same URL with
        // an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The lines run title, artist, album, year, then the item's description.
        assertEquals("Song\nSinger\nRecord\n1999\nA song.", tap(url));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        // An empty file has no tags, so only title and description are shown and infoArtist is
        // left empty.
        assertEquals("Song\nA song.", tap(folder.newFile("plain.mp3").getPath()));
        assertEquals("", activity.infoArtist);
    }

    @Test
    public void trackWhoseTagsCannotBeReadShowsTitleAndDescriptionOnly() throws Exception {
        String path = folder.newFile("broken.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // The exception makes reading the source fail, so the artist added above is never shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
        assertEquals("Song\nA song.", tap(path));
    }

    @Test
    public void missingTrackShowsTheToastAndKeepsTheNotFoundMessage() throws Exception {
        String base = serve();
        assertEquals(toast, tap(base + "/gone"));
        // The kept message names the missing URL and doubles as the assertion text, so a failure
        // shows it.
        assertTrue(activity.lookupError, activity.lookupError.startsWith("Not found: " + base));
        // A missing local file takes the same toast path with its own not-found message.
        assertEquals(toast, tap(folder.getRoot() + "/none.mp3"));
        assertTrue(activity.lookupError, activity.lookupError.startsWith("Not found: " + folder.getRoot()));
        // a lookup after a failure still works
        assertEquals("Song\nA song.", tap(base + "/track"));
    }

    @Test
    public void unreachableTrackShowsTheToastAndKeepsTheUnreachableMessage() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so the request is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertEquals(toast, tap("http://127.0.0.1:" + port + "/track"));
        assertTrue(activity.lookupError, activity.lookupError.startsWith("Unreachable: "));
    }
}
