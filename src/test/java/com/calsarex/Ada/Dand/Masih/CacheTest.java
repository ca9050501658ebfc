/*
 * Robolectric tests of the audio cache jobs, run end to end from the audio screens' row context
 * menus and from the cache service's own intents. They run against a local HTTP server. setUp runs
 * AsyncTasks inline, so a download finishes within the start that queued it. newProcess starts
 * each test with a fresh host and cache service. A receiver records the short names of the
 * AudioCache broadcasts in events, and it snapshots the download notification's progress on each
 * FileDownloader PROGRESS broadcast. Tests check on-disk state by loading the cache file into a
 * new map through stored.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localserver.StandInServer;

/**
 * The audio cache jobs, from the row context menus of the audio screens and from the cache
 * service's own intents, with the stand-in server at localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the app's actions, extras and broadcasts.
     */
    private static final String P = "com.calsarex.Ada.Dand.Masih.";
    private static final String TRACK3 = "http://localhost:8765/audio/track3.mp3";
    private static final String LIVE = "http://localhost:8765/live";
    private static final String EPISODE1 = "http://localhost:8765/audio/episode1.mp3";
    /**
     * The test expects TRACK3 in row 2 of Audio499227's list, counting from 0.
     */
    private static final int TRACK3_ROW = 2;

    private StandInServer server;
    private Host host;
    private AudioCacheService cache;
    /** The AudioCache broadcasts, by action suffix, in order. */
    private final List<String> events = new ArrayList<>();
    /** The download notification's progress at the last PROGRESS. */
    private String progress;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so a download's work and its broadcasts are done
        // by the time deliverStarts returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Host.startServer();
        // newProcess replaces the host, so it must run before the receiver is registered on
        // host.app.
        newProcess();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Every category of a broadcast must be in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.contains("FileDownloader")) {
                    Bundle shown = notification().extras;
                    // The notification is read as each progress broadcast arrives, e.g. "10/10"
                    // for a finished 10-byte file. The last snapshot therefore shows the final
                    // progress even after the notification is removed.
                    progress = shown.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else {
                    // Keeps the text after the last dot, e.g. "DOWNLOADED" from the DOWNLOADED
                    // broadcast's action.
                    events.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start it again.
        server.stop();
    }

    @Test
    public void downloadFetchesTheFileWithProgressAndSavesTheCacheFile() throws Exception {
        Activity screen = open(Audio499227.class);

        choose(screen, TRACK3_ROW, R.string.audio_context_menu_download);
        // Idling shows the row as Queued while the cache service's start is still undelivered.
        Host.idle();
        assertEquals("Queued", status(screen, TRACK3_ROW));
        // Delivering the start runs the whole download, as AsyncTasks run inline.
        host.deliverStarts();
        assertEquals("Downloaded", status(screen, TRACK3_ROW));

        // The cached file must match the served file byte for byte.
        byte[] served = Files.readAllBytes(new File("stubs/www/audio/track3.mp3").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(cache.getFilePath(TRACK3)).toPath()));
        // The last progress shows total over total, and the notification is gone once the download
        // ends.
        assertEquals(served.length + "/" + served.length, progress);
        assertNull(notification());
        // The kept flag reaches the cache file on disk, not just the map in memory.
        assertTrue(stored("audio_cache.dat", TRACK3).keep);
        Map<String, MenuItem> menu = menu(screen, TRACK3_ROW);
        assertTrue(menu.containsKey(screen.getString(R.string.audio_context_menu_play_downloaded)));
        // A downloaded row offers to play the downloaded file instead of downloading again.
        assertFalse(menu.containsKey(screen.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void downloadAndPlayStartsTheAudioServiceWhenTheDownloadEnds() {
        Activity screen = open(Audio499228.class);

        choose(screen, 0, R.string.audio_context_menu_download_and_play);
        host.deliverStarts();

        // Among all the starts, the AudioService PLAY request is sent once the download ends, with
        // the chosen row's index.
        Intent play = host.starts.stream().filter(start -> (P + "audio.action.PLAY").equals(start.getAction())).findFirst().get();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        String uri = ((AudioListAdapter) list(screen).getAdapter()).getItem(0).uri;
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void cancelDownloadStopsTheQueuedDownload() {
        Activity screen = open(Audio499227.class);

        choose(screen, TRACK3_ROW, R.string.audio_context_menu_download);
        // The cancel is chosen before the start is delivered, so the download is still only
        // queued.
        choose(screen, TRACK3_ROW, R.string.audio_context_menu_cancel_download);
        host.deliverStarts();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK3).state);
        // A cancelled download leaves no file and no notification, and the row offers to download
        // again.
        assertFalse(new File(cache.getFilePath(TRACK3)).exists());
        assertNull(notification());
        assertTrue(menu(screen, TRACK3_ROW).containsKey(screen.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        Activity screen = open(Audio499227.class);
        choose(screen, TRACK3_ROW, R.string.audio_context_menu_download);
        host.deliverStarts();
        File downloaded = new File(cache.getFilePath(TRACK3));

        choose(screen, TRACK3_ROW, R.string.audio_context_menu_delete);
        // The delete takes effect by idling, without delivering a service start.
        Host.idle();

        assertFalse(downloaded.exists());
        assertTrue(menu(screen, TRACK3_ROW).containsKey(screen.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void playPauseStopAndReplayTheCurrentTrack() {
        Activity screen = open(Audio499227.class);
        // A saved place for TRACK3, which the replay item must reset to 0.
        cache.setItemPosition(TRACK3, 42000);

        // Drops the starts made by opening the screen, so only the menu choices below are counted.
        host.starts.clear();
        for (int label : new int[]{R.string.audio_context_menu_play_stream, R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_replay}) {
            choose(screen, TRACK3_ROW, label);
            host.deliverStarts();
        }

        List<String> actions = new ArrayList<>();
        host.starts.forEach(start -> actions.add(start.getComponent().getShortClassName() + " " + start.getAction()));
        // There are only three AudioService starts, so replay sends none of its own and acts on
        // the cache item's position.
        assertEquals(List.of(".AudioService " + P + "audio.action.START", ".AudioService " + P + "audio.action.PAUSE",
                ".AudioService " + P + "audio.action.STOP"), actions);
        assertEquals(TRACK3_ROW, host.starts.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(0, cache.getItem(TRACK3).position);
    }

    @Test
    public void replayFromStartOnAnotherTracksRowPlaysItFromTheStart() {
        // Opening the screen plays its first track.
        Activity screen = open(Audio499227.class);
        // Twelve seconds of play give the first track a position well past 1000 ms before row 1 is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        tap(screen, 1);

        // Replay is chosen on row 0 while row 1 is the track playing.
        choose(screen, 0, R.string.audio_context_menu_replay);
        tap(screen, 0);

        // Row 0 plays again from under a second, not from where it was left.
        assertTrue(host.service(AudioService.class).getPosition() < 1000);
    }

    @Test
    public void aPausedPositionIsSavedWithTheCacheAndResumedInANewProcess() throws Exception {
        Activity screen = open(Audio499227.class);
        tap(screen, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Pausing from the screen's button stores the place in the cache item.
        screen.findViewById(R.id.pause).performClick();
        host.deliverStarts();
        String uri = ((AudioListAdapter) list(screen).getAdapter()).getItem(1).uri;
        int paused = cache.getItem(uri).position;
        assertTrue(paused >= 5000);

        // Destroying the cache service writes its map to audio_cache.dat.
        cache.onDestroy();
        host.deliverStarts();
        assertEquals(paused, stored("audio_cache.dat", uri).position);

        // After a fresh process, tapping the same row resumes from at least the saved place.
        newProcess();
        tap(open(Audio499227.class), 1);
        assertTrue(host.service(AudioService.class).getPosition() >= paused);
    }

    @Test
    public void cacheServiceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        open(Audio499227.class);

        startCache("DOWNLOAD", TRACK3);
        // The second request for a cached URI is answered with ALREADY_IN_CACHE.
        startCache("DOWNLOAD", TRACK3);
        File downloaded = new File(cache.getFilePath(TRACK3));
        assertTrue(downloaded.exists());
        assertNull("no notification is left up when the file is already cached", notification());
        startCache("DELETE", TRACK3);
        assertFalse(downloaded.exists());
        startCache("SAVE_CACHE", null);
        // After the delete, the item is saved as READY.
        assertEquals(CacheItem.CacheState.READY, stored("audio_cache.dat", TRACK3).state);
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.setStatus(LIVE, CacheItem.CacheState.STOPPED);
        // The file is overwritten with a map that holds only LIVE, to show what LOAD_CACHE does.
        saved.save(host.app, "audio_cache.dat");
        startCache("LOAD_CACHE", null);

        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED"), events);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(LIVE).state);
        // TRACK3 is still held after the load, so LOAD_CACHE merges the file into the service's
        // map instead of replacing it.
        assertTrue(cache.hasItem(TRACK3));
    }

    @Test
    public void connectingLoadsTheCacheFileAndMergesAndDeletesTheScreensOldOne() throws Exception {
        AudioCacheMap current = new AudioCacheMap(1, null);
        current.setStatus(TRACK3, CacheItem.CacheState.DOWNLOADED);
        current.setComplete(TRACK3, true);
        current.setPath(TRACK3, "track3.mp3");
        current.save(host.app, "audio_cache.dat");
        new File(current.getDirectory()).mkdirs();
        // A real file is needed for TRACK3 to count as downloaded, since the sync test shows
        // entries whose files are missing are reset.
        Files.write(new File(current.getDirectory(), "track3.mp3").toPath(), new byte[1]);
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setStatus(LIVE, CacheItem.CacheState.STOPPED);
        // A per-screen cache file holding LIVE, which opening the screen must merge in and then
        // delete.
        old.save(host.app, "Audio499227_cache.dat");

        Activity screen = open(Audio499227.class);

        assertTrue(cache.isDownloaded(TRACK3));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(LIVE).state);
        // The screen's own cache file is deleted once its items are merged.
        assertFalse(host.app.getFileStreamPath("Audio499227_cache.dat").exists());
        assertEquals("Downloaded", status(screen, TRACK3_ROW));
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        open(Audio499227.class);

        // The download is queued under audio_cache.dat, and the current file changes before its
        // start is delivered.
        cache.download(TRACK3);
        cache.setCurrentFile("Audio499228_cache.dat");
        host.deliverStarts();

        // The record lands in audio_cache.dat, the file that was current when the download was
        // queued.
        CacheItem recorded = stored("audio_cache.dat", TRACK3);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertTrue(recorded.keep);
        assertTrue(new File(cache.getLocalPath(recorded.fileName)).exists());
        assertTrue(events.contains("DOWNLOADED"));
        assertNull(notification());

        // Back on the file, the service holds the record and saves it again.
        cache.setCurrentFile("audio_cache.dat");
        // Back on that file, a save keeps the downloaded state and the kept flag.
        startCache("SAVE_CACHE", null);
        assertTrue(cache.isDownloaded(TRACK3));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK3).state);
        assertTrue(stored("audio_cache.dat", TRACK3).keep);
    }

    @Test
    public void syncAfterTheLoadAndOnConnectMatchesTheStatesToTheFilesAndThePlayer() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(1, null);
        for (String uri : new String[] {TRACK3, EPISODE1}) {
            saved.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            saved.setComplete(uri, true);
            // Both entries claim a complete download of deleted.mp3, a file that does not exist.
            saved.setPath(uri, "deleted.mp3");
        }
        // A live stream saved as STREAMING, while no player is running.
        saved.setStatus(LIVE, CacheItem.CacheState.STREAMING);
        saved.save(host.app, "audio_cache.dat");
        ActivityController<Audio499227> controller = Robolectric.buildActivity(Audio499227.class).setup();
        host.deliverStarts();
        Activity screen = controller.get();
        // The missing file turns the row back into one that offers a download, and the live row,
        // row 3, shows Stopped.
        assertOffersDownload(screen, TRACK3_ROW);
        assertEquals("Stopped", status(screen, 3));

        controller.pause().stop().restart().resume();
        Host.idle();
        // After a restart the sync runs again, and TRACK3's row shows no status.
        assertEquals("", status(screen, TRACK3_ROW));

        // The podcast screen's playlist arrives after the cache file is loaded on its first open
        // (the feed is expanded), before it on the next (the saved playlist is loaded).
        for (int i = 0; i < 2; i++) {
            newProcess();
            // Both orders of playlist and cache file arrival must leave the podcast's first row
            // offering a download.
            assertOffersDownload(open(Audio499228.class), 0);
        }
    }

    @Test
    public void downloadErrorsLeaveNoFileAndNoNotification() {
        open(Audio499227.class);

        // One URI is a page that is not audio, and the other names a file the server does not
        // hold.
        startCache("DOWNLOAD", "http://localhost:8765/index.html");
        startCache("DOWNLOAD", "http://localhost:8765/audio/missing.mp3");

        assertEquals(List.of("ERROR", "ERROR"), events);
        for (String uri : new String[] {"http://localhost:8765/index.html", "http://localhost:8765/audio/missing.mp3"}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            // A failed download leaves its item in ERROR with no file at its cache path.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void missingCacheFilesAreReportedAndNotMergedAgain() {
        ActivityController<Audio499227> controller = Robolectric.buildActivity(Audio499227.class).setup();
        host.deliverStarts();
        // With no cache file on disk, the load reports ERROR once.
        assertEquals(List.of("ERROR"), events);

        controller.pause().stop().restart().resume();
        // Clears the starts made so far, so only those from the restart are checked.
        host.starts.clear();
        host.deliverStarts();

        for (Intent start : host.starts) {
            // The restart sends no new AudioCacheLoader request, so a missing file is not loaded
            // and merged again.
            assertNotEquals(AudioCacheLoader.class.getName(), start.getComponent().getClassName());
        }
    }

    @Test
    public void aCancelledLoadIsReported() throws Exception {
        File fifo = host.app.getFileStreamPath("audio_cache.dat");
        fifo.getParentFile().mkdirs();
        // A named pipe in place of the cache file makes the loader's read wait for a writer. The
        // test needs mkfifo to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Robolectric.buildActivity(Audio499227.class).setup();
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        Intent load = null;
        // Drains every started service, keeping the first request sent to AudioCacheLoader.
        for (Intent start; (start = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (load == null && AudioCacheLoader.class.getName().equals(start.getComponent().getClassName())) {
                load = start;
            }
        }
        Intent request = load;
        // onHandleIntent blocks on the pipe, so it runs on a thread of its own and is reached by
        // reflection.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(loader, "onHandleIntent",
                ClassParameter.from(Intent.class, request)));
        worker.start();

        try (Writer writer = new FileWriter(fifo)) {
            writer.write("AudioCacheMap 1\n");
            writer.flush();
            // Only the first line is written. The cancel arrives while the loader still waits for
            // more, and closing the writer then ends its input.
            loader.onStartCommand(new Intent(P + "AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class), 0, 1);
        }
        // Waits at most ten seconds for the worker, so a load that never ends cannot hang the
        // test.
        worker.join(10000);
        Host.idle();

        assertEquals("audio_cache.dat", load.getStringExtra(P + "extra.FILENAME"));
        // A cancelled load sends CANCELLED alone, with no ERROR or LOADED.
        assertEquals(List.of("CANCELLED"), events);
    }

    @Test
    public void theLoaderQueuesNoCancelAndAnswersARequestWithoutAFileWithAnError() {
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        loader.onStartCommand(new Intent(P + "AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class), 0, 1);
        // A CANCEL is handled in onStartCommand and puts nothing on the loader's own looper.
        assertTrue(shadowOf((Looper) ReflectionHelpers.getField(loader, "mServiceLooper")).isIdle());
        // A request with no FILENAME extra.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class));
        host.deliverStarts();

        // The loader answers that request with a single ERROR broadcast.
        assertEquals(List.of(P + "AudioCacheLoader.broadcast.ERROR"), answers);
    }

    /** A new process: the cache service and its maps are gone. */
    private void newProcess() {
        for (String name : new String[] {"audio_cache.dat", "Audio499227_cache.dat", "Audio499228_cache.dat"}) {
            // These registrations outlive the host, so they are cleared with null to stop a new
            // process from seeing the old maps.
            AudioCacheService.registerCache(name, null);
        }
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    private Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStarts();
        // Drops the events from opening, so each test sees only its own.
        events.clear();
        return activity;
    }

    private void startCache(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // SAVE_CACHE and LOAD_CACHE pass a null URI.
        host.app.startService(intent.putExtra(P + "extra.FROM_URI", uri));
        host.deliverStarts();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification, looked up by its id; null when none is shown.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** The item as the cache file on disk holds it. */
    private CacheItem stored(String fileName, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.load(host.app, fileName, new CancelToken());
        return map.getItem(uri);
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // The list is measured and laid out at 1080 by 1920, so view holders for the first rows
        // exist before they are looked up.
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String status(Activity screen, int row) {
        TextView status = list(screen).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status);
        return status.getText().toString();
    }

    /** The row's context menu, as a long press opens it: its entries by title. */
    private static Map<String, MenuItem> menu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu as a long press on the row would.
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    private void tap(Activity screen, int row) {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.deliverStarts();
    }

    private static void assertOffersDownload(Activity screen, int row) {
        Map<String, MenuItem> menu = menu(screen, row);
        assertTrue(menu.containsKey(screen.getString(R.string.audio_context_menu_download)));
        assertFalse(menu.containsKey(screen.getString(R.string.audio_context_menu_play_downloaded)));
    }

    private static void choose(Activity screen, int row, int label) {
        Map<String, MenuItem> menu = menu(screen, row);
        // On failure, the message lists the titles the menu offered.
        assertTrue(menu.keySet().toString(), menu.containsKey(screen.getString(label)));
        // Selects the item as a context menu tap would, by calling onContextItemSelected directly.
        screen.onContextItemSelected(menu.get(screen.getString(label)));
    }
}
