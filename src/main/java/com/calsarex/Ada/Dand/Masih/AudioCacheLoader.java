/*
 * Loads a named audio cache file into a new AudioCacheMap on the IntentService worker thread,
 * registers it with AudioCacheService when the load completes uncancelled, and reports LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR as local broadcasts that copy the request's extras. A CANCEL
 * intent, handled on the main thread in onStartCommand, cancels the token of the load in progress
 * through the shared volatile cancellable field and stops the service without queueing the intent.
 */
package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Token of the most recent load, written on the worker thread and cancelled from the main
     * thread or from onDestroy.
     */
    private volatile Cancellable cancellable;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Returning START_NOT_STICKY skips super, so the CANCEL intent is never queued and
            // never reaches onHandleIntent.
            if (action != null && action.equals("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.action.CANCEL")) {
                if (cancellable != null) {
                    cancellable.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
        Intent notifyIntent;
        // A null or empty filename falls through to the ERROR broadcast at the end.
        if (filename != null && filename.length() > 0) {
            final Cancellable token = new CancelToken();
            cancellable = token;
            try {
                // Each request builds a fresh map of the default cache size, so nothing from an
                // earlier load is reused.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, filename, token);
                // A cancelled load is never registered; its broadcast also puts the filename back
                // in case the copied extras lacked it.
                if (token.isCancelled()) {
                    notifyIntent = new Intent();
                    notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.CANCELLED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        notifyIntent.putExtras(intent.getExtras());
                    }
                    notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notifyIntent);
                }
                else {
                    AudioCacheService.registerCache(filename, cache);
                    notifyIntent = new Intent();
                    notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        notifyIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(notifyIntent);
                }
                return;
            } catch (FileNotFoundException e) {
                notifyIntent = new Intent();
                notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    notifyIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(notifyIntent);
                }
                else {
                    broadcaster.sendBroadcast(notifyIntent);
                }
                return;
            } catch (IOException e) {
                // Any other IOException leaves the try without returning and reaches the ERROR
                // broadcast below.
                e.printStackTrace();
            }
        }

        notifyIntent = new Intent();
        notifyIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present, so an error with no extras still sends a bare ERROR
        // broadcast.
        if (intent != null && intent.getExtras() != null) {
            notifyIntent.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(notifyIntent);
        }
        else {
            broadcaster.sendBroadcast(notifyIntent);
        }
    }
}
