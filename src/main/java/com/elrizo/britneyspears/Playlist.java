/*
 * Models a playlist and two helpers around it. PlaylistFile stores one playlist as escaped UTF-8
 * lines in app-private storage. open reads only the header timestamp, read parses the whole file
 * named by the last open, and write replaces that file. Each of these passes through setState,
 * where a CANCELLED assigned from another thread wins over every later state. PlaylistExpander
 * appends tracks from parallel resource arrays and builds a new Playlist from them, honouring a
 * cancel between tracks.
 */
package com.elrizo.britneyspears;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, description and tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /**
     * A playlist stored in the app's own files: a timestamp line, then id, title, description,
     * the track count and each track's title, description and location, one text per line.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        /**
         * Volatile because another thread cancels by assigning CANCELLED here while a read or
         * write runs. Both loops check it between tracks.
         */
        public volatile FileState state = FileState.IDLE;
        // when the file was written, read from its header by open
        public long timestamp;
        private Playlist playlist;
        private String name;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        /**
         * Reads the header into timestamp. A header that is not a time leaves the file failed; a
         * missing file throws FileNotFoundException.
         */
        public void open(Context context, String name) throws IOException {
            this.name = name;
            // A cancelled file is not read, but name is still recorded, so a later read would use
            // it.
            if (!setState(FileState.READING)) {
                return;
            }
            try (BufferedReader in = reader(context)) {
                // An empty file gives a null first line, and Long.parseLong(null) throws
                // NumberFormatException. Such a file is marked FAILED without an exception.
                timestamp = Long.parseLong(in.readLine());
            } catch (NumberFormatException e) {
                setState(FileState.FAILED);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist of the file opened last; null when cancelled. A malformed body leaves
         * the file failed and throws IOException.
         */
        public Playlist read(Context context) throws IOException {
            // Needs open to have set name. The header line is skipped here because open already
            // parsed it.
            try (BufferedReader in = reader(context)) {
                in.readLine();
                Playlist result = new Playlist(text(in), text(in), text(in));
                // A missing or non-numeric count throws NumberFormatException, which the catch
                // marks FAILED and turns into an IOException.
                int count = Integer.parseInt(in.readLine());
                // A cancel between tracks ends the loop early. setState(DONE) then refuses, so the
                // partial result is dropped and null is returned.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    result.tracks.add(new AudioItem(text(in), text(in), text(in)));
                }
                return setState(FileState.DONE) ? result : null;
            } catch (IOException | RuntimeException e) {
                setState(FileState.FAILED);
                // IOExceptions pass through unchanged; runtime exceptions are wrapped so callers
                // handle one checked type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancel stops the write,
         * removes the part written and throws InterruptedIOException.
         */
        public void write(Context context, String name) throws IOException {
            // A file that is already cancelled writes nothing. write needs the playlist given to
            // the PlaylistFile(Playlist) constructor.
            if (!setState(FileState.WRITING)) {
                throw new InterruptedIOException("cancelled");
            }
            // Taken before writing, so the header holds the start time of this write, which open
            // later reads back.
            timestamp = System.currentTimeMillis();
            try (Writer out = new BufferedWriter(new OutputStreamWriter(
                    context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
                out.write(timestamp + "\n");
                line(out, playlist.id);
                line(out, playlist.title);
                line(out, playlist.description);
                // The full count is written even if a cancel cuts the track lines short. A
                // cancelled file is deleted below, so that mismatch is never read.
                out.write(playlist.tracks.size() + "\n");
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        break;
                    }
                    line(out, track.title);
                    line(out, track.description);
                    line(out, track.location);
                }
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            // Reached after the stream is closed. A cancel seen in the loop, or one arriving after
            // it, makes setState fail, and the file is then deleted.
            if (!setState(FileState.DONE)) {
                context.deleteFile(name);
                throw new InterruptedIOException("cancelled");
            }
        }

        // a cancel is never overwritten; returns false when the file is cancelled
        private boolean setState(FileState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private BufferedReader reader(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(
                    context.openFileInput(name), StandardCharsets.UTF_8));
        }

        // one text a line: backslash escapes for backslash, CR and LF, and \0 for null
        private static void line(Writer out, String text) throws IOException {
            // Example: the text a, backslash, b, newline, c becomes the single line a\\b\nc. A
            // null becomes \0, while a real two-character text \0 becomes \\0, so the two stay
            // distinct.
            out.write(text == null ? "\\0\n"
                    : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\n");
        }

        private static String text(BufferedReader in) throws IOException {
            String line = in.readLine();
            if (line == null) {
                throw new EOFException("playlist file ends early");
            }
            if (line.equals("\\0")) {
                return null;
            }
            // Undoes line. A backslash takes the next character, turning n into LF and r into CR
            // and keeping any other character as is. A lone trailing backslash stays a backslash.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && ++i < line.length()) {
                    c = line.charAt(i);
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                text.append(c);
            }
            return text.toString();
        }
    }

    /**
     * Builds a playlist from resource arrays, after any tracks already set.
     */
    public static class PlaylistExpander {
        public String description;
        public List<AudioItem> tracks = new ArrayList<>();
        private final String id;
        private final String title;
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per file: its title and description from the same index. The track types are
         * not kept, as a track has no type.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            // Builds into a copy and swaps it in at the end, so readers of tracks see either the
            // old or the new list, never a half-filled one. A cancel still keeps the tracks added
            // so far.
            List<AudioItem> all = new ArrayList<>(tracks);
            // titles and descriptions must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. Extra entries are ignored.
            for (int i = 0; i < files.length && !cancelled; i++) {
                all.add(new AudioItem(titles[i], descriptions[i], files[i]));
            }
            tracks = all;
            running = false;
            return this;
        }

        /**
         * The new playlist, or null when cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, description);
            // Copied, so the built playlist and this expander never share one list.
            playlist.tracks = new ArrayList<>(tracks);
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        // made and not yet built or cancelled
        public boolean isPending() {
            return !running && !built && !cancelled;
        }
    }
}
