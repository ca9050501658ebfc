package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request to TO_PATH, on the worker thread, and reports each step
 * to AudioCacheService as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. A CANCEL request stops the running download of its URI at once and drops the requests
 * for that URI that came before it and still wait in the queue.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.calsarex.Ada.Dand.Masih.extra.";
    private static final String BROADCAST = "com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.calsarex.Ada.Dand.Masih.FileDownloader.action.CANCEL";
    /** PROGRESS is sent at most this often, and once more when the file is complete. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The TIMESTAMP of the latest CANCEL per URI, until the worker reaches that CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private volatile String runningUri;
    private volatile Cancellable running;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as a request arrives, so a CANCEL reaches the download that
     * is running. The CANCEL is still queued, and onHandleIntent forgets it once the requests
     * before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            Cancellable download = running;
            if (download != null && fromUri.equals(runningUri)) {
                download.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable download = running;
        if (download != null) {
            download.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            return;
        }

        // Published before the cancel times are read, so a CANCEL that arrives meanwhile is seen
        // either here or by onStartCommand.
        CancelToken token = new CancelToken();
        running = token;
        runningUri = fromUri;
        Long cancelledAt = cancelTimes.get(fromUri);
        if (cancelledAt != null && cancelledAt >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)) {
            token.cancel();
        }

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        // Without OVERWRITE a file already at TO_PATH is taken as the download: it was written
        // through a temporary file, so it is complete.
        boolean fetch = intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists();
        Intent result;
        try {
            if (!token.isCancelled()) {
                broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));
                if (fetch) {
                    download(intent, fromUri, temp, token);
                }
            }
            if (token.isCancelled()) {
                temp.delete();
                result = result(intent, "CANCELLED");
            } else if (!fetch || temp.renameTo(target)) {
                result = result(intent, "DOWNLOADED");
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            } else {
                throw new IOException("Can't move the download to " + toPath);
            }
        } catch (IOException e) {
            temp.delete();
            result = result(intent, "ERROR");
            result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        } finally {
            running = null;
            runningUri = null;
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * A broadcast about the request's download; every one names the URI, the target path and the
     * cache file the request was tagged with.
     */
    private static Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return result;
    }

    /**
     * GETs the file with the request's Accept header into temp, sending PROGRESS on the way.
     * Refuses an answer other than 2xx and one of an unacceptable MIME type. Returns early when the
     * token is cancelled.
     */
    private void download(Intent request, String fromUri, File temp, Cancellable token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";", 2)[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; !token.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(request, done, total);
                    }
                }
            }
            if (!token.isCancelled()) {
                sendProgress(request, done, total > 0 ? total : done);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(progress);
    }
}
