/*
 * Round-trips a playlist through PlaylistFile in app storage and checks that malformed text marks
 * the file failed. open reads the timestamp header and read then parses the body, so a bad header
 * fails at open and a short body fails at read.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void store(String name, String text) throws IOException {
        // Mode 0 writes a private file and replaces any earlier contents, so the second store
        // overwrites the first.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aPlaylistRoundTrips() throws IOException {
        // Backslashes, an embedded newline and CR LF in the fields, plus a null description, check
        // that field text survives a format whose records are split by newlines and that null
        // comes back as null.
        Playlist playlist = new Playlist("id\\0", "Two\nlines", null);
        playlist.tracks.add(new AudioItem("\\0", "back\\slash\r\n", "http://localhost/a.wav"));
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        written.write(app, "list");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "list");
        // open alone already yields the timestamp that was written.
        assertEquals(written.timestamp, file.timestamp);
        Playlist read = file.read(app);
        assertEquals("id\\0", read.id);
        assertEquals("Two\nlines", read.title);
        assertNull(read.description);
        AudioItem track = read.tracks.get(0);
        assertEquals("\\0", track.title);
        assertEquals("back\\slash\r\n", track.description);
        assertEquals("http://localhost/a.wav", track.location);
    }

    @Test
    public void aMalformedFileFails() throws IOException {
        // a header that is not a time
        store("list", "yesterday\nid\n");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "list");
        assertTrue(file.isFailed());
        // a body that ends before its tracks
        store("list", "1000\nid\ntitle\ndescription\n2\nMorning\n");
        file = new Playlist.PlaylistFile();
        file.open(app, "list");
        try {
            file.read(app);
            fail();
        } catch (IOException e) {
            assertTrue(file.isFailed());
        }
    }
}
