package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: registers a sound with the
 * media store in the public Ringtones, Notifications or Alarms directory of external storage,
 * copies the track (an asset of the playlist folder, or the cached download of a remote file)
 * to it and makes it the RingtoneManager default of the type asked for. Broadcasts RINGTONE_SET,
 * or ERROR when the track can't be copied or registered; both carry the request's extras.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.calsarex.Ada.Dand.Masih.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            final Uri uri = copy(open(item, folder), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        final Intent notifyIntent = new Intent(action);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }

    /**
     * The track's sound: an asset of the playlist folder, or the cached download of a remote
     * file, which must be downloaded first.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset lives in the playlist folder, e.g. "Audio499227/playlist_3/track1.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isCacheable() && cache != null && cache.isDownloaded(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        throw new IOException("Not downloaded: " + item.uri);
    }

    /**
     * Registers a new sound of the type with the media store, titled as the track and named
     * after the last segment of its URI, in the public directory of the type, and copies the
     * track to the file of that entry. Returns the entry's content URI.
     */
    private Uri copy(InputStream in, AudioItem item, int type) throws IOException {
        try {
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file's path from these.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type) + "/");
            } else {
                values.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(getDirectoryType(type)), name).getPath());
            }

            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            final File file = uri != null ? getFile(uri) : null;
            if (file == null) {
                throw new IOException("Not registered: " + name);
            }
            file.getParentFile().mkdirs();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * The file of a media store entry, or null when the entry isn't there.
     */
    private File getFile(Uri uri) {
        final Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The public directory of external storage for a RingtoneManager type.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
