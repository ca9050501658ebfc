package com.calsarex.Ada.Dand.Masih;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("PointlessBooleanExpression")
public class Audio499228 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ContextMenuListener,
		AudioListAdapter.ItemClickListener {
	// Playback controls
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	// Menu item(s)
	private MenuItem refreshMenuItem;
	private boolean refreshNeeded;
	/**
	 * progressPending records a refresh animation requested before the refresh menu item existed.
	 */
	private boolean progressPending;

	// Services
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi serviceSession;
	private boolean cacheBound;

	// Service receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcast;

	// Menu enable flags
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	// Playlist
	private Playlist playlist;

	// Player
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean autoPlayFirst;
	private boolean bindRequested;
	private boolean serviceBound;

    // Asynchronous tasks
    private CacheSyncTask cacheTask;
    InfoTask metadataTask;
	boolean showingTrackInfo;

    // Theme
	int sourceNameId = -1;
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

    // Toast
	private Toast toast = null;

	// Blink state of the elapsed time text
	private boolean blinkState = false;

	// View of the track info dialog
	private View trackInfoView;
	int trackInfoScrollY;

	// Persisted data for retrieving and storing track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
	/**
	 * volatile makes a write from another thread visible to the next read on the main thread.
	 */
	volatile String lastBadHtml;

	// Status text
	private String statusText;

	// Playlist expansion flag
	private boolean playlistExpandable;

	// Set while the activity is retaining its instance for a configuration change
	private boolean retainingInstance;

	// Rotation of the display when the activity was created
	private int displayRotation = -1;

	// The request code of a required permission, and the index of the item for
	// which the permission is required
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no permission request is pending.
	 */
	private int pendingItemIndex = -1;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the elapsed time then shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
                }
            }
        }
    };

	// Dialog box IDs
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Menu group IDs
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_TRACK = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_DOWNLOADED = 14;
	private static final int MENU_PLAY_STREAM = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_REPLAY_TRACK = 18;
	private static final int MENU_DELETE_FILE = 19;

	// Request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get reference to local broadcast manager
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set the activity title (as opposed to the title of the app)
		setToolbarTitle(R.string.Audio499228_activity_title);

		// Inflate the "music_controls" ViewStub, which holds the audio controls
		View stubView = findViewById(R.id.music_controls);

		// If we have a ViewStub for the controls
		if (stubView != null) {
			// Get the stub and change its layout to "music_controls",
			ViewStub stub = (ViewStub) stubView;
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of overriding it, and
			// onToolbarSwatchReady later looks the controls up by R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);

			// This will inflate the music controls
			stubView = stub.inflate();

			if (stubView == null) stub.setVisibility(View.GONE);
		}

		// Get the play and pause buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Get the previous, next, shuffle and repeat buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// Get the playlist's RecyclerView and assign to it a LinearLayoutManager
		trackList = (RecyclerView) this.findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// If we don't have the source name yet, get it from the app
		if (sourceNameId == -1)
			sourceNameId = AppHelper.getSourceNameId(this);

		// Initialize from a saved state
		boolean interrupted = false;
        // On recreation, interrupted becomes true when the track info dialog was showing or a
        // fetch was pending, which changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
	        // Get flag for showing track info and the track info itself
        	interrupted = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingTrackInfoItem != null) interrupted = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        // Get status text
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) setTrackTitle(statusText);

	        // Get refresh action start flag and refresh needed flag
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	    // Get "Auto-play track" information from original Intent
		Intent intent = getIntent();
		// Only on a fresh launch: a recreated activity does not play the track again
		if (intent != null && savedInstanceState == null) {
		    // Get track number to be played
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

        	// See if we were launched from a notification
	        intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If a playlist load or playlist expand is not in progress
	    if (Audio499228_PlaylistManager.isLoadingOrExpanding(this) == false) {
	        // Initialize playlistExpandable flag
	        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio499228_track_types, R.array.Audio499228_track_files);

	        // If this playlist is expandable
	        if (playlistExpandable) {
	        	// Then mark it as needing a "refresh" action
	            refreshNeeded = true;

	            // Load the playlist, with a max age of zero if track info is being
		        // shown or retrieved, otherwise one day
		        long maxMS = (!showingTrackInfo && !interrupted) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxMS);
	        }

	        // If the playlist is not expandable
	        else {
	            // Create the playlist
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	            // This id must match the one used in startPlaylistExpand, so both builders
	            // describe the same playlist.
	            builder.id = "Audio499228/playlist_4";
	            builder = builder.withResources(this, R.array.Audio499228_track_files, R.array.Audio499228_track_titles, R.array.Audio499228_track_descriptions, R.array.Audio499228_track_types);
	            builder.source = Playlist.PlaylistSource.AUTOMATIC;
	            builder.shuffleMode = getEffectiveShuffleMode();
	            builder.repeatMode = getEffectiveRepeatMode();
	            builder.className = getClass().getName();
	            playlist = builder.build();

	            // Add playlist items to list
	            refreshTrackList();
	        }
	    }

	    // If a playlist load or expand is already in progress
	    else {
	        // The flags are recomputed only on a fresh start, because a saved state has already
	        // restored them above.
	        if (savedInstanceState == null) {
	            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio499228_track_types, R.array.Audio499228_track_files);
	            refreshNeeded = playlistExpandable;
	        }

	        // If a playlist expand is in progress
	        if (Audio499228_PlaylistManager.isExpanding(this)) {
	            // Start the progress indicator
	            startRefreshAnimation();
	        }
	    }

	    // Make volume controls control the media stream rather than the phone ringer
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad into our ad layout
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the device display's current rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }

		// Apply the default control colors until the toolbar swatch is ready
		applyThemeColors(-1);
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist; the list scroll is
	 * restored each time.
	 */
	private void refreshTrackList() {
		if (trackList == null) return;

		// If the list has not yet been assigned, do so now
		if (trackList.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499228);
			trackList.setAdapter(adapter);
		}

		// Otherwise, just get the existing adapter and set the playlist
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		// See if we're supposed to play a track
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
			// A track plays only if the service reports it is stopped, or it is paused on a
			// different playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
				// Do the play using an index, not an AudioItem
				playTrackAt(autoPlayTrack);
			}
			// The requested track is consumed whether or not it was played, so it never plays
			// twice.
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
				// Do the play using an index, not an AudioItem
				playTrackAt(0);
			}
		} else return;
		autoPlayFirst = false;
	}

    /**
     * This yields "audio_event".
     */
    private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means no track was requested; the value comes from the "AutoPlayTrack" intent extra.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Brings cache entries in line with the files on disk and with what the audio service is
	 * playing; activity must be set before execute, and the loop stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio499228 activity;

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean changed = false;

			// Do two separate things, depending on whether an audio service
			// is available
			if (activity.playlist != null && activity.cacheService != null) {
				// Get the current auto-cache and queue network policy flags
				boolean autoCache = NetworkPolicy.isAutoCacheAllowed();
				boolean queue = NetworkPolicy.isQueueAllowed();

				if (activity.audioService != null) {
					// See whether the service is playing this playlist, and get the
					// track that's actually playing
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, isTheCurrentItem is never acted on,
					// because the checks below also require playingThisPlaylist.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Get the number of items in the playlist
					int size = activity.playlist.size();

					// For each item in the playlist, unless we're supposed to stop
					for (int index = 0; index < size && !isCancelled(); ++index) {
						// Get the item and its URI
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						// If this is the item that's currently playing
						boolean isTheCurrentItem = item.matches(playingItem);

						// If the cache contains the item in question
						if (activity.cacheService.hasItem(uri)) {
							// Get the cached item and see if it's pinned
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Pinned items must have their file. When auto-caching is not allowed,
							// exists stays false, so every pinned item is marked incomplete.
							if (cacheItem.keep) {
								// Pinned items must be DOWNLOADED
								boolean exists = false;
								if (autoCache &&
										(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
									String path = activity.cacheService.getLocalPath(cacheItem.fileName);
									File file = new File(path);
									exists = file.exists();
								}
								if (exists == false) {
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else {
								// Items that are not pinned must be NONE or QUEUED
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (autoCache &&
											(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										String path = activity.cacheService.getLocalPath(cacheItem.fileName);
										File file = new File(path);
										exists = file.exists();
									}
									if (exists) {
										activity.cacheService.setItemComplete(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

                            CacheItem.CacheState state = cacheItem.state;

                            // If we're allowed to and cache entry is queued, queue the item
                            if (queue && state == CacheItem.CacheState.QUEUED) {
                                // Live items and items that cannot be cached are never queued for
                                // download.
                                if (item.isCacheable() && !item.type.isLive())
                                    activity.cacheService.download(item.uri);

                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // An item marked as playing or streaming is stopped unless
                                // it's the current item of the playlist being played
                                if (!playingThisPlaylist || !isTheCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
						}

						// Mark the item currently being played as playing, streaming or paused
						if (playingThisPlaylist && isTheCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Get the number of items in the playlist
					int size = activity.playlist.size();

					// For each item in the playlist, unless we're supposed to stop
					for (int index = 0; index < size && !isCancelled(); ++index) {
						// Get the item and its URI
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						// If the cache contains the item in question
						if (activity.cacheService.hasItem(uri)) {
							// Get the cached item and see if it's pinned
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.keep) {
								// Pinned items must be DOWNLOADED
								boolean fileExists = false;
								if (autoCache &&
										(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
									String path = activity.cacheService.getLocalPath(cacheItem.fileName);
									File file = new File(path);
									fileExists = file.exists();
								}
								if (fileExists == false) {
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else {
								// Items that are not pinned must be NONE or QUEUED
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure the file actually exists if auto-caching is allowed
									boolean fileExists = false;
									if (autoCache &&
											(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
										String path = activity.cacheService.getLocalPath(cacheItem.fileName);
										File file = new File(path);
										fileExists = file.exists();
									}

									if (fileExists) {
										activity.cacheService.setItemComplete(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// No cache service to synchronize with
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A task cancelled in onStop leaves the list alone.
			if (isCancelled()) return;

			// If anything was changed, invalidate the list
			if (changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Runs on each connection of the cache service, each load of its file and each playlist that
	 * arrives from the playlist manager.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Set up playback prior to starting service
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);
				startService(playIntent);

    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// If the service is playing the requested playlist, moving
			// back can be managed by the audio service
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}

			// If the service is playing a different playlist, moving
			// back must be done from here
			else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// If the service is playing the requested playlist, moving
			// forward can be managed by the audio service
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}

			// If the service is playing a different playlist, advancing
			// must be done from here
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
            // Get shuffle mode
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            // Change shuffle mode and save it
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
			// Get repeat mode
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

			// Change repeat mode and save it
            switch (repeatMode) {
            case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }

		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio499228_activity_title);
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// This runs on every showDialog and again after recreation, filling the view from the
			// saved fields; a null or empty field hides its heading, line and text.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}

			// If we have artist data, display it, otherwise hide it
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			View text = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					((TextView) text).setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			// If we have album data, display it, otherwise hide it
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					((TextView) text).setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			// If we have year data, display it, otherwise hide it
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					((TextView) text).setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			// If we have Shoutcast data, display it, otherwise hide it
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					((TextView) text).setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			// If we have description data, display it, otherwise hide it
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					((TextView) text).setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, restoring the offset saved
						// in onSaveInstanceState.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the "please wait" dialog is what starts the fetch. Without a pending item,
			// the removal is posted, so it runs after this prepare call returns.
			AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// For live items, the remote info task runs only when the URI differs from
			// lastBadHtml; otherwise the dialog shows with empty stream stats.
			if (item.type.isLive()) {
				if (isNewStatusText(item.uri)) {
					pendingTrackInfoItem = item;
					RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoCallback(this, item));
					task.onFailure(new TrackInfoFailureRunnable(this));
					metadataTask = task;
					task.execute(new String[]{item.uri});
				} else {
					// No new status text, so show dialog with empty stream stats
					showTrackInfo(item, StreamStats.empty());
				}
			}

			// For anything else, we must use a different task
			else {
				pendingTrackInfoItem = item;
				StreamInfoCallback callback = new StreamInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					task.onFailure(new TrackInfoFailureRunnable(this));
					metadataTask = task;
					try {
						String uri = item.uri;
						// A playlist folder prefixes the asset path, e.g. folder "sounds" and URI
						// "a.mp3" open "sounds/a.mp3". After recreation this runs before the
						// playlist is loaded again; the screen's playlist id names its folder.
						String folderName = playlist != null ? playlist.folder : "Audio499228/playlist_4";
						if (folderName != null && !"".equals(folderName)) {
							uri = folderName + "/" + uri;
						}
						AssetFileDescriptor file = getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[]{file});
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new AssetFailureRunnable(this, item));
						}
					}
				} else {
					StreamInfoTask task = new StreamInfoTask(callback);
					task.onFailure(new TrackInfoFailureRunnable(this));
					metadataTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	// Drops the finished info request, as showTrackInfo does.
	void clearTrackInfoRequest() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	// New track info is shown from its top.
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	// The next showDialog builds the track info dialog afresh from the fields.
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A null status is never new.
	 */
	private boolean isNewStatusText(String status) {
		return (status != null && !status.equals(lastBadHtml));
	}

	/**
	 * This may be called off the main thread, so all view and dialog work is posted to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Get rid of "please wait" dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The Shoutcast block is built only when stats is non-null and not the same
					// object as StreamStats.empty().
					if (stats != null && stats != StreamStats.empty()) {
						String newline = System.getProperty("line.separator");
						if (stats.getStreamName().length() > 0) {
							// For example, title "Radio" and stream name "Jazz" give "Radio", two
							// line separators, then "Jazz".
							trackInfoTitle = item.title + newline + newline + stats.getStreamName();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero online value counts as online.
						int resId = (stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = getString(resId) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// This path never supplies artist, album or year, so those rows are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set the showing track info flag and show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatusText(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// For track info, inflate the "audio_track_info" layout for use
		// as the dialog's content
		if (id == DIALOG_TRACK_INFO) {
			// Dialog view is managed by activity
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	           		// Clear the showing track info flag
	           		showingTrackInfo = false;
	            }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	           		// Clear the showing track info flag
	           		showingTrackInfo = false;
				}
			})
	        .create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the task that's getting the track info
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		// Return the dialog we just created
		return dialog;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();

	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareActionVisible) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists; progressPending replays an
		// animation request made before the menu existed.
		if (refreshNeeded) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressPending) startRefreshAnimation();
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Handle "Repeat" submenu requests
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Handle "Shuffle" submenu requests
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

		case R.id.share: {
			// The share text uses, in order, the service's track title plus stream URI, the local
			// current item, then a fallback naming the theme.
			String msg = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				// The "No track" placeholder is never shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (msg.length() > 0) msg += " ";
					msg += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppHelper.getSourceName(this, sourceNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;

		}

        // Handle a "Stop" command
        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
            break;

		case R.id.refresh:
			saveListState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch task is cancelled with interruption before the service reference is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If there is no service, now's a good time to get one
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.calsarex.Ada.Dand.Masih.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each connection of the cache service brings the list in line with the cache.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Get receiver for audio service status messages
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.calsarex.Ada.Dand.Masih.broadcast.STATE_CHANGED");
			filter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.POSITION_CHANGED");
			filter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.TRACK_CHANGED");
			filter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}

		// Get receiver for "Set Ringtone" service messages
		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calsarex.Ada.Dand.Masih.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

        // Get receiver for "PlaylistManager service" messages
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
        }

		// Get receiver for audio cache service messages
		if (cacheReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, filter);
		}

		// Bring the playback controls up to date
		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

        // If the playlist is expandable and it's not being saved or expanded,
        // then save it
        if (playlistExpandable && !Audio499228_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

		// If we have a cache sync task running,
		// get rid of it
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
    protected void onUserLeaveHint() {
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Preserve the "Getting Track Info" data, if any
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		// The key "LastBad7Html" must match the one read in onCreate; every key saved here has a
		// matching read there.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the showing track info flag and, if we are showing track info,
		// the scroll position of the view in which the description is shown
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info data, if any
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the flag that indicates whether we need to start the refresh progress when
		// the refresh action becomes ready, and whether a refresh is needed at all
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set during a configuration change and cleared at the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	    if (playlistExpandable) {
	        AdLoader.reload();

	        // Attempt a playlist expand or load, if necessary
	        PlaylistStatus status = Audio499228_PlaylistManager.readStatus(this);
	        // A previously expanded playlist is expanded again, and a saved one is loaded with a
	        // one-day max age.
	        if (status == PlaylistStatus.EXPANDED) {
	            startPlaylistExpand();
	        } else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
	    }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int titleTextColor) {
		// Remember the new toolbar background
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;

			// Change the music controls background color to the specified color
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(titleTextColor);
	}

	private void applyThemeColors(int titleTextColor) {
		// -1 means no title color was supplied; it is taken from the toolbar theme, and
		// activeColor keeps its old value if the theme has none.
		if (titleTextColor == -1) {
			int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				titleTextColor = ThemeUtils.getThemeColor(this, id);
				titleTextColor = ThemeUtils.toActiveColor(titleTextColor);
				activeColor = titleTextColor;
			}
		} else {
			activeColor = titleTextColor;
		}

		// With no toolbar theme, inactive controls use the active color.
		inactiveColor = activeColor;
		int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeColor(this, id), activeColor);
		}

		// Change the color of the play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);

		// Change the color of the current time text
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);

		// Change the color of the previous button
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the next button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the shuffle button
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the repeat button
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Change the color of the total time text
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * The local index is set before the service starts. The service is then started and, if not
	 * yet bound, bound with the same intent.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so an index the adapter cannot resolve starts nothing.
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;

		if (trackItem != null && audioService != null) {
			// Set up playback prior to starting service
			audioService.setPlaylist(playlist);
			// startPosition is reset to 0 before every start, pause, stop or replay request in
			// this class.
			audioService.startPosition = 0;
			audioService.resetPlayback(false);

			Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clear the cached title view so that it will be rediscovered by
			// setTrackTitle() on the next update
			titleView = null;

			// Start and bind to the service
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.calsarex.Ada.Dand.Masih.AudioActivity", MODE_PRIVATE);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this activity's playlist.
		boolean show = (playing && isPlayingCurrentPlaylist());
		
		// Show or hide the play button as appropriate
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Show or hide the pause button as appropriate
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A saved preference wins. Because the read defaults to OFF, the playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
    	Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
            	mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat mode, the saved value wins, with SEQUENTIAL as the default when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
    	Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
            	mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string names no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored string names no ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        switch (mode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * The local playlist is shuffled first. The service playlist is shuffled separately only when
     * its tracks differ from ours, and the mode is then persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Remember the new shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// If we're supposed to shuffle the playlist, go ahead and do so
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// If the audio service is available
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		// If the service is playing a playlist
		if (servicePlaylist != null) {
			// Set its shuffle mode
			servicePlaylist.shuffleMode = mode;

			// If we're supposed to shuffle it, shuffle it unless it has
			// the same tracks as our own playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleService = true;
				if (playlist != null) {
					// A service playlist with the same tracks as ours is not shuffled a second
					// time.
					shuffleService = (!servicePlaylist.sameTracks(playlist));
				}
				if (shuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Change the shuffle icon on the audio controls to match the specified mode
		updateShuffleIcon(mode);

		// Store the new shuffle mode in the player's preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getEffectiveShuffleMode sees the new
                // value.
                editor.commit();
            }
        }

        // Show any toast we were passed
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;

        switch (mode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * The service gets the new mode first, then the local playlist, the icon and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // If the audio service is available, let it know the new repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Remember the new repeat mode
        if (playlist != null)
            playlist.repeatMode = mode;

        // Change the repeat icon on the audio controls to match the specified mode
        updateRepeatIcon(mode);
        
        // Store the new repeat mode in the player's preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name is stored, so it must stay a valid RepeatMode constant name for
                // loadSavedRepeatMode.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show any toast we were passed
        if (toastText != null && toastText.length() > 0)
			showToast(toastText);
    }

	private void restoreListScroll() {
		// If we can, scroll the list to the last visible position before
		// the activity was closed
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 (no fully visible row) is stored as 0, so restoreListScroll always gets a valid
			// position.
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * One toast is reused, so quick mode changes replace its text instead of queueing more toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by whichButton.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Creates the context menu for the track at the specified index.
	 *
	 * @param menu The context menu.
	 * @param index The index of the item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
		    return;
		AudioItem trackItem = playlist.getItem(index);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			// The menu item id carries the track index and the group id carries the action;
			// onContextItemSelected reads them back in that split, so both sides must change
			// together.
			menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasCellularPhone())
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu, and -1 means the item
		// came from elsewhere and goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
		    return super.onContextItemSelected(item);
		boolean result = true;
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
					break;
				}
				setSoundAfterPermission(MENU_GROUP_RINGTONE, index);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
					break;
				}
				setSoundAfterPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
					break;
				}
				setSoundAfterPermission(MENU_GROUP_ALARM_SOUND, index);
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						String msg = buildNowPlayingText(trackItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppHelper.getSourceName(this, sourceNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
			}
			break;
		case MENU_TRACK_INFO: {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingTrackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		default: {
			Intent intent;
			AudioItem trackItem;
			boolean reloadList = false;

			switch (item.getGroupId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						// Separate request codes keep the two PendingIntents from being treated as
						// the same one by the system.
						int startKey = RequestCodes.next();
						Playlist pl = playlist;
						String title = trackItem.title;

						// Intent that starts playback once the download is done
						Intent playIntent = new Intent("com.calsarex.Ada.Dand.Masih.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_MANAGER_PREFIX",
								Audio499228_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TITLE", title);
						}
						// The load intent rides along so the service can reload this playlist
						// before playing the downloaded track.
						Intent loadIntent = Audio499228_PlaylistManager.createLoadIntent(this, "Audio499228_playlist.json");
						playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent startIntent = PendingIntent.getService(this, startKey, playIntent, 0);
						if (startIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is requested by starting the service with an intent.
							if (cacheService != null) {
								cacheService.startDownload(trackItem.uri, false, true, startIntent);
							} else {
								intent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", true);
								intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT", startIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_DOWNLOAD_TRACK:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri);
						} else {
							intent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) cacheService.cancelDownload(trackItem.uri);
				}
				break;
			case MENU_PLAY_DOWNLOADED:
			case MENU_PLAY_STREAM:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE_TRACK:
				// Pause, stop and replay act only when the service plays this playlist and the
				// index is the current track.
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {

					// Reset the service's start position before pausing
					audioService.startPosition = 0;
					audioService.resetPlayback(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_STOP_TRACK:
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {

					// Reset the service's start position before stopping
					audioService.startPosition = 0;
					audioService.resetPlayback(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_REPLAY_TRACK:
				if (audioService != null && playlist != null) {
					boolean replayable = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (replayable) {
						// Reset the service's start position and go back to 0:00
						audioService.startPosition = 0;
						audioService.resetPlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemPosition(playlist.getUri(index), 0);
                        reloadList = true;

					} else if (cacheService != null) {
						cacheService.setItemPosition(playlist.getUri(index), 0);
						reloadList = true;
					}

					// Force the list to redraw if anything needed it
					if (reloadList) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE_FILE:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCacheItem(trackItem.uri);
						} else {
							intent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
			        result = super.onContextItemSelected(item);
				break;
			}
		}
		}

		return result;
	}

	/**
	 * If the refresh item does not exist yet, progressPending makes onCreateOptionsMenu start the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The playlist template is handed to the manager before the service starts, and the manager is
	 * asked to save after expanding.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio499228_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.id = "Audio499228/playlist_4";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getEffectiveShuffleMode();
    	builder.repeatMode = getEffectiveRepeatMode();
    	builder.className = getClass().getName();
    	Audio499228_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499228_track_files);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499228_track_titles);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499228_track_descriptions);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499228_track_types);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499228_playlist.json");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.LOAD", null, this, Audio499228_PlaylistManager.class);
        loadIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499228_playlist.json");
		loadIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handle request for WRITE_SETTINGS permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {
        	if (canWriteSettings()) {
            	if (pendingRequestCode != -1 && pendingItemIndex != -1)
            		setSoundAfterPermission(pendingRequestCode, pendingItemIndex);
        	} else {
        		// Presumably the user declined the request
                pendingRequestCode = -1;
                pendingItemIndex = -1;
        	}
        }
		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called on answer to a permission request.
     *
     * @param requestCode The code provided to requestPermissions().
     * @param permissions The requested permissions.
     * @param grantResults Either PERMISSION_GRANTED or PERMISSION_DENIED for each permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // The permission request codes reuse the menu group ids, so each case maps a group
        // straight to its RingtoneManager sound type.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                 break;
            case MENU_GROUP_ALARM_SOUND:
                 if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		// The pending request is cleared after every result, granted or not, so a later result
		// cannot act on a stale index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
    }

	/**
	 * Checks run in order: mounted storage, valid index, not live, and a phone modem for
	 * ringtones.
	 */
	private void setSound(int index, int type) {
		if (hasExternalStorage() == false) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLive()) {
					// Live sounds cannot be set
					String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					// On devices with no cellular modem, setting a ringtone isn't allowed
					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start a service to set the ringtone, then return
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calsarex.Ada.Dand.Masih.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.calsarex.Ada.Dand.Masih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The request and item are stored first, so onActivityResult can resume after the settings
     * screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    	// Keep track of the request and item
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Request the permission
        showConfirmDialog(
        	getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen for granting Write Settings permission
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:" + "com.calsarex.Ada.Dand.Masih"));
					    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
    }

    /**
     * WRITE_SETTINGS is already granted when this runs; this step handles the storage permission
     * and then sets the sound.
     */
    private void setSoundAfterPermission(int requestCode, int itemIndex) {
		// Keep track of the request code and item
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

		// If the runtime permission WRITE_EXTERNAL_STORAGE is not yet granted
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // If an explanation is required
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio499228.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
		                        pendingRequestCode = -1;
		                        pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
						}
					}
				);

            // No explanation is needed, so request the permission directly
            } else {
                ActivityCompat.requestPermissions(Audio499228.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        // The permission has been granted
        } else {
            switch (requestCode) {
			    case MENU_GROUP_RINGTONE:
			        setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
		            break;
		        case MENU_GROUP_NOTIFICATION_SOUND:
		            setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		            break;
		        case MENU_GROUP_ALARM_SOUND:
		            setSound(itemIndex, RingtoneManager.TYPE_ALARM);
		            break;
		        default:
		            break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Plays the item at the specified index.
	 *
	 * @param index The index of the item.
	 */
	@Override
	public void onTrackSelected(int index) {
		// If the item index is bogus, bail out
		if (index < 0) return;

		// Play the track at the specified index
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.action.SAVE", null, this, Audio499228_PlaylistManager.class);
        saveIntent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499228_playlist.json");
        Audio499228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	/**
	 * Hands a loaded playlist to the audio service. If the service is playing
	 * an equivalent playlist, the loaded playlist takes over its current track
	 * and playback state.
	 */
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) return;

					// The service's current index is kept only if it still points at the service's
					// current item; otherwise the item is searched for in the loaded playlist,
					// first as an item and then by URI.
					int loadedIndex = servicePlaylist.getCurrentIndex();
					if (loadedIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							loadedIndex = loadedPlaylist.indexOf(currentItem);
							if (loadedIndex == -1) loadedIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							loadedIndex = -1;
						}
					}

					// If we got a good index, set the loaded playlist's index
					if (loadedPlaylist.isValidIndex(loadedIndex))
						loadedPlaylist.setCurrentIndex(loadedIndex);
				}

				// Copy the player state
				loadedPlaylist.state = audioService.getPlaybackState();
			}

			// Set the audio service's playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connect, a non-empty service playlist that matches ours is adopted as the local one; an
	 * empty or absent one is replaced by ours.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The reference obtained here may be null; the later steps check audioService before
			// use.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

	        // Update the playback UI
	        updatePlaybackUi();

	        // If the audio service has paused this playlist, blink the elapsed time
	        if (audioService != null && isPlayingCurrentPlaylist() &&
	        	audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	        	if (blinkTimer != null) blinkTimer.start();
	        }

			// If we have a playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's playlist as the local one
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.resetPlayback(false);

						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Copy the one we created into the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.resetPlayback(false);
				}

				// See if we're supposed to play a track: as in refreshTrackList, only when the
				// service is stopped, or paused on a different playlist
				boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					// Do the play using an index, not an AudioItem
					if (mayPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// Do the play using an index, not an AudioItem
					if (mayPlay) playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Sync GUI with playlist settings
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the cache file is selected and then merged with this activity's own
			// cache file, in that order.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio499228_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceSession = null;
		}
	};

	// Blinks the elapsed time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
	});

	/**
	 * The title is also kept in statusText so it survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTimeText);
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTimeText);
	}

	/**
	 * A loaded cache file is synced with the files and the player; the list shows each change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts about the playlist shown here
			if (isPlayingCurrentPlaylist()) {
				// If the Intent is to report a playback state change
				if ("com.calsarex.Ada.Dand.Masih.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.STATE");
					intent.getIntExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant.
					switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Preparing:
						// Show the title of the track being prepared
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());

						// Show the pause button
						updatePlayPauseButtons(true);

						// Stop blinking
						stopBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// Update the playback UI
						updatePlaybackUi();

						// Show the pause button
						updatePlayPauseButtons(true);

						// Stop blinking
						stopBlink();
						break;

					case Paused:
						// Show the play button
						updatePlayPauseButtons(false);

						// Blink the play time text
						if (blinkTimer != null) blinkTimer.start();
						break;

					case Stopped:
						// Set the seek bar progress to zero
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);

						// Show zero elapsed time
						setCurrentTimeText("0:00");

						// Show the play button
						updatePlayPauseButtons(false);

						// Stop blinking
						stopBlink();

						// Clear the status text unless it is "No track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}

					// Invalidate the UI list
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

				// If the Intent is to report a change in playback position
				else if ("com.calsarex.Ada.Dand.Masih.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);

						setCurrentTimeText(TimeFormatter.format(pos));
					}
				}

				// If the Intent is to report a change in "Now Playing" text
				else if ("com.calsarex.Ada.Dand.Masih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.NOW_PLAYING_TEXT");

					// If we got a text, use it; otherwise display "No track"
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						AudioService service = audioService;
						// While stopped, incoming text blanks the title unless the current status
						// is null or "No track".
						if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}

				// Track changes need no handling here
				else if ("com.calsarex.Ada.Dand.Masih.broadcast.TRACK_CHANGED".equals(action)) {
				}

				// If the Intent is to report a playback error
				else if ("com.calsarex.Ada.Dand.Masih.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.ERROR_MESSAGE");
					if (errorMsg != null) setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.calsarex.Ada.Dand.Masih.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

    /**
    * Broadcast receiver for the playlist manager service. Receives the
    * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED,
    * and ERROR broadcasts.
    */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service against
                // the old local playlist; a service with no playlist also counts as playing.
                boolean playing = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so the loaded playlist keeps the user's
                // current repeat and shuffle choice.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio499228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist with the current repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the loaded playlist to the audio service
                    updateServicePlaylist(playlist);

                    // Refresh the track list and the mode icons
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    startCacheSync();

                    // Save the newly loaded playlist
                    savePlaylist();

                    // If we were playing, redirect the service to the new playlist
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Blink the play time text
						if (blinkTimer != null) blinkTimer.start();
					}
				}

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the playlist expand
                startPlaylistExpand();

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with PLAYLIST_LOADED, this is taken before the expanded playlist replaces the
                // local one.
                boolean playing = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio499228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the expanded playlist with the current repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the expanded playlist to the audio service
                    updateServicePlaylist(playlist);

                    // Refresh the track list and the mode icons
                    refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    startCacheSync();

					// If we were playing, redirect the service to the new playlist
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

                // Stop the progress indicator
                stopRefreshAnimation();

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.calsarex.Ada.Dand.Masih.Audio499228.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status code
                String statusName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

	/**
	 * Updates the seek bar, time displays and play/pause buttons to match the
	 * audio service's state.
	 */
	private void updatePlaybackUi() {
		// Initialize seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set maximum position of seek bar
					seekBar.setMax(audioService.getDuration());

					// If the track title text view was not previously initialized,
					// or it contains "No track," set its value from the service
					if (titleView != null && statusText != null &&
						statusText.equals(getString(R.string.no_track)) == false) {
						// Keep the current title
					} else {
						setTrackTitle(audioService.getTrackTitle());
					}

					// If seek position is valid, set current seek progress
					int seekPosition = audioService.getPosition();
					String currentTimeText;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					// If duration is valid, set total play time
					int duration = audioService.getDuration();
					String totalTimeText;
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					// If the service is playing, make sure the progress bar is running
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Set seek bar clean
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// When the user changes the seek bar, update the service and the
						// elapsed time display
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Reflect play/pause status
				updatePlayPauseButtons(audioService.isPlaying());
			}

			// Otherwise use defaults
			else {
				// Without a service playing this playlist, all controls fall back to zero times
				// and "No track".
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink() {
		// Blinking is stopped only once the time view has been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a stream then
	 * adds a space and its URI, and with no title the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) nowPlayingText += ", " + album;
						if (haveYear) nowPlayingText += ", " + year;
					} else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) nowPlayingText += ", " + year;
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// If the track is a stream, add its URL to the end
				if (item.isStream()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before API 23 no runtime check exists, so writing settings is assumed allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

        // Starting in API level 23, it's necessary to ask the user permission to change ringtone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
        }

		return result;
	}

	/**
	 * Without a TelephonyManager, the device is assumed to have a phone.
	 */
	private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
	}

	private static boolean hasExternalStorage() {
	    boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    result = true;
		}
		return result;
	}

	/**
	 * Any type other than ringtone, notification or alarm throws.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}
}
