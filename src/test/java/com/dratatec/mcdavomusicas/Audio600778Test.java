/*
 * Checks that the Audio600778 screen's .m3u-based list goes from not loaded to expanded and saved
 * on a first start, expands again on refresh, and loads from the saved JSON on the next start. The
 * test builds the activity, has the runner process work for the audio and cache services, then
 * reads back the manager's status broadcasts by action, the list view's adapter and the saved
 * file. The activity is then recreated while track info is being fetched, and the test waits for
 * the info to show again.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.HashMap;
import java.util.Map;

/**
 * What this screen adds to Audio600774's: its list is an .m3u file that its manager expands,
 * saves, and loads on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600778Test {
    /**
     * Every manager action the test registers and later looks up is this prefix plus a status
     * name, so registration and lookups use the same strings.
     */
    private static final String PM = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.";

    @Test
    public void theListIsExpandedSavedAndLoadedNextTime() throws Exception {
        ServiceRunner runner = new ServiceRunner(PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED",
                PM + "PLAYLIST_SAVED", PM + "PLAYLIST_LOADED");
        Map<Class<?>, Service> running = new HashMap<>();
        // The audio service is set up with its START action and the cache service with no action;
        // both go in the map that every run call receives.
        running.put(AudioService.class, ServiceRunner.bindable(AudioService.class, "com.dratatec.mcdavomusicas.audio.action.START"));
        running.put(AudioCacheService.class, ServiceRunner.bindable(AudioCacheService.class));

        ActivityController<Audio600778> first = Robolectric.buildActivity(Audio600778.class).setup();
        runner.run(running);
        // A first start has no saved list, so a not-loaded status comes first, followed by a saved
        // one once the list has been expanded.
        assertNotNull(runner.last(PM + "PLAYLIST_NOT_LOADED"));
        assertNotNull(runner.last(PM + "PLAYLIST_SAVED"));
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // The three rows are the expanded tracks; index 2 read on the next start is the last of
        // them.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio600778_playlist.json").exists());

        // Refresh expands the list again.
        runner.broadcasts.clear();
        assertTrue(shadowOf(first.get()).clickMenuItem(R.id.refresh));
        runner.run(running);
        assertNotNull(runner.last(PM + "PLAYLIST_EXPANDED"));
        // Refresh broadcasts an expanded status, but the stored status ends as SAVED again, so the
        // expanded list was written back.
        assertEquals(PlaylistManagerStatus.SAVED, Audio600778_PlaylistManager.readStatus(first.get()));

        // The first activity is fully torn down and the record cleared, so the loaded broadcast
        // can only come from the new instance reading the saved file.
        first.pause().stop().destroy();
        runner.broadcasts.clear();
        ActivityController<Audio600778> next = Robolectric.buildActivity(Audio600778.class).setup();
        runner.run(running);
        assertNotNull(runner.last(PM + "PLAYLIST_LOADED"));
        list = next.get().findViewById(R.id.recycler);
        assertEquals("tone_e.wav", ((PlaylistAdapter) list.getAdapter()).getItem(2).uri);

        // Turned while a track's info is fetched: the list is loading again when the progress
        // dialog comes back, and the info still shows.
        next.get().onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        next.recreate();
        // Android prepares the restored dialog again; Robolectric's showDialog keeps it out of
        // the saved state, so the call is made here.
        Audio600778 turned = next.get();
        turned.onPrepareDialog(3, turned.onCreateDialog(3));
        runner.run(running);
        // Waits for the recreated activity's flag instead of asserting at once, because the info
        // arrives only after the runner's work completes.
        ServiceRunner.await(() -> turned.showingTrackInfo);
    }
}
