/*
 * Keeps a map of audio download entries for one chosen cache file, runs the downloads, and has the
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services load and store that map.
 * setCurrentFile picks the active map: it saves the previous one, then reuses the map already
 * registered under the new name or creates one and starts a load. startDownload queues an item,
 * shows a shared foreground notification and starts FileDownloader. Results come back as local
 * broadcasts to the four inner receivers registered in onCreate, which update item status, the
 * pendingDownloads set and activeTaskCount, and leave the foreground when the count reaches zero.
 * Status changes stamp lastChangeTime, and comparing it with lastSaveTime decides whether a save
 * is due.
 */
package com.calsarex.Ada.Dand.Masih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the private SharedPreferences file that holds only the per-file "not found" flags
     * written by markNotFound and read by isMarkedNotFound.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Prefix joined with a cache file name to build one boolean key per file; a file named "list1"
     * gets the key "notfound_list1".
     */
    private static final String PREF_NOTFOUND_KEY = "notfound_";

    /**
     * Static registry from cache file name to map, shared by every instance through getCache and
     * registerCache. It stays null until the first registration creates it, so each reader checks
     * for null first; a ConcurrentHashMap allows access from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to every AudioCacheMap this service creates, both in the field
     * initializer and in onCreate and selectCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Set in onCreate and used for every broadcast this service sends and every receiver it
     * registers, so those messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file that backs currentCache. An empty value means no file has been chosen yet,
     * and setCurrentFile then merges the entries held so far into the first file selected.
     */
    private String currentFileName = "";
    /**
     * Name of the file a plain loader run was started for. startLoader will not start a second run
     * for the same name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only
     * when they match it; it is reset to "" once the outcome arrives.
     */
    private String loadingFileName;
    /**
     * File to load once the running save finishes: each of the SAVED, CANCELLED and ERROR saver
     * results starts a loader for it and clears it. startLoader clears it as well when it loads
     * that name directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the file the saver is writing. startSaver skips a second save of that name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads that started the foreground notification and have not yet finished.
     * startForegroundNotification raises it; each finish, cancel or error of a tracked download
     * lowers it, and when it reaches zero the service saves if needed and leaves the foreground. A
     * negative value is clamped back to zero.
     */
    private int activeTaskCount;
    /**
     * URIs handed to FileDownloader whose outcome has not arrived yet. It is null rather than
     * empty when nothing is pending, so every use checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so each progress update changes the same
     * notification instead of posting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every download uses the same notification id, so the shown notification is replaced rather
     * than added. activeTaskCount, not the notification, records how many downloads are running,
     * which is why it is raised before each call.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stamped on every status change, every position change and after a load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFileName.
     */
    private long lastSaveTime;

    /**
     * Given to every map this service creates or adopts, so that a file delete done by the map is
     * reported as a DELETED broadcast, or as an ERROR broadcast with a localized message naming
     * the path when the delete fails.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Runs before onCreate, so a map exists from construction on. onCreate replaces it only when
     * it is null or the shared EMPTY map, and then attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional second receiver of status changes, called after the local broadcast has gone out,
     * and only when it is non-null.
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Attached to whichever map is current. For each change it stamps lastChangeTime so that a
     * later saveIfChanged writes the map, sends STATUS_CHANGE carrying the enum name of the status
     * and the URI, and then forwards the change to externalStatusListener.
     */
    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.STATUS", status.name());
            intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name and for any name before the first registration, so
     * callers such as selectCache treat null as "not in memory yet".
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        return cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Returns false for an empty name and for names never flagged, because the preference defaults
     * to false. mergeCache uses it to avoid reloading a file that was already merged and deleted,
     * or that was reported missing.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOTFOUND_KEY + fileName, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply() writes to disk asynchronously, but later
     * reads through the same SharedPreferences see the new value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_KEY + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry, so this method also unregisters. An empty or null name is
     * ignored. The registry is created lazily on the first call.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Starts a download without overwrite, without autoplay and without an autoplay intent, and
     * returns the result of startDownload.
     */
    public final boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Each bind gets a new LocalBinder built around this instance, which lets bound clients call
     * the public methods directly instead of sending intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return new LocalBinder<>(AudioCacheService.this);
    }

    /**
     * Order matters here: the broadcast manager and notification manager must exist before any
     * receiver is registered or any notification is posted, and the map directory must be set
     * before a map is used.
     */
    @Override public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The directory is set statically on AudioCacheMap, so every map, including ones created
        // later in selectCache, resolves its files under files/audio_cache.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
        // Android O and later need a notification channel. Its id "audio_cache" must match the id
        // that getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a usable map, so this only replaces a missing map
        // or the shared EMPTY one. Attaching listeners to EMPTY would affect every user of it.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        // Without this listener, status changes on the first map would neither be broadcast nor
        // mark the cache as changed.
        this.currentCache.statusListener = this.broadcastListener;

        // Each receiver is registered only while its field is null, so onCreate never registers
        // the same receiver twice. onDestroy unregisters them and sets the fields back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Cleared so that the first startSaver call is not mistaken for a save of a file
                // that is already running.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Cleared so that the first startLoader call is not skipped as a repeat load.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first so that no result arrives during teardown.
     * saveIfChanged then runs while currentCache is still set, because startSaver saves that map.
     * The listeners are detached last, since the map stays in the static registry and must not
     * call back into a destroyed service.
     */
    @Override public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;

        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Starts AudioCacheLoader as a plain service with the file name as its only extra. A request
     * for the file already loading is dropped. A load that matches the deferred
     * pendingLoadFileName clears it, so the saver receiver does not start it a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                this.startService(intent);
                if (fileName.equals(this.pendingLoadFileName)) {
                    this.pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is first registered under that name, where
     * getCache can return it. The saver is started as a foreground service, which Android O and
     * later require when a service is started from the background. A second save of the name in
     * savingFileName is skipped until its result arrives.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(this.savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCache(fileName, cacheMap);
                    intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * An unknown name gets a fresh map that is registered and then loaded; the LOADED result calls
     * back here with canMerge set. A name already in memory adopts the registered map and gives it
     * this service's listeners.
     */
    private void selectCache(String fileName, boolean canMerge) {
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.broadcastListener;

            registerCache(fileName, this.currentCache);
            this.startLoader(fileName);
        } else {
            // Already registered in memory
            // Copy listeners
            map.deleteListener = this.deleteListener;
            map.statusListener = this.broadcastListener;

            // The current entries are folded in only when merging is allowed and the registered
            // map is a different object. When the loader result finds the same map that was
            // registered before the load, nothing is merged.
            if (canMerge && this.currentCache != null && map != this.currentCache) {
                map.mergeFrom(this.currentCache);
            }
            this.currentCache = map;
        }
        this.currentFileName = fileName;
    }

    /**
     * fileName must not be null, because length() is called on it, and an empty name is ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                // Reselecting the current file does nothing, so no save and no reload are
                // triggered.
                if (fileName.equals(this.currentFileName)) {
                    return;
                } else if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    // The old file is saved before the switch, because saveCurrentCache saves
                    // whatever map is current and selectCache replaces it. The new map is then
                    // taken without merging, so entries do not leak between files.
                    this.saveCurrentCache();
                    selectCache(fileName, false);
                } else {
                    // No file was chosen yet, so the entries gathered in memory so far are merged
                    // into the selected file's map.
                    selectCache(fileName, true);
                }
            } else {
                // With no current map there is nothing to save or merge.
                selectCache(fileName, false);
            }
        }
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges the current entries into it, deletes that file and flags it as not found. The
     * current file itself and names already flagged are skipped, and the call does not wait for
     * the result.
     */
    public final void mergeCache(String fileName) {
        boolean needLoad = fileName.length() > 0 && !isMarkedNotFound(this, fileName);
        if (needLoad) {
            if (!fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Registers the current map under the current name and starts the saver for it. Both use the
     * fields as they are now, so this must run before currentCache or currentFileName change.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCache(this.currentFileName, this.currentCache);
        this.saveCache(this.currentFileName);
    }

    /**
     * Always saves currentCache, even when fileName differs from currentFileName, as happens with
     * a SAVE_CACHE intent that names another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Returns true when the URI is already pending, when the file is already cached on disk, or
     * when a download was started. It returns false when there is no map, when the URI is null or
     * empty, or when NetworkPolicy.isAllowed returns false. For example, a new URI with network
     * allowed goes to QUEUED, gets a path, raises activeTaskCount and is added to
     * pendingDownloads.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This runs before any other check, so a second request for a running download returns
        // true without a second notification or a second FileDownloader start.
        if (this.isPendingDownload(fromUri)) {
            // The download is already pending
            return true;
        }

        final String path;
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The downloaded flag alone is not enough, because the file may have been wiped. A
            // missing file falls through and is downloaded again under the normal path.
            if (!overwrite && this.currentCache.isDownloaded(fromUri)) {
                path = this.currentCache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // File already downloaded and not wiped or deleted
                    this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromUri, path);
                    return true;
                }
            }

            // QUEUED is set before the directory and path exist, so listeners see the item queued
            // even though the directory is created only after this.
            if (NetworkPolicy.isAllowed()) {
                // This updates the status of the cache item to QUEUED
                this.currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                String cacheDir = this.currentCache.getDirectory();
                // mkdirs returns false when the directory already exists. The result is not
                // needed, because the download itself fails if the directory is still missing.
                File dir = new File(cacheDir);
                dir.mkdirs();

                // This updates the path of the cache item
                String relativePath = this.currentCache.buildPath(fromUri);
                // The relative path must be stored before the intent is built, because TO_PATH is
                // read back through getFilePath and would otherwise not reflect this path.
                this.currentCache.setPath(fromUri, relativePath);

                // Start download
                this.startForegroundNotification(getNotificationBuilder().setContentText("").build());
                Intent intent = new Intent(this, FileDownloader.class);
                //noinspection Convert2Diamond
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // HTML responses are rejected
                unacceptableMimeTypes.add("text/html");

                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the download started. The receiver
                // compares it with currentFileName to tell whether the user switched files in the
                // meantime.
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                // Stamped with the start time; the same extra carries the request time on cancel
                // intents too.
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.OVERWRITE", false);
                intent.putStringArrayListExtra("com.calsarex.Ada.Dand.Masih.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);

                // Marked only after FileDownloader has been started; every result handler removes
                // the URI again.
                this.markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the last change is newer than the last confirmed save; for example, a change at
     * 1500 ms after a save at 1200 ms returns true. Both fields start at 0, so a service that has
     * never changed anything reports false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFileName. That name may be empty, in which case startSaver does nothing.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    /**
     * Only QUEUED and DOWNLOADING items are cancelled. The cancel goes to FileDownloader as an
     * action intent, and the state change and activeTaskCount decrement happen later, when the
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.calsarex.Ada.Dand.Masih.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * This and the three setters below pass straight to the current map and do nothing when there
     * is none, as after onDestroy.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressStatus(fromUri, progress, status);
        }
    }

    public final void setItemComplete(String fromUri, boolean complete) {
        if (this.currentCache != null) {
            this.currentCache.setComplete(fromUri, complete);
        }
    }

    /**
     * Needs a map, a non-empty URI, NetworkPolicy.isAllowed and an item marked downloaded, and
     * then returns true before any delete has finished. The outcome is reported only through the
     * callback's broadcasts.
     */
    public final boolean deleteCacheItem(final String fromUri) {
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isAllowed()
                && this.currentCache.isDownloaded(fromUri)) {
            final String path = this.currentCache.getFilePath(fromUri);
            // An empty path leaves the item untouched but still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone only resets the item to not complete and READY,
                // without sending a DELETED broadcast.
                if (file.exists()) {
                    // The callback reads currentCache when the delete finishes, not when it
                    // starts, and reports DELETED or a localized ERROR that names the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                // Mark the item as no longer downloaded
                                AudioCacheService.this.currentCache.setComplete(fromUri, false);
                                AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // Update item status
                    this.currentCache.setComplete(fromUri, false);
                    this.currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns the CacheItem.empty() placeholder instead of null when no map exists, so callers
     * need no null check.
     */
    public final CacheItem getItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * The four lookups from here on answer false or "" when no map exists, so they keep working
     * after onDestroy.
     */
    public final boolean hasItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    public final String getFilePath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Resolves a cached file name, as CacheItem.fileName holds it, in the cache directory.
     */
    public final String getLocalPath(String fileName) {
        if (this.currentCache != null) {
            return new File(this.currentCache.getDirectory(), fileName).getPath();
        } else {
            return "";
        }
    }

    /**
     * Keeps the play position of an item, in milliseconds; playback resumes from it. Like a status
     * change, it marks the cache as changed.
     */
    public final void setItemPosition(String fromUri, int position) {
        if (this.currentCache != null) {
            this.currentCache.setPosition(fromUri, position);
            this.lastChangeTime = System.currentTimeMillis();
        }
    }

    public final String getFileName(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Sent when startDownload finds the file already on disk, in place of the DOWNLOADING and
     * DOWNLOADED broadcasts.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * message. It is used for load and save failures, and for download errors that carry no
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED, CANCELLED and LOADED below follow the same pattern: one action plus
     * either a URI and path, or a cache file name.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again. Because the builder is
     * shared, content text and progress set by one caller stay on it for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Null-safe: false when no set exists or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Creates the set on first use. Adding a URI that is already pending has no effect, since it
     * is a set.
     */
    private void markPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * The intent and its action must be non-null, because getAction().equals is called directly.
     * START only makes sure the service is running, and SET_ITEM is accepted but does nothing.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.START")) {
            // With no name given, the current file is used. With ONLY_IF_CHANGED set, the save
            // happens only when hasUnsavedChanges is true; for example, a change at 900 ms and a
            // save at 1000 ms skips it.
            if (action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.SAVE_CACHE")) {
                String fileName;
                // Use currentFileName if no fileName is provided
                fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                if (!intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.LOAD_CACHE")) {
                // Falls back to the current file the same way. When both names are empty,
                // startLoader ignores the request.
                String fileName;
                fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                // Use currentFileName if no fileName is provided
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                this.startLoader(fileName);
            } else if (!action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.SET_ITEM")) {
                // Reads the same extras that startDownload takes as parameters, so an intent and a
                // direct call behave alike.
                if (action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT");
                    this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.calsarex.Ada.Dand.Masih.AudioCache.action.DELETE")) {
                    // The boolean result of deleteCacheItem is dropped here.
                    String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");
                    this.deleteCacheItem(fromUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles FileDownloader results. isCurrentCache is true when the download's cache file is
     * still the current one; otherwise the item counts as present only if the current map also
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName);

            // Marks the item DOWNLOADING, adds the URI to pendingDownloads and rebroadcasts the
            // event as the service's own DOWNLOADING action with the URI and path.
            if ("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists
                    boolean hasItem;

                    if (isCurrentCache) {
                        hasItem = true;
                    } else {
                        // Not current cache
                        hasItem = AudioCacheService.this.currentCache.hasItem(fromUri);
                    }

                    if (hasItem) {
                        String toPath = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH");

                        // Set item correct status
                        if (isCurrentCache) {
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        } else {
                            // Not current cache
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        }

                        // Track the download as pending
                        AudioCacheService.this.markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // For a known item, sets it complete and DOWNLOADED, fires the autoplay intent if
            // requested, clears it from pendingDownloads, broadcasts DOWNLOADED and then lowers
            // activeTaskCount. A cancelled PendingIntent is ignored.
            if ("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists
                    boolean hasItem;

                    if (isCurrentCache) {
                        hasItem = true;
                    } else {
                        // Not current cache
                        hasItem = AudioCacheService.this.currentCache.hasItem(fromUri);
                    }

                    if (hasItem) {
                        String toPath = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH");

                        // Set item correct status
                        if (isCurrentCache) {
                            AudioCacheService.this.currentCache.setComplete(fromUri, true);
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            // Not current cache
                            AudioCacheService.this.currentCache.setComplete(fromUri, true);
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }

                        if (intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Remove download from pending downloads
                        boolean autoClean = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        // autoClean was taken just above, before this removal, because afterwards
                        // isPendingDownload would report false and the count would never drop for
                        // a download from another cache file.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            //noinspection SuspiciousMethodCalls
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // When the last tracked download ends, the map is saved if changed, and
                        // stopForeground(true) also removes the shared progress notification.
                        if (autoClean) {
                            AudioCacheService.this.activeTaskCount--;
                            if (AudioCacheService.this.activeTaskCount <= 0) {
                                AudioCacheService.this.activeTaskCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                // Will stop the status bar notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map holds the URI, and hands the result to
                    // AudioCacheUpdater so the entry is written into the cache file the download
                    // belongs to. All three names must be non-empty.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH");
                        // Update cache file
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            // Call AudioCacheUpdater
                            Intent updaterIntent = new Intent("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras first; the explicit puts that
                                // follow override any extras with the same key.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // A uri in the current map has had its autoplay above.
                            updaterIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false)
                                && !AudioCacheService.this.currentCache.hasItem(fromUri));
                            // The updater reports back by KEY and PATH, which is why the URI and
                            // path are sent under those names.
                            updaterIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Updates only the notification, not the item or its status.
            if ("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists
                    boolean hasItem;

                    if (isCurrentCache) {
                        hasItem = true;
                    } else {
                        // Not current cache
                        hasItem = AudioCacheService.this.currentCache.hasItem(fromUri);
                    }

                    if (hasItem) {
                        // Missing extras read as 0.
                        long progress = intent.getLongExtra("com.calsarex.Ada.Dand.Masih.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.calsarex.Ada.Dand.Masih.extra.TOTAL_BYTES", 0);
                        String subText = "";
                        // Update status bar progress notification
                        Notification notification;

                        String toPath = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.TO_PATH");
                        // Shows only the part after the last slash, or after the last backslash
                        // when there is no slash; "/a/b/track.mp3" becomes "track.mp3". A path
                        // with neither is shown whole, and a null path leaves the text empty.
                        if (toPath != null) {
                            // Show only the file name part of the path
                            subText = toPath;
                            int startOfFileName = toPath.lastIndexOf('/');
                            if (startOfFileName < 0) {
                                startOfFileName = toPath.lastIndexOf('\\');
                            }
                            if (startOfFileName >= 0) {
                                subText = toPath.substring(startOfFileName + 1);
                            }
                        }

                        // The long byte counts are cast to int for setProgress, so counts above
                        // 2147483647 bytes do not fit.
                        notification = getNotificationBuilder()
                                .setContentText(subText)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Sets the item CANCELLED, then clears its pending entry and lowers activeTaskCount,
            // just as DOWNLOADED does.
            if ("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists
                    boolean hasItem;

                    if (isCurrentCache) {
                        hasItem = true;
                    } else {
                        // Not current cache
                        hasItem = AudioCacheService.this.currentCache.hasItem(fromUri);
                    }

                    if (hasItem) {
                        // Set item correct status
                        if (isCurrentCache) {
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        } else {
                            // Not current cache
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        }

                        // Only the current file's downloads or tracked URIs lower the count; a
                        // cancel for anything else changes only the status.
                        boolean autoClean = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);

                        if (autoClean) {
                            // Remove download from pending downloads
                            if (AudioCacheService.this.pendingDownloads != null) {
                                //noinspection SuspiciousMethodCalls
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeTaskCount--;
                            if (AudioCacheService.this.activeTaskCount <= 0) {
                                AudioCacheService.this.activeTaskCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                // Will stop the status bar notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                }
                return;
            }

            // Sets the item ERROR and forwards the downloader's message when there is one;
            // otherwise it sends the generic error without a URI.
            if ("com.calsarex.Ada.Dand.Masih.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists
                    boolean hasItem;

                    if (isCurrentCache) {
                        hasItem = true;
                    } else {
                        // Not current cache
                        hasItem = AudioCacheService.this.currentCache.hasItem(fromUri);
                    }

                    if (hasItem) {
                        // Set item correct status
                        if (isCurrentCache) {
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        } else {
                            // Not current cache
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        }

                        String errorMessage = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILE", fromUri);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // The same clean-up as CANCELLED, so a failed download also releases its
                        // share of the foreground notification.
                        boolean autoClean = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        if (autoClean) {
                            // Remove download from pending downloads
                            if (AudioCacheService.this.pendingDownloads != null) {
                                //noinspection SuspiciousMethodCalls
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeTaskCount--;
                            if (AudioCacheService.this.activeTaskCount <= 0) {
                                AudioCacheService.this.activeTaskCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                // Will stop the status bar notification
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache file was
     * current. Only URIs still in pendingDownloads lower activeTaskCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater has written the entry, so autoplay may fire now. It is set only when the
            // current map does not hold the URI, which avoids playing twice. DOWNLOADED is
            // broadcast whether or not the URI was pending.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check if a pending download is finished
                    String path = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.PATH");
                    // Read before the pending set is changed below, for the same reason as in the
                    // downloader receiver.
                    boolean autoClean = AudioCacheService.this.isPendingDownload(key);

                    if (intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsarex.Ada.Dand.Masih.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // A tracked download releases its pending entry and its share of the
                    // notification; an untracked one only broadcasts.
                    if (autoClean) {
                        // Remove from pending downloads so the service can stop if inactive
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Broadcast that the track has been downloaded
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // Remove one notification from the stack
                        AudioCacheService.this.activeTaskCount--;
                        if (AudioCacheService.this.activeTaskCount <= 0) {
                            AudioCacheService.this.activeTaskCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            // Will stop the status bar notification
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Broadcast that the track has been downloaded
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled update for a tracked URI still releases the pending entry and the count,
            // so the notification does not stay up.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    // Remove from pending downloads so the service can stop if inactive
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // Remove one notification from the stack
                    AudioCacheService.this.activeTaskCount--;
                    if (AudioCacheService.this.activeTaskCount <= 0) {
                        AudioCacheService.this.activeTaskCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        // Will stop the status bar notification
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }

            // Handled like CANCELLED; no error is broadcast for a failed update.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    // Remove from pending downloads so the service can stop if inactive
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // Remove one notification from the stack
                    AudioCacheService.this.activeTaskCount--;
                    if (AudioCacheService.this.activeTaskCount <= 0) {
                        AudioCacheService.this.activeTaskCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        // Will stop the status bar notification
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge load folds the current entries into another file's
     * map and retires that file; a plain load is accepted only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean needBroadcast = false;
                String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge request for the current file is ignored here as well as in
                    // mergeCache, so the current file's map is never merged into itself.
                    boolean merge = intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (map != null) {
                                // Copy listeners
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.broadcastListener;
                                // When the loaded map is a different object, the current entries
                                // go into it, and it then replaces currentCache.
                                if (map != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    map.mergeFrom(AudioCacheService.this.currentCache);
                                }

                                AudioCacheService.this.currentCache = map;
                                // Re-registers the merged map under the current file's name, so
                                // the current file now stands for the combined entries.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);

                                // getFileStreamPath resolves the merged file's name in the app
                                // files directory. The file is deleted asynchronously if it
                                // exists, and the callback ignores the result.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Flagging the name and dropping it from the registry keeps
                                // mergeCache and getCache from bringing the retired file back.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                // Stamped so that a later saveIfChanged writes the merged result.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                needBroadcast = true;
                            }
                        }
                    } else {
                        // Check whether we're expecting that file
                        boolean isCurrent = fileName.equals(AudioCacheService.this.currentFileName);
                        // A load for any other file is dropped without a broadcast. For the
                        // current file, selectCache adopts the loaded map and, with canMerge set,
                        // folds in the entries held meanwhile.
                        if (isCurrent) {
                            AudioCacheService.this.selectCache(fileName, true);

                            // Clears the deferred load for this name, so a save result arriving
                            // later does not load it again.
                            if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                                AudioCacheService.this.pendingLoadFileName = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            needBroadcast = true;
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
                if (needBroadcast) {
                    AudioCacheService.this.broadcastLoaded(fileName);
                }
                return;
            }

            // The cancel is rebroadcast only for the file this service is loading, and clears
            // loadingFileName so the same file can be requested again.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                if (fileName != null) {
                    // Check whether we're expecting that file
                    boolean expected = fileName.equals(AudioCacheService.this.loadingFileName);
                    if (expected) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }

            // A missing merge source is flagged so that mergeCache does not ask for it again. A
            // missing current file sends the generic error and leaves the fresh empty map that
            // selectCache registered.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // Mark this file name as not found
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        // Check whether we're expecting that file
                        boolean expected = fileName.equals(AudioCacheService.this.loadingFileName);
                        if (expected) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // Merge failures are dropped silently; only a failure for the file being loaded sends
            // the generic error.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.calsarex.Ada.Dand.Masih.extra.MERGE_AND_DELETE", false);

                if (!merge && fileName != null) {
                    // Check whether we're expecting that file
                    boolean expected = fileName.equals(AudioCacheService.this.loadingFileName);
                    if (expected) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for savingFileName only. Each outcome clears that field, so
     * a later save of the same file can start, and then starts any load deferred in
     * pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to results for the file this service is saving

            if ("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                // Results for any other name are ignored, so a late answer from an earlier save
                // cannot stamp lastSaveTime.
                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    // Update our timestamp so we can check whether we need to save again
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // Tell everyone that the cache has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calsarex.Ada.Dand.Masih.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME", cacheFileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the deferred load starts, so the service never treats a save
                    // as running while the next file loads.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }

            // Sends the service's CANCELLED broadcast with the cache file name, the same action
            // that cancelled loads use.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    // Tell everyone that saving has been cancelled
                    AudioCacheService.this.broadcastCancelled(cacheFileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }

            // Sends the generic error, leaves lastSaveTime unchanged so the map still counts as
            // unsaved, and starts any deferred load.
            if ("com.calsarex.Ada.Dand.Masih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsarex.Ada.Dand.Masih.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFileName)) {
                    // Tell everyone there has been an error
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }

        }
    }
}
