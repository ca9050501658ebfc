/*
 * Runs every track info test once for each audio screen, given the row indices of an asset track,
 * a remote file and a stream in that screen's playlist. setUp redirects AsyncTask execution into
 * the tasks deque, so no info task runs until a test calls runTasks. This lets a test check the
 * progress dialog, cancel it, or recreate the screen while a task is still pending. Tags for asset
 * and file rows are registered on ShadowMediaMetadataRetriever beforehand, keyed by data source,
 * while the stream row is answered by a running StandInServer. chooseTrackInfo drives the
 * long-press menu, infoDialog requires the latest dialog to be a showing appcompat AlertDialog,
 * and text maps hidden views to null.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import localserver.StandInServer;

/**
 * The row context menu's "Track info" on both audio screens: the progress dialog, the info task
 * for the row's kind of track, and the track info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /** The screens' id of the progress dialog. */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The "{0}" pattern names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is the screen, then its asset, file and stream rows. For the podcast screen
        // these are 0, 1 and 2, which match intro.mp3, the episode file and the live stream in the
        // playlist that setUp saves.
        return Arrays.asList(new Object[][]{{Audio499227.class, 0, 2, 3}, {Audio499228.class, 0, 1, 2}});
    }

    private final Class<? extends Activity> screen;
    private final int assetRow;
    private final int fileRow;
    private final int streamRow;
    /** The info tasks the screen started, not yet run. */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * server stays null unless a test starts it, and tearDown stops it only in that case.
     */
    private Host host;
    private StandInServer server;
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screen, int assetRow, int fileRow, int streamRow) {
        this.screen = screen;
        this.assetRow = assetRow;
        this.fileRow = fileRow;
        this.streamRow = streamRow;
    }

    @Before
    public void setUp() throws Exception {
        // The executor is replaced before the screen is built, so even the cache sync that the
        // screen starts during setup is captured in the deque and not run on its own.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        host = new Host();
        if (screen == Audio499228.class) {
            // The podcast screen's playlist as it saved it, with a live stream added.
            Playlist saved = new Playlist.PlaylistBuilder("Audio499228/playlist_4", "Podcast").addTracks(
                    new String[]{"intro.mp3", "http://localhost:8765/audio/episode1.mp3", "http://localhost:8765/live"},
                    new String[]{"Welcome", "Episode 1", "Live Radio"},
                    new String[]{"A welcome tone.", "The first episode.", "A live stream."},
                    new String[]{"asset", "file", "stream"}).build();
            // The playlist file is written before the screen is built, so it is already in place
            // when the screen starts.
            new Playlist.PlaylistLoader(saved).save(host.app, "Audio499228_playlist.json");
        }
        controller = Robolectric.buildActivity(screen).setup();
        host.deliverStarts();
        // The cache sync the screen runs when the cache service connects.
        runTasks();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        // The server is started inside the test, so tests that leave it off see the stream host
        // unreachable.
        server = Host.startServer();
        try (InputStream listener = new URL(item(streamRow).uri).openStream()) {
            // The listener connection stays open through the whole query, because the tasks run
            // inside this try block. That is why the status reports exactly one listener.
            listener.read();
            chooseTrackInfo(streamRow);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            runTasks();
        }

        Dialog info = infoDialog();
        // The dialog joins its lines with the platform line separator. The title is the item
        // title, a blank line, then the stream name.
        String nl = System.getProperty("line.separator");
        assertEquals(item(streamRow).title + nl + nl + StandInServer.STREAM_NAME, text(info, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Max listeners: 32", "Bitrate: 32 kbps"), text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void unreachableStreamIsNotQueriedAgain() {
        // No server runs on the stream's host and port.
        chooseTrackInfo(streamRow);
        // With nothing listening, the task fails: a toast appears and the progress dialog is
        // removed.
        runTasks();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(DIALOG_PROGRESS));

        chooseTrackInfo(streamRow);
        // The second choice starts no task after the failure. The dialog then shows only the
        // item's own title and description, with the status section hidden.
        assertTrue(tasks.isEmpty());
        Host.idle();
        Dialog info = infoDialog();
        assertEquals(item(streamRow).title, text(info, R.id.title_text));
        assertEquals(item(streamRow).description, text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
        // The screen opens the asset itself: its data source is known by where it starts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package file at " + offset);
        DataSource asset;
        // Assets are looked up as the playlist folder, a slash, then the item's uri.
        try (AssetFileDescriptor file = host.app.getAssets().openFd(playlist().folder + "/" + item(assetRow).uri)) {
            asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        // No album is registered, so the album section must come out hidden, which is the "empty
        // section" case.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");

        chooseTrackInfo(assetRow);
        runTasks();

        Dialog info = infoDialog();
        assertEquals(item(assetRow).title, text(info, R.id.title_text));
        assertEquals("Bell Ringers", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("2009", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(item(assetRow).description, text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        // A remote file's data source is keyed by its URI string alone.
        DataSource file = DataSource.toDataSource(item(fileRow).uri);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback");

        chooseTrackInfo(fileRow);
        runTasks();

        Dialog info = infoDialog();
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        assertEquals("Loopback", text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void missingAssetShowsTheItemsOwnFields() {
        // An asset the app's package lacks.
        item(assetRow).uri = "missing.mp3";

        chooseTrackInfo(assetRow);
        // No task is queued for an asset that cannot be opened. Idling is enough to bring up the
        // dialog, which has no tag sections.
        assertTrue(tasks.isEmpty());
        Host.idle();

        Dialog info = infoDialog();
        assertEquals(item(assetRow).title, text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals(item(assetRow).description, text(info, R.id.description_text));
    }

    @Test
    public void unreadableFileShowsAnError() {
        // Registering an exception makes the retriever throw for this source, so the task ends in
        // the error toast and the progress dialog is removed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(fileRow).uri),
                new IllegalArgumentException("not a media file"));

        chooseTrackInfo(fileRow);
        runTasks();

        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(DIALOG_PROGRESS));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(fileRow).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        chooseTrackInfo(fileRow);

        // The progress dialog is cancelled while the task is still queued. Running it afterwards
        // must show neither the info dialog nor a toast.
        ShadowDialog.getLatestDialog().cancel();
        runTasks();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rotatingKeepsTheTrackInfoDialog() throws Exception {
        server = Host.startServer();
        chooseTrackInfo(streamRow);
        runTasks();
        Dialog before = infoDialog();
        String title = text(before, R.id.title_text);
        String status = text(before, R.id.shoutcast_text);
        View scroll = before.findViewById(R.id.scrollview);
        // The 40-pixel scroll is checked after recreation, together with the title and status, to
        // prove the new dialog instance restored its state.
        scroll.scrollTo(0, 40);

        recreate();
        host.deliverStarts();

        Dialog after = infoDialog();
        assertTrue(after != before);
        assertEquals(title, text(after, R.id.title_text));
        assertEquals(status, text(after, R.id.shoutcast_text));
        assertEquals(40, after.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotatingWhileGettingInfoAsksAgain() {
        chooseTrackInfo(assetRow);

        // recreate asserts that the progress dialog is still showing. runTasks then drains the
        // tasks queued by both the old and the new screen, and the info dialog must end up
        // showing.
        recreate();
        host.deliverStarts();
        runTasks();

        Dialog info = infoDialog();
        assertEquals(item(assetRow).title, text(info, R.id.title_text));
        assertEquals(item(assetRow).description, text(info, R.id.description_text));
    }

    /**
     * Recreates the screen, as a rotation does. Robolectric keeps the managed dialogs apart from
     * the activity's state, so the one that was showing is shown again here, as the framework
     * does when it restores that state.
     */
    private void recreate() {
        int showing = shadowOf(controller.get()).getLastShownDialogId();
        // Recreating is only valid while the last shown managed dialog is up, because that id is
        // re-shown afterwards.
        assertTrue(shadowOf(controller.get()).getDialogById(showing).isShowing());
        controller.recreate();
        controller.get().showDialog(showing);
    }

    private Playlist playlist() {
        // The private field is read by name, so renaming playlist in the screen breaks every test
        // that reads items.
        return ReflectionHelpers.getField(controller.get(), "playlist");
    }

    private AudioItem item(int row) {
        return playlist().getItem(row);
    }

    /**
     * Long-presses the row and chooses "Track info" in its context menu.
     */
    private void chooseTrackInfo(int row) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The latest dialog after the long-press must be the row's context menu, with "Track info"
        // as its first entry.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        Host.idle();
    }

    private void runTasks() {
        // Draining until empty also runs any task queued while earlier ones ran. The final idle
        // then delivers what they posted.
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        Host.idle();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The appcompat type tells the info dialog apart from the framework ProgressDialog and the
        // framework AlertDialog used by the context menu.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The text of a view of the dialog, or null when the view is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both give null. A view id missing from the dialog throws
        // NullPointerException instead.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
