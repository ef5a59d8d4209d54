/*
 * Checks how Playlist builds items, steps through tracks under each trigger and mode, and shuffles
 * them, and how TimeFormat writes times. These tests use no Device and no screen.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three files with two titles and no descriptions: the third item gets an empty title, and
     * each kind string maps to its Kind.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", new ArrayList<AudioItem>());
        return expander.expand(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B"}, new String[0],
                               new String[]{"asset", "stream", "file"}).build();
    }

    @Test
    public void expandsEachFileWithItsKind() {
        Playlist playlist = threeTracks();
        assertEquals(AudioItem.Kind.ASSET, playlist.getItem(0).kind);
        assertEquals(AudioItem.Kind.STREAM, playlist.getItem(1).kind);
        assertEquals("", playlist.getItem(2).title);
        assertEquals(2, playlist.indexOf("c.mp3"));
    }

    @Test
    public void theUserMovesRoundTheEndsButAnEndingTrackStopsThere() {
        Playlist playlist = threeTracks();
        // From the last index a manual advance wraps to 0 and previous wraps back to 2. A
        // completion there gives -1 with repeat off, and gives 2 again with ONE_TRACK, while a
        // manual advance still moves on to 0.
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.advance(Playlist.Trigger.COMPLETION));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.Trigger.COMPLETION));
        assertEquals(0, playlist.advance(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist playlist = threeTracks();
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Starts from the first shuffled position, so the six completions after it cover two full
        // rounds.
        playlist.setCurrentIndex(playlist.advance(Playlist.Trigger.COMPLETION));
        for (int i = 0; i < 6; i++) played.add(playlist.advance(Playlist.Trigger.COMPLETION));
        // The first round plays all three tracks once, and the second repeats it in the same
        // order.
        assertEquals(3, new TreeSet<>(played.subList(0, 3)).size());
        assertEquals(played.subList(0, 3), played.subList(3, 6));
    }

    @Test
    public void formatsTimes() {
        // A negative time shows as 0:00. 65999 ms drops its fraction and gives 1:05. 3661000 ms
        // shows hours as 1:01:01.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
