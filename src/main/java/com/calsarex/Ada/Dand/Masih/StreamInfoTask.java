package com.calsarex.Ada.Dand.Masih;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags by URL.
 */
public class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the form with headers takes a URL; the plain one takes a file path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The file can't be fetched or is no media file.
            setFailed();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void deliver(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
