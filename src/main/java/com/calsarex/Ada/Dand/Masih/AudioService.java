package com.calsarex.Ada.Dand.Masih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. TODO(playback): real implementation.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /** Reset to 0 by the screens before each request; the track comes with TRACK_INDEX. */
    public int startPosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void resetPlayback(boolean verbose) {
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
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

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public String getTrackTitle() {
        return null;
    }

    public void seekTo(int position) {
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getStartAction() {
        return "com.calsarex.Ada.Dand.Masih.audio.action.START";
    }

    public String getPauseAction() {
        return "com.calsarex.Ada.Dand.Masih.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.calsarex.Ada.Dand.Masih.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.calsarex.Ada.Dand.Masih.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.calsarex.Ada.Dand.Masih.audio.action.NEXT";
    }
}
