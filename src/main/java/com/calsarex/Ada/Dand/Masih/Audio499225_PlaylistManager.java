/*
 * An IntentService that loads, expands and saves playlists, handling one request at a time on its
 * worker thread and reporting each outcome as a local broadcast. Every status change is also
 * written to shared preferences, so other components can poll it through readStatus and the is…
 * helpers without binding to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which outlives each service instance; expand and save act on it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread and flag the loader, the builder and the cancelled field that the worker checks.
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

public class Audio499225_PlaylistManager extends IntentService {
	/**
	 * Built by createLoadRequest, which adds the filename and a max age of zero.
	 */
	static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";

	/**
	 * Expands the current playlist
	 */
	static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";

	/**
	 * Saves the current playlist to file
	 */
	static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";

	/**
	 * Cancels the current operation
	 */
	static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Has no effect when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action prefix without its trailing dot, i.e.
	 * "com.calsarex.Ada.Dand.Masih.Audio499225.PlaylistManager".
	 */
	private static final String PREFS_NAME = 
		getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
	/**
	 * The single key under PREFS_NAME; its value is a PlaylistStatus name.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist survives the service stopping once its queue is empty; it is set only
	 * by the loaded and expanded broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and read by the worker after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcast to notify that a playlist was expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast to notify that a playlist was loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast to notify that a playlist wasn't loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public Audio499225_PlaylistManager() {
		super("Audio499225_PlaylistManager");
	}

	/**
	 * A static method, so the static field initializers can call it; the trailing dot is the one
	 * PREFS_NAME drops.
	 */
	public static String getActionPrefix() {
		return "com.calsarex.Ada.Dand.Masih.Audio499225.PlaylistManager.";
	}

	/**
	 * A max age of zero skips the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadRequest(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio499225_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results. STALE, NOT_FOUND and ERROR_LOADING are set
	 * here, but a cancelled or failed loader leaves the status as LOADING. Example: with
	 * maxAgeMillis 86,400,000 and a saved timestamp 90,000,000 ms before loading began, the age
	 * exceeds the limit and the result is STALE; a timestamp later than the start time gives a
	 * negative age, which is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			long loadingStarted = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return null;
			}
			if (loader.hasFailed()) {
				return null;
			}

			long playlistAge = loadingStarted - loader.timestamp;
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				
				// The playlist is stale, so don't return it
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears about the playlist before any broadcast; currentPlaylist itself
			// is set later, in broadcastPlaylistLoaded.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} 
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
			.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left alone and the save can
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, and only after the previous intent has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before the filename is checked, so pollers see LOADING for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is a day. createLoadRequest always overrides it with 0.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancelling can happen during the blocking load, so it is checked afterwards and
			// reported as an error, not as "not loaded".
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			// The broadcast carries the status so receivers can tell STALE, NOT_FOUND,
			// ERROR_LOADING and a failed load (still LOADING) apart.
			broadcastPlaylistNotLoaded(filename);		
		}
		else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
			// through expanding.
			Playlist cp = currentPlaylist;
			if (cp != null) {
				String originalPlaylistId = cp.id;
				Playlist expandedPlaylist = null;
				int filesArrayResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename passes this test but is
				// then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && 
					intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					return;
				}
				else
				/* Do the actual expanding */
				if (cp != null) { 
					Resources res = getResources();
					if (res != null) { 
						expander = new Playlist.PlaylistBuilder(cp.id, cp.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayResId); 
							String[] titles = res.getStringArray(titlesArrayResId); 
							String[] descriptions = res.getStringArray(descriptionsArrayResId); 
							String[] trackTypes = res.getStringArray(trackTypesArrayResId); 
							// The builder starts from the current playlist's metadata before the
							// resource arrays are added as tracks.
							expander.description = cp.description;
							expander.artwork = cp.artwork;
							expander.artist = cp.artist;
							expander.options = cp.options;
							expandedPlaylist = expander.addTracks(files, titles,
								descriptions,	trackTypes).build();
						}
					}
				}
				

				// The builder can be cancelled from the main thread while addTracks or build is
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					// Order matters: AudioService is told first, the broadcast then makes the
					// expanded playlist current, and the save writes that same playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		else
		if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid); 
	}
	
	/**
	 * Wraps the playlist in a new loader to write it out, replacing the loader field, so a later
	 * cancel or onDestroy sees this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The only place a successful load becomes the current playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The name of the status set by loadPlaylist, so receivers know why loading failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, 
					expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * The filename and playlist id are optional extras, left out when null; the status is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The field feeds the broadcasts in this service, and the preference copy serves readers in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the next readStatus sees the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String statusName = settings.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	/**
	 * True while a save or an expansion is in progress, as last written to the preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
