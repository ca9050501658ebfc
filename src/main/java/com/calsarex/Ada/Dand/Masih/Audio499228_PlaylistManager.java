/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist and announces each outcome through
 * LocalBroadcastManager. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences under "STATUS", so the static helpers such as readStatus can report
 * progress from any ContextWrapper. EXPAND and SAVE both work from currentPlaylist, so they depend
 * on an earlier successful LOAD or EXPAND, and EXPAND can chain a save when asked. CANCEL is
 * handled on the main thread in onStartCommand, which sets a flag and cancels the active loader or
 * expander, and onHandleIntent checks these after its work returns.
 */
package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a {@link Playlist}. It can load it, save it to
 * persistent storage and expand it in the background, and reports each result as a local broadcast.
 */
public class Audio499228_PlaylistManager extends IntentService
{
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, hence volatile; it refers to whichever loader ran last,
     * including a saving one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new builder is made for each EXPAND request; a cancel() from the main thread is checked
     * after build() returns.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset in this class, so every later request in the same
     * service instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read it, and onDestroy
     * uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and the loaded playlist stays reachable through
     * getCurrentPlaylist for later EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;

    public Audio499228_PlaylistManager()
    {
        super("Audio499228_PlaylistManager");
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix()
    {
        return "com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.";
    }

    /**
     * The intent targets this class explicitly, and the caller still has to pass it to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.LOAD", null, context, Audio499228_PlaylistManager.class);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * These checks read the persisted status rather than an instance field, so they give the same
     * answer in any component and after the service has stopped, showing whatever status was
     * written last.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
       PlaylistStatus status = readStatus(context);
       return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that saveStatus writes; an absent key gives UNKNOWN, and
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name.
        SharedPreferences prefs = context.getSharedPreferences("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A plain static assignment with no locking; the worker thread also writes currentPlaylist
     * after a load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent runs, because every broadcast below goes through
        // this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is skipped; otherwise a
        // pending or running load is marked CANCELLED through its state field.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is busy with an earlier request; the CANCEL intent is still passed to super
     * and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.CANCEL")) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy, which follows the stop, repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent.
                // createLoadIntent always sends 0, which turns off the staleness check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                final Playlist playlist;
                // A missing or empty filename fails at once with ERROR_LOADING; for null the error
                // broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds uncancelled.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", filename);
                            notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                    } else {
                        // A null playlist without cancellation leaves the status from
                        // loadPlaylist, namely STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader reported failure without throwing; that status goes out
                        // as the STATUS extra.
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS", this.status.name());
                        notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notifyIntent);
                    }
                }

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion always starts from currentPlaylist; with none loaded it ends in
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist result = null;
                final String playlistId;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent, and getStringArray cannot
                    // resolve 0, so callers must supply all four.
                    int filesResId = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME");
                    // The save is chained only when requested and the filename is not the empty
                    // string; a null filename passes this check but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {

                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current id and name, and the lines
                                // below copy description, artwork, artist and options, so these
                                // carry over into the result.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String types[] = resources.getStringArray(typesResId);
                                    expander.description = playlist.description;
                                    expander.artwork = playlist.artwork;
                                    expander.artist = playlist.artist;
                                    expander.options = playlist.options;
                                    result = expander.addTracks(files, titles, descriptions, types).build();

                                }
                            }
                        }
                    }

                    // A cancel() on the expander from the main thread while build ran is detected
                    // here, and whatever result was built is discarded.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (result != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, before currentPlaylist is
                            // replaced and before any chained save.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                final Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcaster.sendBroadcast(notifyIntent);
                            }

                            // The save runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING, then SAVED or ERROR_SAVING, and listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and rejects a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Returns a playlist only when the loader finishes uncancelled and unfailed and the age check
     * passes; that path also sets FRESH and notifies AudioService, and every other path returns
     * null with the status left as the caller must read it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the file's timestamp is measured against the time the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge and the result is STALE; a timestamp in the future gives a negative
                    // age, also STALE, and a maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // From here the loader field refers to this saving loader, which is why onDestroy
            // checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(notifyIntent);
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before broadcasting;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(notifyIntent);
    }
}
