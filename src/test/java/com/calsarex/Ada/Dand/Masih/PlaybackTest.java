/*
 * Drives the player controls of both audio screens under Robolectric against the one AudioService
 * that Host creates and binds. Each run pairs a screen with the other screen, so every test runs
 * once per screen. Each helper that acts as the user (open, recreate, tapRow, click, menu,
 * finishTrack) ends with host.deliverStarts(), so the start requests the action made have reached
 * the service before the next assertion. setUp builds a fresh server, Host and player list for
 * each test, and tearDown stops the server.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.StandInServer;

/**
 * The player controls of both audio screens, used as a user would, with the real AudioService
 * playing under Robolectric's MediaPlayer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Two rows of (screen, otherScreen), each screen first once; the run's name is the first
     * screen's class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio499227.class, Audio499228.class}, {Audio499228.class, Audio499227.class}});
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> otherScreen;
    /**
     * Every MediaPlayer created during the test, in order of creation, filled by the create
     * listener in setUp; finishTrack completes the last one, and tests compare its size to show
     * that no new player was made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private StandInServer server;
    /**
     * A new Host per test, so services and broadcast receivers from an earlier test are gone.
     */
    private Host host;
    private AudioService service;
    /**
     * Replaced by open and recreate; a test may set activity back to an earlier screen so that the
     * helpers act on that screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaybackTest(Class<? extends Activity> screen, Class<? extends Activity> otherScreen) {
        this.screen = screen;
        this.otherScreen = otherScreen;
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
        // Host made this instance while registering its binder, and host.service returns that same
        // cached instance, so the screens bind to the object the tests query.
        service = host.service(AudioService.class);
        // Set after Host, so each player the app creates from here on is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        open(screen, null);
        tapRow(1);

        assertEquals(rowTitle(1), text(R.id.track_title));
        // Every track lasts Host.TRACK_MILLIS, 60000 ms, which shows as 1:00 and is the bar's
        // maximum.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // Advancing the main looper's clock by 3 s lets playback time pass; the bar must show at
        // least 2000 ms and never more than the service's position, since it is updated from that
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int elapsed = seekBar().getProgress();
        assertTrue(elapsed >= 2000 && elapsed <= service.getPosition());
        assertEquals(TimeFormatter.format(elapsed), text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Right after pause the current time is visible; it must have turned invisible 500 ms
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void playerButtonsAndStop() {
        open(screen, null);
        tapRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        click(R.id.pause);
        // Resuming after pause must reuse the paused player, so the count of created players stays
        // the same.
        int created = players.size();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(created, players.size());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // While another screen's list plays, next and previous only move this list's row.
        Activity first = activity;
        open(otherScreen, null);
        tapRow(0);
        AudioItem playing = service.getCurrentItem();
        activity = first;
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        // Next and previous on the first screen must not change what the service plays.
        assertSame(playing, service.getCurrentItem());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(screen, null);
        tapRow(0);
        SeekBar bar = seekBar();
        // Without a measure and layout the bar has no width; at 1000 px a touch at x=500 falls
        // near the middle, about 30000 of 60000 ms, and the range 20000 to 40000 leaves room for
        // the bar's padding.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 50, 0));
        Host.idle();

        int position = bar.getProgress();
        assertTrue(position > 20000 && position < 40000);
        // The service must have sought to within 1000 ms of the bar's new progress.
        assertTrue(service.getPosition() - position < 1000);
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheUsersChoice() {
        open(screen, null);
        tapRow(0);
        // Each tap moves the repeat mode on: one track, then all tracks, then off, as the
        // following assertions show.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals("ONE_TRACK", choices().getString("REPEAT_MODE", null));
        // With repeat one, completing the track plays row 0 again; once repeat is off, completing
        // it moves on to row 1.
        finishTrack();
        assertEquals(rowTitle(0), service.getTrackTitle());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        finishTrack();
        assertEquals(rowTitle(1), service.getTrackTitle());
        // The menu sets the same mode as the button and stores it under REPEAT_MODE.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", choices().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", choices().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", choices().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatPlays() {
        open(screen, null);
        int remote = 0;
        // Finds the first playlist item whose type is FILE; the test relies on the playlist
        // holding one.
        while (service.getPlaylist().getItem(remote).type != AudioItem.Type.FILE) {
            remote++;
        }
        AudioItem item = service.getPlaylist().getItem(remote);
        // While a track plays, its uri follows the formatted text after a space.
        String text = activity.getString(R.string.listening_to, item.title) + " " + item.uri;
        tapRow(remote);
        assertEquals(text, shared());

        // Nothing plays: the list's current track is shared.
        menu(R.id.stop);
        // Once stopped, title and uri go into the format together as its one argument, so the text
        // differs from the playing case.
        assertEquals(activity.getString(R.string.listening_to, item.title + " " + item.uri), shared());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndGotoCurrentTrackTells() {
        // The launch extra AutoPlayTrack asks the screen to play row 1 as soon as it starts.
        controller = Robolectric.buildActivity(screen, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.deliverStarts();
        assertTrue(service.isPlaying());
        assertEquals(rowTitle(1), service.getTrackTitle());
        recreate();
        // Only one player was ever created, so recreation did not start the launch's track again.
        assertEquals(1, players.size());

        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A recreated screen does not play the launch's track again.
        menu(R.id.stop);
        recreate();
        assertTrue(service.isStopped());
    }

    @Test
    public void aNewLaunchLeavesWhatPlaysAlone() {
        open(screen, null);
        tapRow(1);
        String playing = service.getTrackTitle();
        // The first screen is fully destroyed before a new one opens, yet the service keeps the
        // same track playing.
        controller.pause().stop().destroy();

        open(screen, null);
        assertTrue(service.isPlaying());
        assertEquals(playing, service.getTrackTitle());
    }

    @Test
    public void longPressShowsTheRowsMenu() {
        open(screen, null);
        row(0).performLongClick();

        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // The first five entries are the same on both screens; the cache entries after them depend
        // on the row's state.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles.subList(0, 5));
        // The cache entries that apply follow: row 0 is the playing asset track on Audio Tracks,
        // a remote episode on Podcast.
        assertEquals(screen == Audio499227.class ? Arrays.asList("Pause", "Stop", "Replay from start")
                : Arrays.asList("Download and play", "Download", "Play stream"), titles.subList(5, titles.size()));
    }

    @Test
    public void recreationKeepsTheSavedState() {
        // These keys are handed to the first creation, and saveInstanceState after recreation must
        // still carry them.
        Bundle saved = new Bundle();
        saved.putString("TrackInfoTitle", "Kept title");
        saved.putString("TrackInfoDescription", "Kept description");
        open(screen, saved);
        tapRow(1);
        click(R.id.pause);
        recreate();

        assertEquals(rowTitle(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        assertEquals(rowTitle(1), out.getString("StatusText"));
        assertEquals("Kept title", out.getString("TrackInfoTitle"));
        assertEquals("Kept description", out.getString("TrackInfoDescription"));
    }

    private void open(Class<? extends Activity> screenClass, Bundle savedState) {
        controller = Robolectric.buildActivity(screenClass);
        // The saved Bundle, if given, is passed to onCreate and onRestoreInstanceState as after a
        // process restart.
        controller = savedState != null ? controller.setup(savedState) : controller.setup();
        activity = controller.get();
        // Delivers any service starts the screen asked for while it was created.
        host.deliverStarts();
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        host.deliverStarts();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView only makes view holders for rows it has laid out; at 1080 by 1920 the
        // wanted index must fit on that screen, or findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.deliverStarts();
    }

    private void click(int id) {
        view(id).performClick();
        host.deliverStarts();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliverStarts();
    }

    private void finishTrack() {
        // The latest created player is taken to be the one playing; its completion drives the
        // repeat and shuffle logic.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        host.deliverStarts();
    }

    private String shared() {
        menu(R.id.share);
        // Each call takes the next activity the screen started, here the share request, and reads
        // its EXTRA_TEXT.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private int repeatIcon() {
        // The resource id the button's drawable was made from shows which repeat icon is set.
        return shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences choices() {
        // The preferences file where the screens store REPEAT_MODE and PLAYLIST_MODE.
        return activity.getSharedPreferences("com.calsarex.Ada.Dand.Masih.AudioActivity", Activity.MODE_PRIVATE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
