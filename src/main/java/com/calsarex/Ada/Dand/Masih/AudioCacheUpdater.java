package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED takes
 * the map the cache service holds for the file named AUDIO_CACHE_FILENAME, or else loads the
 * file, marks KEY downloaded at PATH, saves the file and reports SAVED, CANCELLED (the service
 * was stopped during the load) or ERROR as a local broadcast that carries the request's extras
 * back, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. The cache service starts it as a
 * foreground service, so each request first puts up its notification.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable running = cancellable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.KEY");
        String path = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.PATH");
        CancelToken token = new CancelToken();
        cancellable = token;
        String result;
        try {
            // A map the cache service holds for the file is updated in place, so the service
            // does not later save its stale copy over the record.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, fileName, token);
            }
            if (token.isCancelled()) {
                result = "CANCELLED";
            } else {
                // The map keeps file names relative to the cache directory.
                String directory = cache.getDirectory() + File.separator;
                cache.setPath(key, path.startsWith(directory) ? path.substring(directory.length()) : path);
                cache.setComplete(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            cancellable = null;
        }
        Intent notifyIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
