/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Each load, expand
 * and save records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static helpers can read progress from any ContextWrapper without reaching
 * the service. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so without one they end in ERROR_EXPANDING or ERROR_SAVING.
 * CANCEL intents are caught in onStartCommand, which flags the cancelled field, the running loader
 * and the builder.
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
 * An {@link IntentService} subclass which manages
 * playlist resources in a background thread.
 */
public class Audio499227_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the broadcast actions, so receivers filtering on these
     * strings depend on it staying the same; getActionPrefix exposes it to other classes.
     */
    protected static final String actionPrefix =
            "com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.";

    /**
     * Name of the private preferences file, which holds only the status string under STATUS_KEY.
     */
    private static final String PREFS_NAME =
            "com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager";

    // Requests and queries
    private static final String ACTION_EXPAND =
            actionPrefix + "action.EXPAND";
    private static final String ACTION_LOAD =
            actionPrefix  + "action.LOAD";
    private static final String ACTION_SAVE =
            actionPrefix  + "action.SAVE";
    private static final String ACTION_CANCEL =
            actionPrefix  + "action.CANCEL";
    /**
     * The four *_RES_ID extras are string-array resource ids read by EXPAND, each defaulting to 0
     * when absent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Used both as a request extra and as an extra on the outgoing broadcasts, so listeners read
     * the filename under the same key.
     */
    private static final String EXTRA_FILENAME =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Responses and broadcasts
    private static final String BROADCAST_ERROR =
            actionPrefix  + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            actionPrefix  + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            actionPrefix  + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            actionPrefix  + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the playlist id on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; EXPAND and SAVE read it and getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager
        broadcaster = null;
    /**
     * These four are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread; cancelled is set only in onStartCommand, and a new
     * instance starts with false.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates and returns an Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, so a playlist loaded through this intent is never rejected as
        // STALE.
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audio499227_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Creates the service.
     */
    public Audio499227_PlaylistManager() {
        super("Audio499227_PlaylistManager");
    }

    /**
     * Loads the playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the loader finishes without being cancelled or failing and
        // the data is fresh enough; otherwise it returns null with status set to STALE, NOT_FOUND
        // or ERROR_LOADING, or left as set before the call when the loader was cancelled or
        // failed.
        Playlist result = null;
        
        // Stored in the field before loading starts so that onStartCommand and onDestroy can reach
        // this loader and mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                long loadingStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: loading starts at 10000 and the stored timestamp is 4000, so age is
                    // 6000; with maxAgeMillis 5000 the playlist is STALE. A negative age, meaning
                    // the timestamp lies after the start, is treated as stale too.
                    long age = loadingStarted - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the fresh playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the other order the compiler rejects the unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status stored in shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Yields UNKNOWN when nothing is stored yet; the stored string comes from name() in
        // writeStatus, so valueOf turns it back into the same constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(
                            STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sets the current Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING with an error broadcast; success is set only after save returns without an
        // IOException.
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field like a load, but onDestroy leaves it running because it skips
            // cancelling while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus must run first for the broadcast
            // to carry ERROR_SAVING.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every status change goes through here so the field and the stored value stay equal; the
        // field is set first because broadcasts read it directly.
        status = newStatus;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts to local listeners that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Relies on broadcaster, which onCreate sets before any request is handled.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the given status to shared preferences.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        // commit writes synchronously, so readStatus called after this returns sees the new value;
        // its boolean result is not checked.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error and the current status to local listeners.
     */
    private void broadcastError(String filename, String id) {
        // The status name is always included, while filename and id are added only when non-null,
        // so receivers must treat both as optional.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method which checks whether we are currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so the answer comes from the last
        // recorded step and can be asked from outside the service.
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Convenience method which checks whether we are currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    /**
     * Convenience method which checks whether we are currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any request reaches onHandleIntent, so every broadcast method can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is stopped by setting its state to CANCELLED directly, while a
        // save in progress is not interrupted; a pending or running builder is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isPending()) || (loader.isRunning()))) {
            // Cancel the current load
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0; the one-day default applies only to intents
                // built elsewhere without this extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A CANCEL request arriving during the load is reported here, before the
                    // loader's own state is consulted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                    	// A null playlist here means the file was stale, missing, unreadable, or
                    	// the loader failed; the status sent below tells receivers which, and it
                    	// stays LOADING when the loader failed.
                    	if (playlist != null) {
                    		if (playlist != null) {
 	                           	Intent loadedIntent = new Intent();
	                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Replaced before the broadcast goes out, so a receiver calling
	                            // getCurrentPlaylist sees the new playlist.
	                            currentPlaylist = playlist;
	                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcaster.sendBroadcast(loadedIntent);
                    		}
                    	} else {
	                        Intent notLoadedIntent = new Intent();
	                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcaster.sendBroadcast(notLoadedIntent);
                    	}
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one reference to the shared playlist so the whole expansion works on the
                // same object even if currentPlaylist changes.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String inputId = inputPlaylist.id;
                    // Each id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so the intent needs
                    // all four.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a missing one gives null,
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before building started ends the request here without
                    // touching resources.
                    if (cancelled) {
                        // The user cancelled the playlist change
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL handled on the main thread can call
                            // cancel on this builder while tracks are added.
                            expander = new Playlist.PlaylistBuilder(
                                    inputPlaylist.id,
                                    inputPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The constructor takes only id and name, so the remaining
                                // metadata is copied here.
                                expander.description =
                                    inputPlaylist.description;
                                expander.artwork =
                                    inputPlaylist.artwork;
                                expander.artist =
                                	inputPlaylist.artist;
                                expander.options =
                                        inputPlaylist.options;

                                // The four arrays go to addTracks together, and the builder it
                                // returns produces the expanded playlist.
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over any result it produced, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if ((expander != null) && (expander.isCancelled())) {
                        // The user cancelled the playlist change
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set after AudioService has been told and before the broadcast, so
                            // receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the expanded broadcast, and savePlaylist then replaces
                        // EXPANDED with SAVING and finally SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                final Playlist inputPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(inputPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
     * builder that the busy worker thread is still running. stopSelf then asks the system to stop
     * the service, and super still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only cancel intents are handled here; the rest go to onHandleIntent
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                // Stop any load in progress
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
