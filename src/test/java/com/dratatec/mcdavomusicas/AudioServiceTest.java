/*
 * Drives AudioService through onStartCommand intents with a list built from the Audio600774 track
 * resources. It checks the state and now-playing broadcasts, the foreground notification and
 * movement through the list. ShadowMediaPlayer reports every source as 1000 ms long with no
 * preparation delay, so advancing the main looper by 1500 ms ends a track. Other tests check that
 * a downloaded copy in the cache replaces the stream, and that a play intent for a list the
 * service does not hold loads it first through the given pending intent.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.dratatec.mcdavomusicas.broadcast.";
    private static final String EXTRA = "com.dratatec.mcdavomusicas.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private AudioService service;

    @Before
    public void setUp() {
        runner = new ServiceRunner(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent("com.dratatec.mcdavomusicas.audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test uses the instance held by the binder's reference, the same path a bound client
        // would take.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceReference.get();
    }

    /**
     * Builds the list from four parallel resource arrays. The owner class name set here is what
     * the notification's content intent must open.
     */
    private Playlist screenList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(context,
                R.array.Audio600774_track_files, R.array.Audio600774_track_titles,
                R.array.Audio600774_track_descriptions, R.array.Audio600774_track_types);
        expander.name = "Audio600774/list";
        expander.ownerClassName = "com.dratatec.mcdavomusicas.Audio600774";
        return expander.build();
    }

    /**
     * Every command uses start id 1; idling afterwards lets the posted work finish before
     * assertions read the broadcasts.
     */
    private void start(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        ServiceRunner.idle();
    }

    /**
     * Returns the STATE extra of the most recent state broadcast.
     */
    private String lastState() {
        return runner.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void playsPausesAndMovesThroughTheList() {
        service.setPlaylist(screenList());
        start(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("Tone A", runner.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification opens the list's owner screen and marks the intent as coming from the
        // notification.
        assertEquals("com.dratatec.mcdavomusicas.Audio600774", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        start(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        start(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        start(service.getNextAction(), 0);
        assertEquals("Tone C", service.getNowPlayingText());

        // At the track's end the list moves on: the remote track is streamed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStreaming());

        start(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheStream() throws Exception {
        Playlist playlist = screenList();
        File copy = File.createTempFile("remote", ".wav");
        // An in-memory cache map marks track 2 as downloaded to a temp file. It is registered
        // under the name the service reads, so playing index 2 uses the local path and does not
        // stream.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setDownloaded(playlist.getUri(2), true);
        cache.setPath(playlist.getUri(2), copy.getPath());
        AudioCacheService.putCache("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 2);
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPlayForAnotherListLoadsItThenPlays() throws Exception {
        // The screen saved its list once; the screen is gone now.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context).addTracks(context,
                R.array.Audio600774_track_files, R.array.Audio600774_track_titles,
                R.array.Audio600774_track_descriptions, R.array.Audio600774_track_types);
        shell.name = "Audio600774/list";
        // The manager's current list and the saved JSON stand in for a screen that has since gone;
        // the service itself was never given this list.
        Audio600774_PlaylistManager.setCurrentPlaylist(shell.build());
        new Playlist.PlaylistLoader(shell.build()).save(context, "Audio600774_playlist.json");

        // The play names a list id the service does not hold and carries a pending intent that
        // loads the saved file.
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio600774/list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio600774_PlaylistManager.createLoadIntent(context, "Audio600774_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // An empty map is enough here because the service is driven directly and no other service
        // needs to be reached.
        runner.run(Collections.emptyMap());
        ServiceRunner.idle();

        // The loaded list carries the id the intent named, and playback starts at the requested
        // index 1.
        assertEquals("Audio600774/list", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());
    }
}
