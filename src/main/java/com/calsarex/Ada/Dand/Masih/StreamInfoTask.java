package com.calsarex.Ada.Dand.Masih;

/**
 * Reads a remote file's tags by URL. TODO(track info): real implementation.
 */
public class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        throw new UnsupportedOperationException("TODO");
    }
}
