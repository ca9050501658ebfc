package com.calsarex.Ada.Dand.Masih;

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

/**
 * Handles clicks on the control buttons and the adapter's item-click and context-menu callbacks.
 * refreshPlaylistView passes this activity as the adapter's first three arguments.
 */
public class Audio499227 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Request codes for the storage permission request. setSoundWithPermission maps each one to a
	 * RingtoneManager type, and onRequestPermissionsResult switches on the same values.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult to resume a
	 * stored sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Group ids of context menu items. onContextItemSelected switches on the group id, while the
	 * item id carries the playlist index. onCreateTrackContextMenu adds groups 1 to 4 and 6.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_DOWNLOADED = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;
	/**
	 * Dialog ids used with showDialog. They are built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * Keys in this activity's own preferences (getPreferences), written by saveListState.
	 * restoreListScroll reads KEY_LIST_INDEX back to scroll the list.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It is sent to the playlist manager as the
	 * maximum age extra. onCreate sends 0 instead while track info is showing or pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances share one checker. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker
		= new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Callers test it for null
	 * because controls and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache service connects. Callers that find it null send intents to
	 * AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The latest cache sync task, cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog. It is kept so onPrepareDialog and onSaveInstanceState
	 * can find its child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
	 * by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the track info dialog, filled by showTrackInfo and saved across recreation.
	 * onPrepareDialog hides each row whose text is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is set from the context menu, read when DIALOG_PROGRESS
	 * is prepared, and cleared when the request ends or is cancelled. It is saved as a Parcelable
	 * so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info request. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	InfoTask infoTask;
	/**
	 * volatile for visibility across threads. hasNewHtml treats a uri equal to this value as not
	 * new. It is saved with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources contain expandable tracks. In that case the playlist comes
	 * from the manager service, is saved in onStop and may be reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch not started from a notification. It is cleared once
	 * a playlist and a service are both present.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it later. It is saved across recreation.
	 */
	private boolean refreshSpinnerShown;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is up, and cleared by the dialog's OK and cancel handlers.
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this activity displays. It can be a different object from the service's playlist,
	 * and matches() decides whether the service is playing this list.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheLoader;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the source name id. The share paths use it when no track text is
	 * available.
	 */
	int sourceNameId = -1;
	/**
	 * Hold the sound request type and the playlist index across a permission dialog or the
	 * write-settings screen. -1 means nothing is pending, and each path that ends a request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so a new message replaces the text of the previous one
	 * instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Starting value, replaced by applyToolbarColors at the end of onCreate. The accent colors
	 * active controls, and the tint colors the inactive shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBinding keeps onStart from binding again while a bind is in flight. onStop clears
	 * both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the blink runnable applies on its next tick. It flips after each tick, so the
	 * label alternates.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, which is the UI thread, so runnables
	 * posted to it touch views safely.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	// Binder to AudioService
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
			final IBinder binder) {
			// The binder is a LocalBinder whose serviceReference yields the service object in this
			// process. The cast expects the bound service to be an AudioService.
			audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			// After rebinding to a paused service that plays this list, the time label resumes
			// blinking.
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two lists. If the service holds a non-empty list that matches this
			// one, the activity adopts the service's object so both share index and state. If the
			// service has no list or an empty one, it receives this list.
			if (playlist != null && audioService != null) {
				final Playlist runningList = audioService.getPlaylist();
				if (runningList != null && runningList.size() != 0) {
					if (playlist.matches(runningList)) {
						playlist = runningList;
						audioService.startPosition = 0;
						audioService.resetPlayback(false);
						final AudioListAdapter listAdapter
							= (AudioListAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(runningList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.resetPlayback(false);
				}

				// A track index from the launching intent wins over the plain autoplay flag. Both
				// are cleared so a later reconnection does not start playback again.
				// refreshPlaylistView consumes the same fields, and whichever runs first with both
				// a playlist and a service acts on them, by the same rule: only a stopped service,
				// or one paused on another list, starts playing.
				final boolean mayPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// Indicators come from the saved modes, which now may also fall back to the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
			final ComponentName className, final IBinder binder) {
			// Points the service at the shared cache file, asks it to merge this activity's own
			// cache file, then brings item states in line with the playlist.
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio499227_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Null until a time text is first set. Ticks before then change nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label once a second. It reschedules
	 * itself only while the service is playing, and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int position = audioService.getPosition();

					// -1 means the service has no position yet, so the label shows 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text. The result is the title, then the non-empty artist, album and year joined
	 * by commas in parentheses, and for streams the uri appended. Example: title Song, artist A,
	 * no album, year 1999 gives "Song (A, 1999)". Without a title only the uri is used. The result
	 * is always passed through the listening_to string, even when the argument is empty.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			final String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String text = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				if (audioItem.isStream()) {
					// text starts with the non-empty title here, so a space always separates it
					// from the uri.
					nowPlaying = (text.length() > 0 ? text + " " : text) + audioItem.uri;
				} else {
					nowPlaying = text;
				}
			} else {
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets a ringtone, notification or alarm sound from a playlist item once
	 * WRITE_EXTERNAL_STORAGE is granted. The code and index are stored first so the permission
	 * result can resume the request. Without the permission it shows a rationale dialog or
	 * requests the permission directly and returns, and the result then arrives in
	 * onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests the permission with the stored code. The negative
				// button, any other button and cancelling all drop the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
							final int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio499227.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}

		// Permission already held: act now and clear the pending state below.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the file name and
	 * the maximum age as extras. PlaylistManagerReceiver handles the LOADED or NOT_LOADED
	 * broadcast that follows.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		final Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.action.LOAD", null, this,
			Audio499227_PlaylistManager.class);

		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499227_playlist.json");
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Receives the fetched info. It clears the request fields at once, then on the UI thread
	 * closes the progress dialog, fills the track info fields and shows the track info dialog.
	 * Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(
		final AudioItem item, final StreamStats stats) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcast;

					// StreamStats.empty() is compared by identity and stands for a track without
					// stream data; only the item's title is shown for it.
					if (stats != null && stats != StreamStats.empty()) {
						final String NL
							= System.getProperty("line.separator");

						if (stats.getStreamName().length() > 0) {
							// Example: title Song and stream name Radio give Song, two line
							// separators, then Radio.
							trackTitle = item.title + NL
								+ NL + stats.getStreamName();
						} else {
							trackTitle = item.title;
						}

						// One line each for online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate. A nonzero online value selects
						// the online label.
						final StringBuilder builder =
							new StringBuilder()
								.append(getString(stats.online != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline))
								.append(NL)
								.append(
									getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(stats.currentListeners),
										Integer.valueOf(stats.uniqueListeners)))
								.append(NL)
								.append(
									getString(R.string.metadata_peak_listeners,
										Integer.valueOf(stats.peakListeners)))
								.append(NL)
								.append(
									getString(R.string.metadata_max_listeners,
										Integer.valueOf(stats.maxListeners)))
								.append(NL)
								.append(
									getString(R.string.metadata_bitrate,
										Integer.valueOf(stats.bitrate)));
						shoutcast = builder.toString();
					} else {
						trackTitle = item.title;
						shoutcast = "";
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// New info is shown from the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE colors the indicator with the accent. SEQUENTIAL and any other mode use the tint
	 * with the standard shuffle icon. The SHUFFLE branch keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator
			= (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int indicatorColor;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources()
							.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
					indicatorColor = tintColor;
					break;
				case SHUFFLE:
					indicatorColor = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
						getResources()
							.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(indicatorColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, shuffling when the mode is SHUFFLE.
	 * It then redraws the indicator, stores the mode name under PLAYLIST_MODE and shows a
	 * non-empty message. Because savedShuffleMode reads that preference, the stored value decides
	 * the mode from then on.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist runningList = null;
		if (audioService != null) {
			runningList = audioService.getPlaylist();
		}

		if (runningList != null) {
			runningList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When sameTracks reports the service list holds the same items as this
				// playlist, which was shuffled above, it is not shuffled a second time.
				final boolean sameList
					= playlist != null ? runningList
					.sameTracks(playlist) : false;

				if (!sameList) {
					runningList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode
					.name());
				// commit writes synchronously, so the stored mode is in place before the toast or
				// any later read.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the tint. ONE_TRACK shows the repeat-one icon in the accent.
	 * ALL_TRACKS shows the repeat icon in the accent. Any other mode falls back to the tinted
	 * repeat icon and returns early.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator
			= (ImageView)findViewById(
			R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int repeatColor;

			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatColor = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(
						this, R.attr.colorPrimary));
					repeatColor = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(repeatColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this list, redraws the indicator and stores the mode
	 * name under REPEAT_MODE. The options menu passes null as the message, so no toast is shown
	 * from there.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs
			= getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, which it tells apart by the which argument. Dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok,
				listener)
			.setNegativeButton(android.R.string.cancel,
				listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play or pause. Pause appears only when playing is reported and the
	 * service plays this list. Button views are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Runs on each connection of the cache service and each load of its file.
	private void startCacheSync() {
		// The task reads the playlist and both services through this reference from its background
		// thread.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * service's local path for it.
	 */
	private boolean hasCachedFile(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getLocalPath(fileName)).exists();
	}

	// Drops the finished info request, as showTrackInfo does.
	void clearTrackInfoLoading() {
		infoTask = null;
		pendingItem = null;
	}

	// New track info is shown from its top.
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// The next showDialog builds the track info dialog afresh from the fields.
	void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * False for null or for a uri equal to lastBadHtml. For a live item, that makes
	 * onPrepareDialog show the info without a remote request.
	 */
	private boolean hasNewHtml(final String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package. The return arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which
	 * resumes through setSoundWithPermission if the permission was granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(
					final DialogInterface dialog,
					final int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent permIntent
								= new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							permIntent.setData(Uri.parse("package:com.calsarex.Ada.Dand.Masih"));
							startActivityForResult(permIntent, WRITE_SETTINGS_REQUEST_CODE);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Merges the running playlist's position into a freshly loaded playlist and hands it to the service.
	private void mergeList(final Playlist newList) {
		// Without a service or a new list, nothing is merged and the service keeps its list.
		if (audioService != null && newList != null) {
			final Playlist runningList = audioService.getPlaylist();

			if (runningList != null) {
				Playlist.prepare();

				// When the service's list equals this activity's list, only the state is copied.
				// Otherwise the new list must match the running one, or the method returns and
				// leaves the service's list in place.
				if (!runningList.equalsPlaylist(playlist)) {
					if (!runningList.matches(newList)) {
						return;
					}

					// Locates the playing item in the new list. It uses the running index if that
					// still points to the service's current item, and otherwise searches by item,
					// then by uri. An index that is still invalid leaves the new list's own index
					// unchanged.
					int index = runningList.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameItem(runningList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newList.indexOf(currentItem);

							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state so the rows show it.
				newList.state = audioService.getPlaybackState();
			}

			// Also reached when the service has no list yet, in which case the new list is handed
			// over as is.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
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
	 * An incomingColor of -1 takes the accent from the toolbar theme. Any other value is used
	 * directly as the accent. The tint is derived from the theme color and the accent, and equals
	 * the accent when no toolbar theme is set. Active controls and time texts then get the accent,
	 * and the shuffle and repeat indicators get the tint.
	 */
	private void applyToolbarColors(final int incomingColor) {
		if (incomingColor == -1) {
			final int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.toActiveColor(
					ThemeUtils.getThemeColor(this, toolbarThemeResId));
			}
		} else {
			accentColor = incomingColor;
		}

		tintColor = accentColor;
		final int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.toInactiveColor(
				ThemeUtils.getThemeColor(this, toolbarThemeResId), accentColor);
		}

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView)findViewById(
			R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		final TextView timeCurrent = (TextView)findViewById(
			R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		final ImageView prevView = (ImageView)findViewById(
			R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = (ImageView)findViewById(
			R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView)findViewById(
			R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)findViewById(
			R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal = (TextView)findViewById(
			R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not live, and, for ringtones, that telephony exists. Each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
	 * the playlist folder and the type. SetRingtoneReceiver is registered for that service's
	 * RINGTONE_SET and ERROR actions.
	 */
	private void setRingtoneOrSound(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast
							.makeText(
								this,
								getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
							.show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast
							.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
						return;
					}

					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra(
						"com.calsarex.Ada.Dand.Masih.SetRingtoneService.AUDIO_ITEM",
						audioItem);
					ringtoneIntent.putExtra(
						"com.calsarex.Ada.Dand.Masih.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					ringtoneIntent.putExtra(
						"com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(ringtoneIntent);
					return;
				}

				Toast
					.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
					.show();
				return;
			}

			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			return;
		}

		Toast
			.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves this list's current index. If the adapter has an item there and the service is known,
	 * it hands the list to the service and starts it with an intent carrying the index. When not
	 * yet bound, it binds with the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.resetPlayback(false);

			final Intent intent = new Intent(audioService
				.getStartAction(), null, this, audioService.getClass());
			intent.putExtra(
				"com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX",
				index);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi look it up again and rewrite
			// the title from the service.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventKey() {
		// Lower-casing gives the key audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(resId);
	}

	private void setTrackTitle(final String text) {
		// statusText keeps the text even when the view is missing, so it can be saved and compared
		// with no_track.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built from only id, source, modes and class name as the manager's
	 * current playlist. It then asks the manager service to expand the track resource arrays and
	 * save the result to the playlist file. The EXPANDED broadcast replaces playlist, and the
	 * refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio499227_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio499227/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.className = getClass().getName();

		Audio499227_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio499227_track_files);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio499227_track_titles);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio499227_track_descriptions);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio499227_track_types);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499227_playlist.json");
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or gives it the current playlist, then restores the scroll
	 * position. It then consumes the autoplay fields by the same rule as onServiceConnected: only
	 * a stopped service, or one paused on another list, starts playing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
				this,
				this,
				this,
				playlist, R.layout.audio_list_row_audio499227));
		} else {
			final AudioListAdapter listAdapter
				= (AudioListAdapter)recyclerView.getAdapter();

			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isPlaying
					= playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no track index and no pending flag, nothing is left to consume.
				if (!autoPlayPending) {
					return;
				}

				final boolean isPlaying
					= playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Preferences opened by name rather than per activity, so the saved shuffle and repeat modes
	 * are shared with any code that opens the same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.calsarex.Ada.Dand.Masih.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * savedRepeatMode returns OFF when nothing is stored. The fallbacks to the list and the
	 * service therefore apply only when the preferences object is unavailable.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * As with repeat, the stored value or SEQUENTIAL wins whenever preferences are available.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a mode name.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		final SharedPreferences prefs = getPrefs();

		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		final SharedPreferences prefs = getPrefs();

		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	/**
	 * Defaults to the first row when nothing was saved.
	 */
	private void restoreListScroll() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row so restoreListScroll can return to it. When a playlist
	 * exists, it also stores the list's state name and current index. Nothing is written before
	 * the layout manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// The list may never have reached a fully visible position.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.state.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up on first use, and the label is reset even if the bar is missing.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private boolean isPlayingPlaylist() {
		// "Playing this list" means matches() against the service's list, not identity, so a
		// reloaded equivalent list still counts.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the write-settings permission is granted at install, so the method
		// returns true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as telephony present. Only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager
			= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records that the
	 * spinner is owed, so onCreateOptionsMenu shows it once the item is found.
	 */
	private void showRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		refreshSpinnerShown = pending;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinnerShown = false;
	}

	/**
	 * When the service plays this list, it enables the seek bar and fills it from the service's
	 * duration and position, sets the title if it is unset or still no_track, starts polling while
	 * playing, and installs a seek listener for user drags. Otherwise it disables the bar, resets
	 * both times to 0:00, sets the title to no_track, stops blinking and redraws the rows.
	 */
	private void refreshPlayerUi() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());

					// A title that was set earlier, for example by a broadcast, is kept instead of
					// being overwritten.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					final int position = audioService.getPosition();

					String currentTimeString;

					if (position != -1) {
						progressBar.setProgress(position);
						currentTimeString = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						currentTimeString = "0:00";
					}

					setCurrentTimeText(currentTimeString);

					final int duration = audioService.getDuration();

					// A duration of -1 shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}

				progressBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(
							final SeekBar seekBar,
							final int progress,
							final boolean fromUser) {
							// Drags seek only while this list is still the playing one, but the
							// label follows the drag either way.
							if (fromUser
								&& audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(
							final SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(
							final SeekBar seekBar) {
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			progressBar.setEnabled(false);
			progressBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			// Update the audio track icon to reflect any playlist changes.
			final RecyclerView.Adapter recyclerAdapter
				= recyclerView.getAdapter();

			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager service reads the list from setCurrentPlaylist, so the list is set before the
	 * service is started.
	 */
	private void savePlaylistToDisk() {
		final Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.action.SAVE", null, this,
			Audio499227_PlaylistManager.class);
		intent.putExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.FILENAME", "Audio499227_playlist.json");

		Audio499227_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Both indicators come from the saved modes through currentShuffleMode and currentRepeatMode.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Does nothing until the time view has been found. Otherwise it stops the timer and leaves the
	 * label visible, not mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(final int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row index as its item id and its action as its group id. The ringtone
	 * entry also needs telephony. An item that is null still gets the sound and share entries
	 * under a generic header, and those handlers report the missing item.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu,
		final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio499227_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the literal "material" to the shared parent checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen, resumes the stored request if the permission is now held
	 * and both pending values are set. If the permission is not held, it drops them.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
					&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode,
						pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. Play hands this list to the service and starts at the list's current
	 * index, or at 0 without a list. Previous and next go to the service when it plays this list,
	 * and otherwise only move this list's index and redraw the rows. Shuffle toggles between the
	 * two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The list is handed over before the start intent so the service plays this
					// list at the given index.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
					intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				switch (currentRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the playlist index (see onCreateTrackContextMenu) and the group id
		// selects the action. An id of -1 carries no index and goes to the superclass.
		final int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Storing the item and showing the progress dialog starts the fetch, which
			// onPrepareDialog performs.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Sound entries first need the write-settings permission. setSoundWithPermission then
			// asks for storage.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
					}
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
					}
				}
				break;
			// Builds the text from the row's item, or from the source name when the built text is
			// empty, and sends it as text/plain.
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							final String nowPlaying = buildNowPlayingText(audioItem);
							final String text = nowPlaying.length() == 0
								? getString(R.string.listening_to,
								AppHelper.getSourceName(this, sourceNameId)) : nowPlaying;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
			// For a cacheable, non-live item, builds a PLAY intent carrying the index, the list
			// id, the manager's action prefix, the title and a pending load intent for the
			// playlist file. It wraps that intent in a PendingIntent and passes it with the
			// download request, either to the bound cache service or, unbound, in a DOWNLOAD
			// intent with autoplay set.
			case MENU_GROUP_CACHE_AND_PLAY: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLive()) {
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.calsarex.Ada.Dand.Masih.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra(
							"com.calsarex.Ada.Dand.Masih.extra.TRACK_INDEX", index);
						playIntent.putExtra(
							"com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_MANAGER_PREFIX",
							Audio499227_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TITLE", title);
						}

						final Intent loadIntent = Audio499227_PlaylistManager.createLoadIntent(this, "Audio499227_playlist.json");
						playIntent.putExtra(
							"com.calsarex.Ada.Dand.Masih.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						final PendingIntent pendingIntent
							= PendingIntent.getService(this, requestCode,
							playIntent, 0);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI",
									audioItem.uri);
								downloadIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(downloadIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Plain download without autoplay. It goes through the bound service when there is
			// one, and otherwise through an intent.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLive()) {
						if (cacheService == null) {
							final Intent downloadIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service and does nothing without it.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_PLAY_DOWNLOADED:
			case MENU_GROUP_PLAY_STREAM:
				playTrackAt(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is current in the list the service is
			// playing.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.resetPlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.resetPlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// When the row is playing, the service is rewound. In either case the cached position
			// is zeroed when the cache service is bound, and the rows redraw only if something was
			// done.
			case MENU_GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.resetPlayback(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemPosition(playlist.getUri(index), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setItemPosition(playlist.getUri(index), 0);
						handled = true;
					}

					if (handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or through a DELETE intent.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
							final Intent deleteIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI",
								audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCacheItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its conditions stopped it from acting.
		return true;
	}

	/**
	 * Works in this order: inflate and wire the controls, set up the list, restore saved state,
	 * read the launch extras, then obtain the playlist. The playlist is requested from the manager
	 * when tracks are expandable, and otherwise built directly from the resource arrays and shown.
	 * Toolbar colors are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio499227_activity_title);

		// Music controls for the RecyclerView layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceNameId == -1) {
			sourceNameId = AppHelper.getSourceNameId(this);
		}

		boolean trackInfoPending;

		// Restores the dialog state and the menu flags. A saved pending item means a fetch was
		// running, so it counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerShown = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();

		// A recreated activity does not take the launch's track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay applies only to a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is made here, and the
		// spinner shows during an expansion.
		if (!Audio499227_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio499227_track_types,
				R.array.Audio499227_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio499227/playlist_3";
				final Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this, R.array.Audio499227_track_files,
					R.array.Audio499227_track_titles,
					R.array.Audio499227_track_descriptions,
					R.array.Audio499227_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = currentShuffleMode();
				loadedBuilder.repeatMode = currentRepeatMode();
				loadedBuilder.className = getClass().getName();
				// A non-expandable list is complete at once, so it is shown immediately.
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio499227_track_types,
					R.array.Audio499227_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio499227_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdLoader.loadInto(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Dialogs are built once per id and kept by the activity until removeDialog. onPrepareDialog
	 * fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(
						R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
							final DialogInterface dialogInterface,
							final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
							final DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			// Cancelling the progress dialog cancels the fetch, forgets the item and removes the
			// dialog so it is built afresh next time.
			case DIALOG_PROGRESS: {
				final ProgressDialog progressDialog
					= new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
							final DialogInterface dialogInterface) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * is kept only when refreshNeeded, and a spinner requested earlier is shown now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinnerShown) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadInto(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch on destroy keeps its callbacks from working on a finished activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist. Shuffle items apply the mode but return
	 * false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			// Prefers the service's track title plus, for streams, the uri. Otherwise it builds
			// text from this list's current item, and falls back to the source name when both are
			// empty.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					final String playing = audioService.getTrackTitle();
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, playing);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppHelper.getSourceName(this, sourceNameId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService
						.getClass()));
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Done here instead of onStop() in case the activity gets destroyed.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * For the track info dialog, each of artist, album, year, stream statistics and description
	 * shows its heading, line and text only when its field is non-empty. For the progress dialog,
	 * it starts the fetch for pendingItem. Live items use a remote info task unless their uri
	 * equals lastBadHtml, assets are opened from the assets folder, and other items use a stream
	 * info task. With no pending item, the dialog is closed.
	 */
	@Override
	protected void onPrepareDialog(
		final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// trackInfoView exists once onCreateDialog has built this dialog.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
						: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView
					.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView
					.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
					.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView
					.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView
					.findViewById(R.id.description_text);

				if (trackDescription != null
					&& trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText
							.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// needs to be the last view
						final ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text has been laid out and
						// the scroll view knows its height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Read once into a local so the branches below work on one item.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;

						final RemoteInfoTask streamTask = new RemoteInfoTask(new Audio499227RemoteInfoCallback(this, item));
						streamTask.onFailure(new Audio499227TrackInfoFailureRunnable(this));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamStats.empty());
					return;
				}

				pendingItem = item;

				final Audio499227StreamInfoCallback listener = new Audio499227StreamInfoCallback(this, item);

				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					assetTask.onFailure(new Audio499227TrackInfoFailureRunnable(this));
					infoTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = playlist.folder;
						// Example: folder audio and uri a.mp3 give audio/a.mp3. A null or empty
						// folder uses the uri alone.
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						// openFd throws IOException when the asset is missing, which the catch
						// below handles.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						infoTask = null;
						pendingItem = null;

						// The item's own title and description are shown instead.
						if (handler != null) {
							handler.post(new Audio499227AssetFailureRunnable(this, item));
						}
						return;
					}
				}

				final StreamInfoTask remoteTask = new StreamInfoTask(listener);
				remoteTask.onFailure(new Audio499227TrackInfoFailureRunnable(this));
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With nothing to fetch, the progress dialog is removed on a later pass of the UI
			// loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				switch (currentRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				final MenuItem checkedItem = subMenu.findItem(menuItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
		final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex holds the playlist index passed to
					// setSoundWithPermission, not a RingtoneManager type.
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request ends here whatever the result was.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the activity with an expandable list, the list is expanded again when the
	 * manager's status is EXPANDED, or reloaded when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reload();
			final PlaylistStatus status = Audio499227_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the dialog is showing. Otherwise no
	 * scroll is saved, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShown);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once, guarded by the two flags, with a START intent. It binds the
	 * cache service every time, registers each of the four receivers that is not yet registered,
	 * and then redraws the controls from the current state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent startIntent = new Intent("com.calsarex.Ada.Dand.Masih.audio.action.START", null, this,
				AudioService.class);

			startIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Each connection of the cache service brings the list in line with the cache.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.calsarex.Ada.Dand.Masih.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.LOADED");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Draws from whatever state exists now. onServiceConnected draws again once the service
		// arrives.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
	 * and unbinds both services. It then unregisters each receiver and drops the cached views so
	 * they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
			&& !Audio499227_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onStart always binds the cache service, so it is unbound here without a check.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		progressBar = null;
		hideRefreshSpinner();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The foreground goes to
	 * applyToolbarColors, where -1 means the theme accent.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.calsarex.Ada.Dand.Masih.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calsarex.Ada.Dand.Masih.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace playlist with the manager's current list, keep the current
	 * modes, merge with the service and redraw. LOADED also saves the list and refreshes the
	 * player. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean pushToService = true;

			if ("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// The new list is pushed to the service only when the service is bound and has no
				// playlist or plays one that matches the current list. pushToService true
				// therefore implies audioService is not null at the setPlaylist call below.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					pushToService = false;
				}

				// Modes are read before playlist is replaced, because currentRepeatMode and
				// currentShuffleMode can fall back to the old list's fields.
				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				final Playlist newPlaylist = Audio499227_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeList(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylistToDisk();

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if ("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Decided before playlist is replaced, so matches() compares the service's list
				// with the old list.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					pushToService = false;
				}

				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				final Playlist newPlaylist = Audio499227_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeList(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager had no list.
				hideRefreshSpinner();
				return;
			}

			if (!"com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.calsarex.Ada.Dand.Masih.Audio499227.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusExtra
					= intent.getStringExtra("com.calsarex.Ada.Dand.Masih.PlaylistManager.extra.STATUS");

				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					final PlaylistStatus status
						= PlaylistStatus.valueOf(statusExtra);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// A loaded cache file is synced with the files and the player; the rows show each change.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any other cache broadcast, such as a status change, only redraws the rows.
			if ("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}

			final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this list. State changes go to the buttons,
	 * blinking, title and rows. Position changes go to the seek bar and label, and now-playing
	 * text and error messages go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.calsarex.Ada.Dand.Masih.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
					.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.STATE");
				intent.getIntExtra("com.calsarex.Ada.Dand.Masih.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					// Stopped blanks a real title but leaves no_track in place.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update the playlist view.
				final RecyclerView.Adapter recyclerAdapter
					= recyclerView.getAdapter();

				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.calsarex.Ada.Dand.Masih.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int seekPosition = intent.getIntExtra("com.calsarex.Ada.Dand.Masih.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.calsarex.Ada.Dand.Masih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
					.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.NOW_PLAYING_TEXT");

				// Text arriving while the service is stopped is blanked unless the title is
				// no_track. Null or empty text shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			if (!"com.calsarex.Ada.Dand.Masih.broadcast.TRACK_CHANGED".equals(action)
				&& "com.calsarex.Ada.Dand.Masih.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
					.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set before execute. The background thread reads the playlist and services through it.
		 */
		Audio499227 activity;

		/**
		 * For each playlist item known to the cache, a kept item loses its complete flag when
		 * caching is off or its file is gone, and a DOWNLOADED item becomes complete or falls back
		 * to NONE. With a service, QUEUED items are downloaded when the queue is allowed, PLAYING
		 * or STREAMING marks on other items become STOPPED, and the playing item is marked
		 * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(final Object... params) {
			final Playlist pl = activity.playlist;
			final AudioCacheService cs = activity.cacheService;

			boolean changed = false;

			if (pl != null && cs != null) {
				final boolean cachingEnabled = NetworkPolicy.isAutoCacheAllowed();
				final boolean downloadAllowed = NetworkPolicy.isQueueAllowed();

				if (activity.audioService != null) {
					final boolean playingPlaylist = pl
						.matches(activity.audioService.getPlaylist());

					// The placeholder is harmless because isPlayingItem only matters together with
					// playingPlaylist.
					final AudioItem playingItem = playingPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = pl.size();

					// Cancellation is checked before each item, so cancelling in onStop ends the
					// loop early.
					for (int i = 0; i < count
						&& !isCancelled(); i++) {
						final AudioItem audioItem = pl.getItem(i);

						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isPlayingItem = audioItem.matches(playingItem);

							if (cs.hasItem(uri)) {
								final CacheItem cacheItem = cs.getItem(uri);

								if (cacheItem.keep) {
									// Example: a kept item with caching allowed but no file on
									// disk is marked incomplete.
									if (!(cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										cs.setItemComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										cs.setItemComplete(uri, true);
									} else {
										cs.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								if (downloadAllowed
									&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
										&& !audioItem.type.isLive()) {
										cs.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingPlaylist || !isPlayingItem)) {
									cs.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing item is marked whether or not the cache already knew it.
							if (playingPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cs.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cs.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A service neither playing nor paused leaves the mark as it
									// is and counts as no change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cs.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				} else {
					// Without a player service, only the file checks apply.
					final int count = pl.size();

					for (int i = 0; i < count
						&& !isCancelled(); i++) {
						final AudioItem audioItem = pl.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;

							if (cs.hasItem(uri)) {
								final CacheItem cacheItem = cs.getItem(uri);
								if (cacheItem.keep) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									cs.setItemComplete(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										cs.setItemComplete(uri, true);
									} else {
										cs.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after an update, since the continue statements skip
								// items left as they were.
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the rows only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter recyclerAdapter
					= activity.recyclerView.getAdapter();

				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
