package com.calsarex.Ada.Dand.Masih;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files and streams by their URL, and the downloaded copy when the audio cache has one. The
 * screens bind it to read its state and start it with its actions; it tells them what changes
 * with local broadcasts. The play position of a track is kept in the audio cache when the track
 * pauses or stops, and playing it again resumes there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.calsarex.Ada.Dand.Masih.audio.action.";
    /** Plays TRACK_INDEX of the playlist PLAYLIST_ID, loading it with PLAYLIST_LOAD_INTENT first when needed. */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String EXTRA_PREFIX = "com.calsarex.Ada.Dand.Masih.extra.";
    private static final String BROADCAST_PREFIX = "com.calsarex.Ada.Dand.Masih.broadcast.";

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService running;

    /**
     * Where the next track starts, in ms. 0, as the screens set it before each request, starts
     * it where it was left or else at its beginning. Cleared once a track has started.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private MediaPlayer player;
    /** The track in the player; null when there is none. */
    private AudioItem item;
    private boolean prepared;
    private boolean streaming;
    private AudioCacheService cacheService;
    /** A PLAY request waiting for its playlist to load: the playlist's id, and the track. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with each playlist it loads. A PLAY
     * request that waits for this playlist plays its track now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        if (playlist.isValidIndex(service.pendingTrackIndex)) {
                            service.play(service.pendingTrackIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has expanded afresh.
     * A PLAY request that waits for this playlist is dropped: its track index named a track of the
     * playlist before the expansion.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        running = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (action.equals(getStartAction())) {
                start(index);
            } else if (action.equals(ACTION_PLAY)) {
                playRequested(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"), index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                skip(false);
            } else if (action.equals(getNextAction())) {
                skip(true);
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track in the player plays on; next, previous and the end of the track follow the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Forgets what earlier requests left for later, the start position and a PLAY request still
     * waiting for its playlist, so the request that follows decides alone. When verbose, the
     * screens are told the playback state again.
     */
    public void resetPlayback(boolean verbose) {
        startPosition = 0;
        pendingPlaylistId = null;
        if (verbose) {
            broadcastState();
        }
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The play position in ms, or -1 when no track is ready.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in ms, or -1 when no track is ready.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track in the player comes from the network, not from the app or the cache.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * True when a track is ready in the player, playing or paused.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * The now-playing text: the title of the track in the player (its URI when it has none), or
     * "No track".
     */
    public String getTrackTitle() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action the screens bind with, and start with to play TRACK_INDEX (or else the current
     * track).
     */
    public String getStartAction() {
        return ACTION_PREFIX + "START";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A paused track resumes and a track that plays or is being prepared goes on; any other track
     * starts. Without a valid index the current track is meant, or else the first.
     */
    private void start(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem requested = playlist.getItem(index);
        if (requested == null) {
            return;
        }
        if (!requested.matches(item)) {
            play(index);
        } else if (state == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Plays the track when the playlist is the one held here; otherwise sends the load request to
     * the playlist's manager, and onPlaylistLoaded plays the track.
     */
    private void playRequested(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = null;
        if (playlist != null && (playlistId == null || playlistId.equals(playlist.id))) {
            if (playlist.isValidIndex(index)) {
                play(index);
            }
        } else if (loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Leaves the track in the player and prepares the track at index; onPrepared starts it.
     */
    private void play(int index) {
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        AudioItem next = playlist.getItem(index);
        boolean changed = !next.matches(item);
        item = next;
        if (changed) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            setDataSource(next);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
    }

    /**
     * An asset opens from the playlist's folder; a track the cache has downloaded plays from its
     * file, and any other from its URL.
     */
    private void setDataSource(AudioItem track) throws IOException {
        streaming = false;
        if (track.isAsset()) {
            String path = TextUtils.isEmpty(playlist.folder) ? track.uri : playlist.folder + "/" + track.uri;
            AssetFileDescriptor file = getAssets().openFd(path);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
        } else if (cacheService != null && cacheService.isDownloaded(track.uri)) {
            player.setDataSource(cacheService.getFilePath(track.uri));
        } else {
            streaming = true;
            player.setDataSource(track.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        int position = startPosition > 0 ? startPosition : keptPosition();
        startPosition = 0;
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
        }
        // A pause while preparing leaves the track ready but paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The next track in play order follows, as the repeat mode says; after the last one playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        keepPosition(0);
        releasePlayer(false);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            item = null;
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            broadcastPosition(mp.getCurrentPosition());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            int position = player.getCurrentPosition();
            keepPosition(position);
            setState(PlaybackState.Paused);
            broadcastPosition(position);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer(true);
        item = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves to the next or previous track and plays it, unless playback is stopped: then only the
     * current track moves.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.moveToPrevious();
        }
        if (playlist.getCurrentIndex() == index) {
            return;
        }
        if (state == PlaybackState.Stopped) {
            broadcastState();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * The track could not be played: playback stops and the screens show why.
     */
    private void fail() {
        AudioItem failed = item;
        releasePlayer(false);
        item = null;
        setState(PlaybackState.Stopped);
        String name = TextUtils.isEmpty(failed.title) ? failed.uri : failed.title;
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
        stopSelf();
    }

    private void releasePlayer(boolean keepPosition) {
        if (player != null) {
            if (keepPosition && prepared) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
            prepared = false;
        }
    }

    /**
     * Where the track in the player was left, as the audio cache keeps it; live streams have no
     * position.
     */
    private int keptPosition() {
        return cacheService != null && !item.type.isLive() ? cacheService.getItem(item.uri).position : 0;
    }

    private void keepPosition(int position) {
        if (cacheService != null && item != null && !item.type.isLive()) {
            cacheService.setItemPosition(item.uri, position);
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        broadcastState();
    }

    private void broadcastState() {
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
