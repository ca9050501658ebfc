package com.calsarex.Ada.Dand.Masih;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.StandInServer;

/**
 * The podcast screen and the three playlist managers: expanding, saving and loading playlists,
 * with the stand-in server serving the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * One day in ms, 86,400,000. In these tests a save half a day old still loads, and one two
     * days old counts as stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or SAVE_AFTER_EXPANDING.
     */
    private static final String EXTRA = "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.";
    /**
     * The podcast screen's rows after an expand.
     */
    private static final List<String> EXPANDED = asList("Episode 1", "Episode 2", "Welcome");

    private StandInServer server;
    private Host host;
    /**
     * Filled by the receiver that listen registers and emptied at the start of each send.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void podcastScreenExpandsItsFeedAndLoadsTheSavedPlaylistWhileFresh() throws Exception {
        ActivityController<Audio499228> screen = open();
        // On the first open nothing is saved yet, so the screen expands the feed and saves the
        // result.
        assertEquals(EXPANDED, titles(screen.get()));
        assertEquals(PlaylistStatus.SAVED, Audio499228_PlaylistManager.readStatus(host.app));

        screen.pause().stop().destroy();
        // Runs the starts the closing screen queued, such as the save made on stop (shown in the
        // stopped-screen test), so none of them can overwrite the edit that follows.
        host.deliverStarts();
        editSaved("Audio499228_playlist.json", DAY / 2, "Saved Episode");
        screen = open();
        // A half-day-old save is loaded as it is, which shows in the edited first title.
        assertEquals(asList("Saved Episode", "Episode 2", "Welcome"), titles(screen.get()));

        screen.pause().stop().destroy();
        host.deliverStarts();
        editSaved("Audio499228_playlist.json", 2 * DAY, "Saved Episode");
        // A two-day-old save is ignored and the feed is expanded again.
        assertEquals(EXPANDED, titles(open().get()));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheExpandEnds() {
        Audio499228 activity = open().get();

        // The spinner shows from the click until the queued expand runs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(activity));
        host.deliverStarts();
        assertFalse(spinnerShown(activity));
        assertEquals(PlaylistStatus.SAVED, Audio499228_PlaylistManager.readStatus(host.app));

        // With the server down the expand fails: ERROR_EXPANDING is stored and the list keeps the
        // titles it had.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(activity));
        host.deliverStarts();
        assertFalse(spinnerShown(activity));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio499228_PlaylistManager.readStatus(host.app));
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void stoppedPodcastScreenSavesAndActsOnTheStatusWhenRestarted() {
        ActivityController<Audio499228> screen = open();
        File saved = new File(host.app.getFilesDir(), "Audio499228_playlist.json");
        // Deleting the file shows that stopping the screen writes it again.
        assertTrue(saved.delete());
        screen.pause().stop();
        host.deliverStarts();
        assertTrue(saved.exists());

        screen.restart().resume();
        // The save is fresh, so the restarted screen asks to load rather than expand. nextRequest
        // only peeks, and deliverStarts then runs the request.
        assertEquals("LOAD", nextRequest());
        host.deliverStarts();
        assertEquals(EXPANDED, titles(screen.get()));

        screen.pause().stop();
        host.deliverStarts();
        // An EXPAND with no filename leaves the status at EXPANDED, unsaved. The restarted screen
        // answers that by expanding again, showing the spinner until the result is saved.
        host.app.startService(expandRequest(Audio499228_PlaylistManager.class, null));
        host.deliverStarts();
        assertEquals(PlaylistStatus.EXPANDED, Audio499228_PlaylistManager.readStatus(host.app));
        screen.restart().resume();
        assertEquals("EXPAND", nextRequest());
        assertTrue(spinnerShown(screen.get()));
        host.deliverStarts();
        assertEquals(EXPANDED, titles(screen.get()));
        assertEquals(PlaylistStatus.SAVED, Audio499228_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void managersLoadExpandSaveAndCancel() throws Exception {
        // Each manager runs the same script against its own file, action prefix and preferences.
        for (Class<? extends IntentService> manager : asList(Audio499225_PlaylistManager.class,
                Audio499227_PlaylistManager.class, Audio499228_PlaylistManager.class)) {
            String file = manager.getSimpleName() + ".json";
            listen(manager);
            // A current playlist with the podcast playlist's id and no tracks is set by reflection
            // before the expand.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, new Playlist.PlaylistBuilder("Audio499228/playlist_4", "Podcast").build()));
            // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED and then SAVED.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED -> SAVED", send(manager, expandRequest(manager, file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            // With the current playlist cleared, the loaded playlist can only come from the file,
            // whose second track is the second episode.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
            assertEquals("PLAYLIST_LOADED -> FRESH", send(manager, request(manager, "LOAD", file)));
            Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
            assertEquals("http://localhost:8765/audio/episode2.mp3", loaded.getUri(1));

            editSaved(file, 2 * DAY, "Episode 1");
            // At two days old a plain LOAD refuses with STALE. The manager's own load factory,
            // named createLoadRequest only on Audio499225's manager, loads the same file, so its
            // intent differs from the bare request.
            assertEquals("PLAYLIST_NOT_LOADED:STALE -> STALE", send(manager, request(manager, "LOAD", file)));
            String createLoad = manager == Audio499225_PlaylistManager.class ? "createLoadRequest" : "createLoadIntent";
            assertEquals("PLAYLIST_LOADED -> FRESH", send(manager, ReflectionHelpers.callStaticMethod(manager, createLoad,
                    ClassParameter.from(Context.class, host.app), ClassParameter.from(String.class, file))));
            // SAVE rewrites savedAt, so the next LOAD is fresh again.
            assertEquals("PLAYLIST_SAVED -> SAVED", send(manager, request(manager, "SAVE", file)));
            assertEquals("PLAYLIST_LOADED -> FRESH", send(manager, request(manager, "LOAD", file)));
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND -> NOT_FOUND", send(manager, request(manager, "LOAD", "missing.json")));
            // A truncated JSON array makes the load fail with ERROR_LOADING rather than NOT_FOUND.
            Files.write(new File(host.app.getFilesDir(), file).toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING -> ERROR_LOADING", send(manager, request(manager, "LOAD", file)));
            // Without a filename the manager sends ERROR instead of PLAYLIST_NOT_LOADED.
            assertEquals("ERROR:ERROR_LOADING -> ERROR_LOADING", send(manager, request(manager, "LOAD", null)));

            host.app.startService(request(manager, "LOAD", file));
            // The LOAD is only queued here. CANCEL goes straight to onStartCommand, so it reaches
            // the service before the queued work, which send(null) then delivers.
            host.service(manager).onStartCommand(request(manager, "CANCEL", null), 0, 1);
            assertEquals("ERROR:CANCELLED_LOADING -> CANCELLED_LOADING", send(manager, null));
            host.app.startService(expandRequest(manager, file));
            // The same holds for an expand, with the next start id.
            host.service(manager).onStartCommand(request(manager, "CANCEL", null), 0, 2);
            assertEquals("ERROR:CANCELLED_EXPANDING -> CANCELLED_EXPANDING", send(manager, null));
        }
    }

    private ActivityController<Audio499228> open() {
        // setup takes the screen through create, start and resume, and the requests it makes are
        // then run.
        ActivityController<Audio499228> screen = Robolectric.buildActivity(Audio499228.class).setup();
        host.deliverStarts();
        return screen;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measure and layout make the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition finds a holder for each position.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * The refresh item's progress spinner is on screen.
     */
    private static boolean spinnerShown(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        // The spinner is found by its content description, the refreshing string, and only the
        // first match is checked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.refreshing),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty() && found.get(0).isShown();
    }

    /**
     * The action of the next start request, after the manager's action prefix.
     */
    private String nextRequest() {
        String action = shadowOf(host.app).peekNextStartedService().getAction();
        // Keeps the text after the last dot, for example "LOAD" from an action ending in
        // "action.LOAD".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Makes a saved playlist file look saved `age` ms ago, with another first title.
     */
    private void editSaved(String name, long age, String firstTitle) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // savedAt becomes now minus age: with age DAY / 2 that is 43,200,000 ms before now.
        json.put("savedAt", System.currentTimeMillis() - age);
        json.getJSONArray("tracks").getJSONObject(0).put("title", firstTitle);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent request(Class<?> manager, String action, String file) {
        String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        // The filename extra is left out when the filename is null, as the LOAD without a filename
        // needs.
        return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
    }

    /** An EXPAND request for the podcast screen's track arrays. */
    private Intent expandRequest(Class<?> manager, String file) {
        // Every manager gets the podcast screen's four track arrays.
        return request(manager, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio499228_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio499228_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499228_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499228_track_types);
    }

    private void listen(Class<?> manager) {
        String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            // One action per broadcast name, under the manager's prefix plus "broadcast.".
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // Records entries such as "PLAYLIST_NOT_LOADED:STALE", or the bare name when no
                // STATUS extra is sent.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    /**
     * Delivers the request (and any already made), then tells the broadcasts the manager sent
     * and the status it keeps in its preferences.
     */
    private String send(Class<?> manager, Intent request) {
        // Cleared first so that the result shows only what this delivery caused.
        broadcasts.clear();
        if (request != null) {
            host.app.startService(request);
        }
        host.deliverStarts();
        String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        // The preferences file is named by the action prefix less its last character.
        String status = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
        // For example "PLAYLIST_LOADED -> FRESH". With no broadcasts the result starts with " ->
        // ", and a missing status prints as "null".
        return String.join(" ", broadcasts) + " -> " + status;
    }
}
