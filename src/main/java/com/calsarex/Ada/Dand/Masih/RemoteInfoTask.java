package com.calsarex.Ada.Dand.Masih;

/**
 * Reads a live stream's status from its server. TODO(track info): real implementation.
 */
public class RemoteInfoTask extends InfoTask<String, StreamStats> {
    public interface ResultListener {
        void onResult(StreamStats stats);

        void onMessage(String message, int code);
    }

    private final ResultListener listener;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        throw new UnsupportedOperationException("TODO");
    }
}
