/*
 * Drives the playlist service's load, expand, save and cancel jobs one at a time and checks the
 * broadcasts it sends, the static loaded playlist and the status it stores. Each job goes through
 * startService so the intent is recorded, then a new service instance handles it on this thread,
 * and idling the main looper delivers the local broadcasts to the receiver registered before each
 * test. Playlist files go to app storage through PlaylistFile, some with the header rewritten to a
 * chosen time so age limits can be tested at their edges.
 */
package com.elrizo.britneyspears;

import static com.elrizo.britneyspears.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver sees, in arrival order; last() checks the newest.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // The loaded playlist is static and outlives a test, so it is cleared first; the expand
        // and save tests depend on knowing whether one is set.
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent filter matches only if it holds every category the intent carries, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // starts the intent as the app does, then runs it through a new service instance
    private void run(Intent intent) {
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the job has finished when the call returns.
        Robolectric.buildService(AudioplayerPlaylistManager.class, started).create().get()
                .onHandleIntent(started);
        // Local broadcasts are posted to the main looper, so they reach received only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the job waits in the service's queue while ACTION_CANCEL reaches onStartCommand
    private void runCancelled(Intent job) {
        app.startService(job);
        app.startService(new Intent(ACTION_CANCEL, null, app, AudioplayerPlaylistManager.class));
        Intent queued = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        AudioplayerPlaylistManager service =
                Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        // Order matters: the cancel is passed to onStartCommand first and the queued job is
        // handled after it, and each cancel test expects that job to end cancelled.
        service.onStartCommand(cancel, 0, 2);
        service.onHandleIntent(queued);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(String name, long maxAge) {
        // createLoadIntent already sets a max age, as ageCheckEdges shows by removing it, so
        // putExtra here overrides it.
        return createLoadIntent(app, name).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand(String name) {
        // Expansion reads files, titles, descriptions and track types from the four resource
        // arrays and, with the last extra set, saves to the given name afterwards.
        return new Intent(ACTION_EXPAND, null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, name)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent save(String name) {
        return new Intent(ACTION_SAVE, null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA_FILENAME, name);
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("sample", "Sample", "Three tones");
        playlist.tracks.add(new AudioItem("Morning", "A calm tone", "http://localhost/morning.wav"));
        return playlist;
    }

    // saves the sample with its header changed to the given time
    private void saveStamped(String name, long timestamp) throws IOException {
        new Playlist.PlaylistFile(sample()).write(app, name);
        File file = app.getFileStreamPath(name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Everything from the first newline on is kept, so only the header line changes; for a
        // timestamp of 0 the file starts with "0" followed by the body written above.
        text = timestamp + text.substring(text.indexOf('\n'));
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Intent last(String action) {
        Intent intent = received.get(received.size() - 1);
        assertEquals(action, intent.getAction());
        return intent;
    }

    // the playlist that the service last handed AudioService
    private static Playlist audioServicePlaylist() throws ReflectiveOperationException {
        // get(null) works only because the field is static, so this reads the class-wide value.
        Field field = AudioService.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(null);
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        new Playlist.PlaylistFile(sample()).write(app, "saved");
        run(createLoadIntent(app, "saved"));
        assertEquals("sample", last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("http://localhost/morning.wav", getLoadedPlaylist().tracks.get(0).location);
    }

    @Test
    public void aFileOlderThanTheLimitIsStale() throws IOException {
        // Two days old against a one-day limit is over the limit, so the load reports STALE and
        // leaves nothing loaded.
        saveStamped("old", System.currentTimeMillis() - 2 * DAY);
        run(load("old", DAY));
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void aMissingFileIsNotFoundAndAnUnreadableOneALoadingError() throws IOException {
        // A name with no file gives NOT_FOUND as a status on the not-loaded broadcast rather than
        // on an error broadcast.
        run(createLoadIntent(app, "absent"));
        assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // a header that is not a time
        Files.write(app.getFileStreamPath("unreadable").toPath(), "today\n".getBytes(StandardCharsets.UTF_8));
        run(createLoadIntent(app, "unreadable"));
        assertEquals("ERROR_LOADING", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // After the failed load the stored status no longer counts as loading.
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void anEmptyNameIsALoadingError() {
        run(createLoadIntent(app, ""));
        // An empty name is reported on the error broadcast, not the not-loaded one used for
        // missing or stale files.
        assertEquals("ERROR_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() throws ReflectiveOperationException {
        // A loaded playlist with no tracks is the precondition for expanding; it gets its tracks
        // from the resource arrays.
        setLoadedPlaylist(new Playlist("sample", "Sample", "Three tones"));
        run(expand("expanded"));
        // The expanded broadcast comes first and the saved one last, since saving follows
        // expansion within the same job.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        // Expansion hands AudioService a playlist equal to the loaded one.
        assertEquals(getLoadedPlaylist(), audioServicePlaylist());
        assertEquals(BROADCAST_PLAYLIST_SAVED, last(BROADCAST_PLAYLIST_SAVED).getAction());
        setLoadedPlaylist(null);
        run(createLoadIntent(app, "expanded"));
        last(BROADCAST_PLAYLIST_LOADED);
        List<AudioItem> tracks = getLoadedPlaylist().tracks;
        assertEquals(3, tracks.size());
        assertEquals("River", tracks.get(1).title);
        assertEquals("A low tone for the evening", tracks.get(2).description);
        assertEquals("http://localhost:8765/tracks/morning.wav", tracks.get(0).location);
    }

    @Test
    public void expandingWithNoPlaylistIsAnError() {
        // No playlist is loaded, since listen() cleared it, so expansion fails with
        // ERROR_EXPANDING.
        run(expand("expanded"));
        assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void savesTheLoadedPlaylist() throws IOException {
        setLoadedPlaylist(sample());
        run(save("kept"));
        // The saved broadcast carries the file name, and reading the file back yields the
        // playlist's title.
        assertEquals("kept", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "kept");
        assertEquals("Sample", file.read(app).title);
    }

    @Test
    public void savingWithNothingLoadedIsAnError() {
        // With nothing loaded there is nothing to write, so the job ends on the error broadcast
        // with ERROR_SAVING.
        run(save("kept"));
        assertEquals("ERROR_SAVING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsALoad() throws IOException {
        new Playlist.PlaylistFile(sample()).write(app, "saved");
        runCancelled(createLoadIntent(app, "saved"));
        assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void cancelStopsAnExpansion() {
        setLoadedPlaylist(new Playlist("sample", "Sample", "Three tones"));
        runCancelled(expand("expanded"));
        // Only the cancel error is sent: no expanded or saved broadcast follows.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // The playlist stays loaded but gains none of the three tracks.
        assertEquals(0, getLoadedPlaylist().tracks.size());
    }

    @Test
    public void statusChecksReadTheStoredStatusWhileJobsRun() throws IOException {
        List<String> seen = new ArrayList<>();
        // The listener is registered on the preferences the status is kept in; the name must match
        // the service's own for it to fire.
        SharedPreferences prefs = app.getSharedPreferences(
                "com.elrizo.britneyspears.Audioplayer_1600950414_127f8e3acd.PlaylistManager", 0);
        // commit on the main thread tells this listener at once, in the middle of the job
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(
                readStatus(app) + " " + isExpanding(app) + " " + isLoadingOrExpanding(app) + " "
                        + isSavingOrExpanding(app));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        new Playlist.PlaylistFile(sample()).write(app, "saved");
        run(createLoadIntent(app, "saved"));
        run(expand("expanded"));
        // Loading writes LOADING then FRESH; expanding with save writes EXPANDING, EXPANDED,
        // SAVING, SAVED. isExpanding is true only during EXPANDING, isLoadingOrExpanding during
        // LOADING and EXPANDING, and isSavingOrExpanding during EXPANDING and SAVING.
        assertEquals(Arrays.asList("LOADING false true false", "FRESH false false false",
                "EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false"), seen);
    }

    @Test
    public void ageCheckEdges() throws IOException {
        long now = System.currentTimeMillis();
        // a time in the future is stale
        saveStamped("future", now + 60000L);
        // A minute in the future counts as stale, so a negative age is not taken as fresh.
        run(load("future", DAY));
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // a limit of 0 takes any age
        saveStamped("ancient", 0L);
        run(load("ancient", 0L));
        last(BROADCAST_PLAYLIST_LOADED);
        // just inside the limit is fresh
        saveStamped("recent", now - DAY + 60000L);
        // The age here is a minute under a day, so the one-day limit lets it load.
        run(load("recent", DAY));
        last(BROADCAST_PLAYLIST_LOADED);
        // with no limit given, a day applies
        saveStamped("twoDays", now - 2 * DAY);
        Intent noLimit = createLoadIntent(app, "twoDays");
        // createLoadIntent sets the max age itself, so it is removed to reach the service's
        // default.
        noLimit.removeExtra(EXTRA_MAX_AGE_MILLISECS);
        run(noLimit);
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }
}
