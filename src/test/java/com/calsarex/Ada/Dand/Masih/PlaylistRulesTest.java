package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import localserver.StandInServer;

/**
 * The playlist rules the screens rely on, and the feeds a playlist can't be built from.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Track i gets the URI audio/i.mp3 and the text "Track i", passed as both text arrays, so
     * getItem(7).title is "Track 7" whatever the play order.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] texts = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8765/audio/" + i + ".mp3";
            texts[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("Test/playlist", "Test").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A fresh playlist has no current track, so the first manual advance lands on 0, and
        // moving back from 0 stays there.
        Playlist playlist = playlist(3);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // In the default repeat mode an ended last track ends the playlist: advance returns false
        // and the index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an ended track replays and keeps index 2. The next lines only pin that a
        // previous followed by a manual advance ends on 2 again.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS both ends wrap: ending track 2 goes to 0, and previous from 0 goes to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndShuffleOffReturnsToListOrder() {
        Playlist playlist = playlist(20);
        // Shuffling from track 5 of 20 still visits all 20 tracks once, and it changes only the
        // play order, not the items, as the title check shows.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(20, playOrder(playlist).size());
        assertEquals("Track 7", playlist.getItem(7).title);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // The index is set again because playOrder left the playlist at its end. Back in
        // SEQUENTIAL, next and previous go from 5 to 6 and back to 5 in list order.
        playlist.setCurrentIndex(5);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(5, playlist.getCurrentIndex());

        // The mode set on a playlist that was never shuffled, as the screens do with a loaded one
        Playlist loaded = playlist(20);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = playOrder(loaded);
        // Setting SHUFFLE alone must give a full order of 20 distinct tracks that differs from the
        // 0 to 19 order of an unshuffled playlist.
        assertEquals(20, new HashSet<>(order).size());
        assertFalse(order.equals(playOrder(playlist(20))));
    }

    /**
     * The tracks in play order from the current one, until the playlist ends.
     */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        // The current track counts only when it is valid, so for a fresh playlist the order starts
        // with the first advance.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            order.add(playlist.getCurrentIndex());
        }
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertFalse("played twice", order.contains(playlist.getCurrentIndex()));
            order.add(playlist.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void lookupsAreIndexCheckedAndNullSafe() {
        Playlist playlist = playlist(3);
        // Playlists of 3 and 2 tracks built with the same id and name match, so matching doesn't
        // need equal track counts, and null doesn't match.
        assertTrue(playlist.matches(playlist(2)));
        assertFalse(playlist.matches(null));
        // Valid indices run from 0 to size-1, and lookups outside that range return null instead
        // of throwing.
        assertFalse(playlist.isValidIndex(3));
        assertFalse(playlist.isValidIndex(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(-1));
        assertEquals("http://localhost:8765/audio/1.mp3", playlist.getUri(1));

        AudioItem same = new AudioItem(playlist.getUri(1), "Other title", null, AudioItem.Type.FILE);
        AudioItem stream = new AudioItem(playlist.getUri(1), "Track 1", null, AudioItem.Type.STREAM);
        // indexOf matches on URI and type and ignores the title: the same URI as a STREAM is not
        // found, while indexOfUri finds it at 1.
        assertEquals(1, playlist.indexOf(same));
        assertEquals(-1, playlist.indexOf(stream));
        assertEquals(1, playlist.indexOfUri(stream.uri));
        assertEquals(-1, playlist.indexOfUri("http://localhost:8765/audio/9.mp3"));
        // Two nulls count as the same item, and null against an item does not, either way round.
        assertTrue(AudioItem.isSameItem(null, null));
        assertFalse(AudioItem.isSameItem(same, null));
        assertFalse(AudioItem.isSameItem(null, same));

        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        // An out-of-range index clears the current track to -1 rather than keeping 1.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/live", "Live", "A stream", AudioItem.Type.STREAM);
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.matches(item));
        assertTrue(copy.type.isLive());
        // The null album comes back as null, which the concatenation prints as "null".
        assertEquals("Live|A stream|Artist|null|2024",
                copy.title + "|" + copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year);
    }

    @Test
    public void feedThatCantBeReadOrCancelledExpandBuildsNoPlaylist() throws Exception {
        String[] one = {"x"};
        String[] podcast = {"podcast"};
        // The podcast type makes build fetch the feed. With no server running yet the feed can't
        // be read, so no playlist is built.
        assertNull(new Playlist.PlaylistBuilder("p", "P")
                .addTracks(new String[] {"http://localhost:8765/podcast.xml"}, one, one, podcast).build());
        StandInServer server = Host.startServer();
        try {
            for (String feed : new String[] {"http://localhost:8765/index.html", "http://localhost:8765/missing.xml"}) {
                // An HTML page and a missing file are not usable feeds either; the feed URL labels
                // the failing assertion.
                assertNull(feed, new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] {feed}, one, one, podcast).build());
            }
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("p", "P");
            // Cancelling before addTracks still makes build return null.
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {"http://localhost:8765/podcast.xml"}, one, one, podcast).build());
        } finally {
            // Stopped in finally so that a failing assertion leaves no server running.
            server.stop();
        }
    }
}
