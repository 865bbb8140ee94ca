/*
 * Tests the playlist manager services by calling onHandleIntent directly on Robolectric-built
 * instances, then idling the main looper so their local broadcasts reach the ServiceRunner created
 * in setUp, which records them in order. Most tests read the outcome from the last recorded
 * broadcast or from the manager's static current playlist and status. expand() and load() only
 * build intents. Each test starts with a fresh runner, so broadcasts from earlier tests never show
 * up.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the manager's own segment, Audio600778. Extra keys use one
     * prefix without it.
     */
    private static final String PM = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.";
    private static final String EXTRA = "com.dratatec.mcdavomusicas.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;

    @Before
    public void setUp() {
        // The Audio600774 not-loaded action is registered here as well, because
        // theOtherManagerAnswersUnderItsOwnNames relies on this shared setup to record it.
        runner = new ServiceRunner(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR",
                "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    }

    /**
     * Each call builds a new service instance and runs the intent on the test thread, not on a
     * worker. Idling then delivers the posted broadcasts. The method returns only the newest
     * broadcast, so an intent that broadcasts nothing makes get(-1) throw.
     */
    private Intent handle(Intent intent) {
        Audio600778_PlaylistManager manager = Robolectric.buildService(Audio600778_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        ServiceRunner.idle();
        return runner.broadcasts.get(runner.broadcasts.size() - 1);
    }

    /**
     * The current playlist is set to a named shell with no tracks. The expansion is expected to
     * fill it from the four resource arrays and then save it under fileName, because
     * SAVE_AFTER_EXPANDING is true.
     */
    private Intent expand(String fileName) {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.name = "Audio600778/tones";
        shell.ownerClassName = "com.dratatec.mcdavomusicas.Audio600778";
        Audio600778_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent intent = new Intent(PM + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600778_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600778_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600778_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600778_track_types);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The maximum age, in milliseconds, decides between a fresh and a stale load, as
     * loadAnswersStaleMissingAndEmptyNames shows.
     */
    private Intent load(String fileName, long maxAge) {
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandSavesAndTheSavedFileLoads() {
        // SAVED is the last broadcast. EXPANDED was sent before it, which is why the next line
        // looks it up with runner.last.
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", handle(expand("Audio600778_playlist.json")).getAction());
        assertEquals("Audio600778/tones", runner.last(PM + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio600778_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("tone_e.wav", expanded.getUri(2));

        // The in-memory playlist is cleared so the playlist checked below can only have come from
        // the saved file.
        Audio600778_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(load("Audio600778_playlist.json", 60000));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio600778/tones", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was written moments ago, well within 60000 ms, so the load must report FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, Audio600778_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist playlist = Audio600778_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("com.dratatec.mcdavomusicas.Audio600778", playlist.ownerClassName);
    }

    @Test
    public void aPlayWaitingForTheListPlaysItOnceExpanded() throws Exception {
        // Every data source gets a duration of 1000 ms and a preparation delay of 0, so playback
        // can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        String extra = "com.dratatec.mcdavomusicas.extra.";
        // This asks AudioService to play track 2 of a playlist that is not loaded. The
        // PendingIntent it receives loads none.json, a file that does not exist.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio600778/tones")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio600778_PlaylistManager.createLoadIntent(context, "none.json"), 0)), 0, 1);
        // run() executes the services started in the meantime, including that load, and waits for
        // them. The load must end in PLAYLIST_NOT_LOADED.
        runner.run(Collections.emptyMap());
        assertNotNull(runner.last(PM + "broadcast.PLAYLIST_NOT_LOADED"));

        // Expanding the playlist with the same id later is expected to start the waiting play at
        // index 2. The file name given here plays no part in that match.
        handle(expand("tones.json"));
        assertTrue(audio.isPlaying());
        assertEquals("tone_e.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void loadAnswersStaleMissingAndEmptyNames() {
        handle(expand("old.json"));
        File file = context.getFileStreamPath("old.json");
        // The regex rewrites the saved timestamp to 1 ms after the epoch, so any 60000 ms limit
        // marks the file stale. It only matches when no whitespace follows the colon.
        String json = new String(readAll(file)).replaceAll("\"savedAt\":\\d+", "\"savedAt\":1");
        writeAll(file, json);
        assertEquals("STALE", handle(load("old.json", 60000)).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", handle(load("none.json", 60000)).getStringExtra(EXTRA + "STATUS"));
        // An empty file name is expected to give an ERROR broadcast rather than a NOT_FOUND
        // status.
        assertEquals(PM + "broadcast.ERROR", handle(load("", 60000)).getAction());
        assertEquals("ERROR_SAVING", handle(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", "")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadsAndExpansions() {
        // One instance serves all three intents. The CANCEL sent through onStartCommand must still
        // be in effect when the later intents reach onHandleIntent directly.
        Audio600778_PlaylistManager manager = Robolectric.buildService(Audio600778_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand("x.json"));
        ServiceRunner.idle();
        // The runner is new for this test, so index 0 is the first broadcast the cancelled
        // expansion sent.
        assertEquals("CANCELLED_EXPANDING", runner.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        manager.onHandleIntent(load("x.json", 0));
        ServiceRunner.idle();
        assertEquals("CANCELLED_LOADING", runner.last(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOtherManagerAnswersUnderItsOwnNames() {
        String other = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.";
        Audio600774_PlaylistManager manager = Robolectric.buildService(Audio600774_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio600774_PlaylistManager.createLoadIntent(context, "missing.json"));
        ServiceRunner.idle();
        assertNotNull(runner.last(other + "broadcast.PLAYLIST_NOT_LOADED"));
        // This manager exposes its status through getStatus rather than readStatus. An enum value
        // can be compared with ==.
        assertTrue(Audio600774_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()) == PlaylistManagerStatus.NOT_FOUND);
    }

    /**
     * IOException becomes an AssertionError so a failed read fails the test without a throws
     * clause. Reading and writeAll both use the default charset, so the round trip keeps the text
     * intact.
     */
    private static byte[] readAll(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private static void writeAll(File file, String text) {
        try {
            java.nio.file.Files.write(file.toPath(), text.getBytes());
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }
}
