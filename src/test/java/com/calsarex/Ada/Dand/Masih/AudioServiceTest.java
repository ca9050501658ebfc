/*
 * Robolectric tests that drive AudioService through start intents made from the action and extra
 * prefixes below. They capture each MediaPlayer it creates through ShadowMediaPlayer's create
 * listener and record its local STATE_CHANGED and ERROR broadcasts. setUp builds a playlist from
 * the Audio499227 resource arrays and hands it to the service. finishTrack fires the newest
 * player's completion listener and idles, so the service's reaction has run before the asserts.
 * Counting players tells a resumed track, on the same player, from a restarted one, on a new
 * player.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioService: what follows the end of a track, an error and a stop, where a track
 * plays from, and a PLAY request for a playlist it does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action names are appended to this prefix, e.g. ACTION + "START" for the start request.
     */
    private static final String ACTION = "com.calsarex.Ada.Dand.Masih.audio.action.";
    private static final String EXTRA = "com.calsarex.Ada.Dand.Masih.extra.";

    /**
     * One entry per MediaPlayer the service creates, in creation order, so the last entry is the
     * one playing now.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        // The create listener must be installed before the service creates its first player, or
        // that player would be missing from the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter("com.calsarex.Ada.Dand.Masih.broadcast.STATE_CHANGED");
        filter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.ERROR");
        // Every category of a broadcast must be in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = tracks("Audio499227/playlist_3");
        service.setPlaylist(playlist);
        // Idling lets the service take in the playlist before any test sends it requests.
        Host.idle();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        request("START", 1);
        // In the starting repeat mode, the end of track 1 moves on to track 2 and keeps playing.
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        // Players were made for track 1, track 2 and the repeat of track 2, so a repeated track
        // plays on a new MediaPlayer.
        assertEquals(3, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        request("START", 3);
        finishTrack();
        // In ALL_TRACKS mode, the end of the last track, index 3, wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        request("START", 3);
        finishTrack();
        // With repeat OFF, the index stays on the last track, and the service stops and drops its
        // current item.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aTrackThatFailsStopsAndTellsWhy() {
        request("START", 0);
        // The error listener's what and extra arguments are MEDIA_ERROR_UNKNOWN and 0.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.idle();
        assertTrue(service.isStopped());
        // The message names the failed track by its title from the resource arrays.
        assertError("Unable to play Morning Bell.");

        // Setting the data source for track 2 now throws an IOException, so this failure happens
        // while the track is starting and needs no idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("Not found"));
        request("START", 2);
        assertTrue(service.isStopped());
        assertError("Unable to play Remote Song.");
    }

    @Test
    public void pauseAndStopKeepThePlacePlayResumesIt() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        request("START", 2);
        // Ten seconds on the main looper clock move the shadow player's position on, so the paused
        // position is at least 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        request("PAUSE", -1);
        int paused = service.getPosition();
        assertTrue(paused >= 10000);
        // Pausing writes the position into the cache item for the track's URI as well.
        assertEquals(paused, cache.getItem(playlist.getUri(2)).position);
        request("START", 2);
        assertTrue(service.isPlaying());
        // Starting the paused track again resumes it on the same player and creates none.
        assertEquals(1, players.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        request("STOP", -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1, while its place survives in the cache item.
        assertEquals(-1, service.getPosition());
        int stopped = cache.getItem(playlist.getUri(2)).position;
        // Five more seconds of play mean the stored place is at least paused + 5000, e.g. 15000 if
        // paused was 10000.
        assertTrue(stopped >= paused + 5000);
        request("START", 2);
        // The next start of that track begins from the stored place.
        assertEquals(stopped, service.getPosition());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = playlist.getUri(2);
        request("START", 2);
        assertTrue(service.isStreaming());
        // Before the track is downloaded, the player is given the remote URI.
        assertEquals(DataSource.toDataSource(uri), shadowOf(players.get(0)).getDataSource());

        // Once the cache item is marked complete, the next start uses the cached file, so a second
        // player gets the local path.
        cache.setItemComplete(uri, true);
        request("STOP", -1);
        request("START", 2);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void playLoadsAPlaylistItDoesNotHoldThroughItsManager() throws IOException {
        Playlist podcast = tracks("Audio499228/playlist_4");
        // Saves the podcast playlist under the file name that the load intent below names.
        new Playlist.PlaylistLoader(podcast).save(host.app, "Audio499228_playlist.json");
        // The request names a playlist the service does not hold. The service runs the pending
        // load intent, then plays track 2 of the loaded list.
        play("Audio499228/playlist_4", "Audio499228_playlist.json");
        assertEquals("Audio499228/playlist_4", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // A playlist expanded afresh, not loaded: the request named a track of the old list.
        play("Audio499227/playlist_3", "missing.json");
        AudioService.onPlaylistExpanded(playlist);
        // These notifications carry a different playlist from the loaded one, and the service
        // keeps playlist_4.
        AudioService.onPlaylistLoaded(playlist);
        Host.idle();
        assertEquals("Audio499228/playlist_4", service.getPlaylist().id);
        // No second player means the stale notifications started nothing.
        assertEquals(1, players.size());
    }

    private Playlist tracks(String id) {
        // Each playlist has the same Audio499227 tracks; only the id differs.
        return new Playlist.PlaylistBuilder(id, "Tracks").withResources(host.app, R.array.Audio499227_track_files,
                R.array.Audio499227_track_titles, R.array.Audio499227_track_descriptions, R.array.Audio499227_track_types).build();
    }

    private void request(String action, int index) {
        // PAUSE and STOP pass index -1, as they name no track.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.deliverStarts();
    }

    private void play(String playlistId, String fileName) {
        Intent load = Audio499228_PlaylistManager.createLoadIntent(host.app, fileName);
        // The playlist id and load intent go with the play request, so the service can fetch a
        // list it lacks.
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.deliverStarts();
    }

    private void finishTrack() {
        // Completes the newest player, the one the service is playing now.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        Host.idle();
    }

    /**
     * The error comes after the Stopped state, so the screens show it.
     */
    private void assertError(String message) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(message, last.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The Stopped state is the next-to-last broadcast and the error the last.
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "STATE"));
    }
}
