package com.calsarex.Ada.Dand.Masih;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server: the Shoutcast v1 status page /7.html on the
 * stream URL's host and port.
 */
public class RemoteInfoTask extends InfoTask<String, StreamStats> {
    /**
     * Gets the stream's status on the main thread; when it can't be had, first a message with a
     * code, then the task's failure Runnable runs.
     */
    public interface ResultListener {
        void onResult(StreamStats stats);

        /**
         * The message is the stream URI; code -1 means its server could not be reached, -3 that
         * its status page holds no status line.
         */
        void onMessage(String message, int code);
    }

    static final int SERVER_UNREACHABLE = -1;
    static final int NO_STATUS_LINE = -3;
    /** A status page is a line of a few dozen characters; more than this is no status page. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ResultListener listener;
    private String streamUri;
    private int error;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            // e.g. http://host:8000/live has its status at http://host:8000/7.html.
            connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // A Shoutcast v1 server sends the status page only to browsers, others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The line sits in the page's body: "<html><body>1,1,4,32,2,128,Title</body></html>".
                String page = readPage(connection.getInputStream());
                StreamStats stats = StreamStats.fromStatusLine(page.replaceAll("<[^>]*>", "").trim());
                if (stats != null) {
                    return stats;
                }
            }
            error = NO_STATUS_LINE;
        } catch (IOException e) {
            error = SERVER_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        setFailed();
        return null;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (error != 0) {
            listener.onMessage(streamUri, error);
        }
        super.onPostExecute(stats);
    }

    @Override
    protected void deliver(StreamStats stats) {
        listener.onResult(stats);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
