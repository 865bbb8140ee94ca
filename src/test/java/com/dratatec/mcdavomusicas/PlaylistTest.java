/*
 * Checks Playlist navigation on three-track lists built with PlaylistExpander: how next and
 * previous move under each repeat mode, how a shuffled order visits every track, and how identity
 * and URI lookups answer. threeTracks passes empty title, description and type arrays, and every
 * list starts at index 0.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "test/list";
        expander.repeatMode = repeat;
        // Only file names are supplied. The other three arrays are empty, so the test does not
        // depend on them.
        Playlist playlist = expander.expand(new String[] { "a.wav", "b.wav", "c.wav" }, new String[0], new String[0],
                new String[0]).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // With OFF, two advances reach index 2. The third returns false and leaves the index at 2.
        assertTrue(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, a track that ends repeats, so the index stays at 0. A MANUAL advance
        // still moves to 1, and previous() from index 0 returns false.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());
        assertFalse(threeTracks(Playlist.RepeatMode.ONE_TRACK).previous());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a track ending at 2 goes back
        // to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling starts from index 1. The set collects every index visited until next() reports
        // the end under OFF. A size of 3 means all three tracks came up.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL))
            played.add(playlist.getCurrentIndex());
        assertEquals(3, played.size());

        Playlist other = threeTracks(Playlist.RepeatMode.OFF);
        assertTrue(other.hasSameOrder(threeTracks(Playlist.RepeatMode.OFF)));
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Switching the mode without calling shuffle() leaves the order comparable to itself.
        assertTrue(other.hasSameOrder(other));
    }

    @Test
    public void identityAndLookups() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // isSameAs ignores the repeat mode. Two lists built the same way are still distinct
        // instances for isSameInstance.
        assertTrue(playlist.isSameAs(threeTracks(Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(playlist.isSameInstance(threeTracks(Playlist.RepeatMode.OFF)));
        assertEquals(2, playlist.indexOfUri("c.wav"));
        assertEquals(-1, playlist.indexOfUri("d.wav"));
        assertTrue(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertFalse(playlist.isValidIndex(-1));
    }
}
