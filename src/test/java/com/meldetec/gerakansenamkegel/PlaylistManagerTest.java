/*
 * Robolectric tests of Audio160836_PlaylistManager, the service that expands, saves and loads the
 * current playlist and reports each outcome by broadcast. Before each test a receiver registered
 * through MainLooper starts collecting the service's five result actions, and the static current
 * playlist is reset to one with an id, name and title but no tracks. start() sends one command
 * with a fresh start id and waits until the expected number of new broadcasts has arrived. The
 * status the service stores in its shared preferences is checked through its static readers.
 */
package com.meldetec.gerakansenamkegel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every result action the service broadcasts.
     */
    private static final String BROADCAST = "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.";
    /**
     * Resolved by the service in its private file storage; getFileStreamPath checks the same
     * place.
     */
    private static final String FILE = "audio160836.playlist";

    private ServiceController<Audio160836_PlaylistManager> controller;
    private Audio160836_PlaylistManager service;
    /**
     * Incremented for every command so each one gets its own start id.
     */
    private int startId;
    /**
     * Grows as broadcasts are delivered; start() reads only the part added since its own command.
     */
    private List<Intent> broadcasts;

    @Before
    public void create() {
        controller = Robolectric.buildService(Audio160836_PlaylistManager.class).create();
        service = controller.get();
        broadcasts = MainLooper.receive(service, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        // The playlist starts with the id "160836" and the name "Kegel" and has no tracks until it
        // is expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("160836", "Kegel");
        expander.title = "Senam Kegel";
        Audio160836_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @Test
    public void expandAddsTheTracksOfTheFourArraysThenSaves() throws Exception {
        // SAVE_AFTER_EXPANDING makes one command produce two broadcasts, EXPANDED followed by
        // SAVED.
        Intent expand = expand().putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);

        List<Intent> broadcasts = start(expand, 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("160836", broadcasts.get(0).getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio160836_PlaylistManager.getCurrentPlaylist();
        assertEquals("Senam Kegel", expanded.title);
        // Three tracks, each built from the same position in the four resource arrays; index 1 is
        // the basic exercise.
        assertEquals(3, expanded.tracks.size());
        assertEquals("kegel_basic.mp3", expanded.tracks.get(1).file);
        assertEquals("Basic Kegel exercise", expanded.tracks.get(1).title);
        // The stored status ends as SAVED once the save has run.
        assertEquals(PlaylistStatus.SAVED, Audio160836_PlaylistManager.readStatus(service));
    }

    @Test
    public void savedPlaylistLoadsFreshWithItsFieldsAndTracks() throws Exception {
        start(expand(), 1);
        Intent saved = start(action(Audio160836_PlaylistManager.INTENT_ACTION_SAVE, FILE), 1).get(0);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals(FILE, saved.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_FILENAME));
        // Clearing the static playlist means whatever the load yields was read from the file.
        Audio160836_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = start(action(Audio160836_PlaylistManager.INTENT_ACTION_LOAD, FILE), 1).get(0);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals(FILE, loaded.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_FILENAME));
        // A just-loaded playlist is stored as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio160836_PlaylistManager.readStatus(service));
        Playlist playlist = Audio160836_PlaylistManager.getCurrentPlaylist();
        assertEquals("160836", playlist.id);
        assertEquals("Kegel", playlist.name);
        assertEquals("Senam Kegel", playlist.title);
        // The comment was never set, so it comes back null.
        assertNull(playlist.comment);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Cool-down", playlist.tracks.get(2).title);
        assertEquals("audio/mpeg", playlist.tracks.get(2).type);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        start(action(Audio160836_PlaylistManager.INTENT_ACTION_SAVE, FILE), 1);
        // 20 ms is more than the 10 ms maximum age passed below, so the saved file counts as
        // stale.
        Thread.sleep(20);
        Intent stale = start(action(Audio160836_PlaylistManager.INTENT_ACTION_LOAD, FILE)
                .putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 10L), 1).get(0);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        // The reason for not loading is carried as a status string in the extras.
        assertEquals("STALE", stale.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));

        Intent missing = start(action(Audio160836_PlaylistManager.INTENT_ACTION_LOAD, "missing.playlist"), 1).get(0);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        // A file that was never saved is reported as NOT_FOUND, not as an error.
        assertEquals("NOT_FOUND", missing.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));

        // An empty file name is an error broadcast with ERROR_LOADING rather than NOT_FOUND.
        Intent unnamed = start(action(Audio160836_PlaylistManager.INTENT_ACTION_LOAD, ""), 1).get(0);
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
    }

    @Test
    public void saveWithoutFilenameOrPlaylistAndExpandWithoutPlaylistAreErrors() throws Exception {
        // An empty file name makes the save fail with ERROR_SAVING.
        Intent unnamed = start(action(Audio160836_PlaylistManager.INTENT_ACTION_SAVE, ""), 1).get(0);
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
        Audio160836_PlaylistManager.setCurrentPlaylist(null);

        // With no current playlist the save also fails, and no file is written.
        Intent noPlaylist = start(action(Audio160836_PlaylistManager.INTENT_ACTION_SAVE, FILE), 1).get(0);
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
        assertFalse(service.getFileStreamPath(FILE).exists());

        // Expanding with no current playlist is reported as ERROR_EXPANDING.
        Intent notExpanded = start(expand(), 1).get(0);
        assertEquals(BROADCAST + "ERROR", notExpanded.getAction());
        assertEquals("ERROR_EXPANDING", notExpanded.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
    }

    @Test
    public void cancelEndsTheNextLoadAndExpandAsCancelled() throws Exception {
        start(action(Audio160836_PlaylistManager.INTENT_ACTION_SAVE, FILE), 1);
        // Sent through the controller directly, since cancel produces no broadcast to wait for.
        controller.withIntent(new Intent(Audio160836_PlaylistManager.INTENT_ACTION_CANCEL)).startCommand(0, ++startId);

        Intent load = start(action(Audio160836_PlaylistManager.INTENT_ACTION_LOAD, FILE), 1).get(0);
        // The load sent after the cancel ends as an error with CANCELLED_LOADING.
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
        Intent expand = start(expand(), 1).get(0);
        // The expand sent after that is cancelled too, still naming the playlist id.
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_STATUS));
        assertEquals("160836", expand.getStringExtra(Audio160836_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID));
        // The cancelled expand adds no tracks.
        assertEquals(0, Audio160836_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void statusReadersGiveTheStoredStatus() {
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio160836_PlaylistManager.readStatus(service));
        // EXPANDING counts for all three readers, LOADING only for the loading one and SAVING only
        // for the saving one.
        storeStatus(PlaylistStatus.EXPANDING);
        assertTrue(Audio160836_PlaylistManager.isExpanding(service));
        assertTrue(Audio160836_PlaylistManager.isLoadingOrExpanding(service));
        assertTrue(Audio160836_PlaylistManager.isSavingOrExpanding(service));
        storeStatus(PlaylistStatus.LOADING);
        assertFalse(Audio160836_PlaylistManager.isExpanding(service));
        assertTrue(Audio160836_PlaylistManager.isLoadingOrExpanding(service));
        assertFalse(Audio160836_PlaylistManager.isSavingOrExpanding(service));
        storeStatus(PlaylistStatus.SAVING);
        assertFalse(Audio160836_PlaylistManager.isLoadingOrExpanding(service));
        assertTrue(Audio160836_PlaylistManager.isSavingOrExpanding(service));
    }

    private void storeStatus(PlaylistStatus status) {
        // Writes the enum name into the preferences file the service reads; commit writes at once,
        // so the next read sees it.
        service.getSharedPreferences("com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString(Audio160836_PlaylistManager.PREFERENCES_KEY_STATUS, status.name()).commit();
    }

    private static Intent action(String action, String filename) {
        // Every command used here carries a file name, empty strings included.
        return new Intent(action).putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
    }

    private static Intent expand() {
        // Expanding needs the resource ids of the four parallel arrays of files, titles,
        // descriptions and track types.
        return action(Audio160836_PlaylistManager.INTENT_ACTION_EXPAND, FILE)
                .putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, R.array.Audio160836_audio_files)
                .putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, R.array.Audio160836_audio_titles)
                .putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio160836_audio_descriptions)
                .putExtra(Audio160836_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio160836_audio_track_types);
    }

    /** Starts the service with the intent, as Android does, and waits for its broadcasts. */
    private List<Intent> start(Intent intent, int count) throws InterruptedException {
        // Broadcasts already collected are skipped, so earlier commands do not count toward this
        // one.
        int before = broadcasts.size();
        controller.withIntent(intent).startCommand(0, ++startId);
        // Waits until at least count new broadcasts have arrived, or fails with "timed out".
        MainLooper.idleUntil(() -> broadcasts.size() >= before + count);
        // Returns every broadcast received since the command, which can be more than count.
        return broadcasts.subList(before, broadcasts.size());
    }
}
