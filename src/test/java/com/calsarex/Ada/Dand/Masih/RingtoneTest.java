/*
 * Robolectric tests of setting a row's track as ringtone, notification sound or alarm from the
 * context menus of Audio499227 and Audio499228. The results are checked through the
 * SetRingtoneService broadcasts and the media store entries the defaults point at. TYPES, LABELS
 * and DIRECTORIES are parallel arrays indexed by sound: 0 is the ringtone, 1 the notification
 * sound, 2 the alarm. setUp mounts external storage, grants storage write permission and registers
 * a receiver that records each service broadcast by its suffix; the tests then change one
 * condition at a time. choose opens a row's context menu, selects an entry and runs the queued
 * starts, after which assertSet checks the broadcasts and assertSetFromAsset checks the stored
 * sound. Most tests loop over both screens, so any condition a test changes must be restored, or
 * must still hold, for the second screen.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.StandInServer;

/**
 * Setting a row's track as ringtone, notification sound or alarm from the row context menu of
 * both audio screens, with the permissions it needs, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action prefix of the service's broadcasts; the receiver strips it, leaving RINGTONE_SET or
     * ERROR.
     */
    private static final String SERVICE = "com.calsarex.Ada.Dand.Masih.SetRingtoneService.";
    /**
     * Index i means the same sound in all three arrays.
     */
    private static final int[] TYPES = {
        RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] LABELS = {R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    /**
     * The folder that each sound's copy must land in.
     */
    private static final String[] DIRECTORIES = {
        Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private StandInServer server;
    private Host host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = Host.startServer();
        host = new Host();
        // Mounted storage and a granted write permission are the baseline, and tests change these
        // to reach the refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the suffix, so the list reads like "[RINGTONE_SET]".
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The remote-file test registers a cache under this name, and null is registered here
        // before the next test runs.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop();
    }

    /** Job 1: each sound type of an asset row is set on both screens. */
    @Test
    public void setsEachSoundOfAnAssetRow() throws IOException {
        for (Activity activity : screens()) {
            // Each screen uses its first asset row.
            int row = rowOf(activity, AudioItem.Type.ASSET);
            for (int i = 0; i < TYPES.length; i++) {
                choose(activity, row, LABELS[i]);
                assertSet(true);
                // assertSet cleared the list, so each sound is checked on its own.
                assertSetFromAsset(activity, row, i);
            }
        }
    }

    /** Job 2: without WRITE_SETTINGS, the explanation, then the settings screen. */
    @Test
    public void asksForWriteSettingsFirst() throws IOException {
        for (Activity activity : screens()) {
            int row = rowOf(activity, AudioItem.Type.ASSET);
            // The app op is set to errored so that the screen has to ask for WRITE_SETTINGS.
            allowWriteSettings(false);
            ShadowActivity shadow = shadowOf(activity);
            choose(activity, row, LABELS[2]);
            // Declining the explanation opens no settings screen and sets nothing.
            assertEquals(activity.getString(R.string.write_settings_permission_request), answerDialog(DialogInterface.BUTTON_NEGATIVE));
            assertNull(shadow.getNextStartedActivityForResult());
            // The first round leaves the permission denied and the second grants it.
            for (boolean allowed : new boolean[]{false, true}) {
                choose(activity, row, LABELS[1]);
                answerDialog(DialogInterface.BUTTON_POSITIVE);
                ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                // The settings screen is opened for this app's package.
                assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
                allowWriteSettings(allowed);
                // The result code is CANCELED in both rounds, so only the app-op mode set just
                // before decides whether the sound is set.
                shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                host.deliverStarts();
                assertSet(allowed);
            }
            // Checked once after the loop, on the notification sound set in the granted round.
            assertSetFromAsset(activity, row, 1);
        }
    }

    /** Job 3: without storage permission, the runtime request, with its rationale when asked for. */
    @Test
    public void requestsStoragePermission() throws IOException {
        for (Activity activity : screens()) {
            int row = rowOf(activity, AudioItem.Type.ASSET);
            // The denied storage permission stays in force for the second screen too.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Denied, cancelled (null) and granted: only the granted answer sets the alarm.
            int[][] answers = {{PackageManager.PERMISSION_DENIED}, null, {PackageManager.PERMISSION_GRANTED}};
            for (int[] answer : answers) {
                choose(activity, row, LABELS[2]);
                answerPermission(activity, answer);
                assertSet(answer != null && answer[0] == PackageManager.PERMISSION_GRANTED);
            }
            assertSetFromAsset(activity, row, 2);

            // With a rationale due, the screen first explains and then requests the permission
            // once the user agrees.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            choose(activity, row, LABELS[1]);
            assertEquals(activity.getString(R.string.file_save_permission_request), answerDialog(DialogInterface.BUTTON_POSITIVE));
            answerPermission(activity, new int[]{PackageManager.PERMISSION_GRANTED});
            assertSet(true);
            assertSetFromAsset(activity, row, 1);
            // Reset so that the second screen starts without the rationale.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        }
    }

    /** Job 4: no external storage, a live stream, a ringtone without telephony, an invalid row. */
    @Test
    public void refusesWhatCannotBeSet() {
        for (Activity activity : screens()) {
            int row = rowOf(activity, AudioItem.Type.ASSET);
            // With storage removed the screen refuses with a toast that names the sound.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, row, LABELS[1]);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
            // Built while the phone type is still GSM, so this menu still has the ringtone entry.
            ContextMenuBuilder menu = menuOf(activity, row);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // Choosing the entry after telephony is gone gets the wifi refusal, and a menu built
            // now leaves the entry out.
            activity.onContextItemSelected(find(activity, menu, LABELS[0]));
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertNull(find(activity, menuOf(activity, row), LABELS[0]));
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // A menu item in the entries' group whose id equals the row count, one past the last
            // row, so the screen finds no item for it.
            MenuItem stale = menu.add(find(activity, menu, LABELS[2]).getGroupId(), list(activity).getAdapter().getItemCount(), 0, "");
            activity.onContextItemSelected(stale);
            assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

            int live = rowOf(activity, AudioItem.Type.STREAM);
            if (live >= 0) { // only the first screen has a live stream
                // A live stream can't be set as a sound, and the toast names the alarm sound.
                choose(activity, live, LABELS[2]);
                assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            }
            // deliverStarts returns the number of starts it ran, and none of the refusals started
            // a service.
            assertEquals(0, host.deliverStarts());
        }
        for (int type : TYPES) {
            // No default sound was set either.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    /** A remote file is set from its cached download; one not downloaded is an error. */
    @Test
    public void setsRemoteFileFromItsCachedDownload() throws IOException {
        Activity activity = screens()[0];
        // The first screen's first remote file row.
        int row = rowOf(activity, AudioItem.Type.FILE);
        choose(activity, row, LABELS[0]);
        // The file is not downloaded yet, so the service sends ERROR and no ringtone is set.
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[0]));

        // The cache service's start sets the directory of the cached files.
        host.service(AudioCacheService.class);
        String uri = item(activity, row).uri;
        // A cache map with the row's URI mapped to cached.mp3 and marked complete, so the service
        // can use the file.
        AudioCacheMap cache = new AudioCacheMap(1, null);
        cache.setPath(uri, "cached.mp3");
        cache.setComplete(uri, true);
        File cached = new File(cache.getFilePath(uri));
        byte[] bytes = {1, 2, 3, 4};
        // The parent directory may not exist yet, so it is created before the four bytes are
        // written.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), bytes);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        choose(activity, row, LABELS[0]);
        // broadcasts was not cleared, so the earlier ERROR is still listed before RINGTONE_SET.
        assertEquals("[ERROR, RINGTONE_SET]", broadcasts.toString());
        // The ringtone entry's file holds exactly the cached bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(defaultEntry(0).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    /** Whether a sound was set since the last call. */
    private void assertSet(boolean set) {
        // For example, assertSet(false) expects "[]". Clearing the list keeps the next check to
        // its own broadcasts.
        assertEquals(set ? "[RINGTONE_SET]" : "[]", broadcasts.toString());
        broadcasts.clear();
    }

    private Activity[] screens() {
        // Both screens are set up before the queued starts run, so each one begins with the
        // requests its start made already handled.
        Activity[] screens = {Robolectric.buildActivity(Audio499227.class).setup().get(),
            Robolectric.buildActivity(Audio499228.class).setup().get()};
        host.deliverStarts();
        return screens;
    }

    private static RecyclerView list(Activity activity) {
        // Measure and layout make view holders exist for the rows, which the context menus and
        // lookups need.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static AudioItem item(Activity activity, int row) {
        // getItem returns Object here, hence the cast to AudioItem.
        return (AudioItem) ((AudioListAdapter) list(activity).getAdapter()).getItem(row);
    }

    /** The first row of a type, or -1. */
    private static int rowOf(Activity activity, AudioItem.Type type) {
        for (int row = 0; row < list(activity).getAdapter().getItemCount(); row++) {
            if (item(activity, row).type == type) {
                return row;
            }
        }
        return -1;
    }

    /** The context menu a long press on the row opens. */
    private static ContextMenuBuilder menuOf(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as the row view would for a long press.
        list(activity).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem find(Activity activity, ContextMenuBuilder menu, int label) {
        for (int i = 0; i < menu.size(); i++) {
            // Matched by label text. The result is null when the screen left the entry out.
            if (activity.getString(label).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses an entry of the row's context menu, and lets the services run. */
    private void choose(Activity activity, int row, int label) {
        // The menu is rebuilt on each call, so it reflects the conditions at that moment.
        activity.onContextItemSelected(find(activity, menuOf(activity, row), label));
        host.deliverStarts();
    }

    /** Answers the storage permission request as the system does; null cancels it. */
    private void answerPermission(Activity activity, int[] results) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The pending request must ask for the storage write permission and nothing else.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        // Granted or denied answers come back as RESULT_OK with the names and results. A null
        // answer comes back as RESULT_CANCELED with no data, like a cancelled request.
        shadowOf(activity).receiveResult(request.intent, results != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results == null ? null
            : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        host.deliverStarts();
    }

    /** Presses a button of the dialog shown and returns its message. */
    private static String answerDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        // Runs the work the button click posted.
        Host.idle();
        return message;
    }

    private void allowWriteSettings(boolean allowed) {
        // ERRORED is the denied mode, set for this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store entry that the type's default sound points at. */
    private ContentValues defaultEntry(int i) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[i]);
        // The cursor must hold the entry, and it is closed when the method returns.
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues entry = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, entry);
            return entry;
        }
    }

    /** The default of the type is set, from a copy of the row's asset in the type's directory. */
    private void assertSetFromAsset(Activity activity, int row, int i) throws IOException {
        AudioItem track = item(activity, row);
        ContentValues entry = defaultEntry(i);
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        // For example, for i = 1 the parent folder must be Environment.DIRECTORY_NOTIFICATIONS.
        assertEquals(DIRECTORIES[i], file.getParentFile().getName());
        assertEquals(track.title, entry.getAsString(MediaStore.MediaColumns.TITLE));
        // Exactly one flag is set, the one for the sound: for i = 1 the list is [0, 1, 0].
        assertEquals(Arrays.asList(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0), Arrays.asList(entry.getAsInteger(MediaStore.Audio.AudioColumns.IS_RINGTONE),
            entry.getAsInteger(MediaStore.Audio.AudioColumns.IS_NOTIFICATION), entry.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM)));
        // An asset row's URI is a path inside its screen's asset folder, and the stored file must
        // be a byte-for-byte copy of that asset.
        String folder = activity instanceof Audio499227 ? "Audio499227/playlist_3/" : "Audio499228/playlist_4/";
        try (InputStream in = activity.getAssets().open(folder + track.uri)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }
}
