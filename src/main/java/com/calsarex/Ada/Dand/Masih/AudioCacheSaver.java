package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that file, on the
 * worker thread, and reports SAVED or ERROR, with FILENAME, as a local broadcast. The service
 * starts it as a foreground service, so each request first puts up its notification.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of a service that writes a cache file.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent notifyIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
