/*
 * Robolectric tests of setting a playlist track as the ringtone, notification or alarm sound
 * through the track context menu. The first test walks the permission path (the write-settings
 * dialog, the system settings page, then the storage request) and then sets one type from each
 * source: a bundled asset, a file in the cache directory and a link served by a local HttpServer.
 * The second test checks that refusals and unsupported tracks set no default and start no service.
 * choose fakes the menu choice, and assertDefault compares the newest MediaStore insert with the
 * expected flag, title, folder and bytes. The server field is shared with stopServer, which stops
 * it after each test.
 */
package com.sytato.songs.fatnahits;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The same array is granted, reported as the request result and compared with the activity's
     * request, so all three agree.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        // Stays null when a test starts no server, as refusalsSetNothing does.
        if (server != null) server.stop(0);
    }

    @Test
    public void setsEachTypeFromAssetFileAndLink() throws Exception {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        // Expected bytes come from the source asset folder, resolved against the test run's
        // working directory.
        byte[] song1 = asset("song1.ogg");
        byte[] song2 = asset("song2.ogg");
        byte[] song3 = asset("song3.ogg");

        // The system page allows writing settings, then the storage permission is granted
        allowWriteSettings(false);
        choose(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The positive button must have started the system write-settings page for a result.
        Intent settingsPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        // The op is allowed before the result is delivered, so on return the activity finds the
        // permission and goes on to ask for storage.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is recorded on the shadow application and also delivered to the activity, so
        // the callback and any later permission check both see it.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, "Morning Tone", song1);

        // The playlist holds three asset tracks at rows 0 to 2, so this file track is appended at
        // index 3, and the link below at index 4.
        File file = new File(activity.getCacheDir(), "evening.ogg");
        Files.write(file.toPath(), song2);
        TrackInfoTest.playlist(activity).items.add(new AudioItem(file.getPath(), "Evening file", "", AudioItem.Type.FILE));
        choose(activity, 2, 3);
        Host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "Evening file", song2);

        // Port 0 lets the system pick a free port; the URL reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/night.ogg", exchange -> {
            // The declared length equals song3's size, so the download must hold exactly those
            // bytes.
            exchange.sendResponseHeaders(200, song3.length);
            exchange.getResponseBody().write(song3);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/night.ogg";
        TrackInfoTest.playlist(activity).items.add(new AudioItem(url, "Night link", "", AudioItem.Type.LINK));
        choose(activity, 3, 4);
        Host.settle();
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, "Night link", song3);
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();

        // Writing settings is refused on the dialog, then the storage permission
        allowWriteSettings(false);
        choose(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // Refusing on the dialog must not open the settings page.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        allowWriteSettings(true);
        // Write settings is now allowed, so the choice goes straight to the storage request;
        // denying it must start nothing.
        choose(activity, 1, 0);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingStarted();
        // Storage is granted from here on, so each later case fails only for its own reason.
        shadowOf(app).grantPermissions(STORAGE);

        // Appended at index 3, so choosing group 2 index 3 picks this live stream.
        TrackInfoTest.playlist(activity).items.add(new AudioItem("http://127.0.0.1/live", "Radio", "",
                AudioItem.Type.LIVE_STREAM));
        choose(activity, 2, 3);
        assertEquals("A live stream can not be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();

        // With storage unmounted the alarm choice must fail with a toast; mounted state is
        // restored so the phone-type case below is tested alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone choice shows the wifi string instead of setting anything.
        choose(activity, 1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
        // No step in this test may leave a default set for any of the three types.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** Chooses a set-as item (group 1 ringtone, 2 notification, 3 alarm) in a track's context menu. */
    private static void choose(Audio535669 activity, int group, int index) {
        // The constructor argument is the item id, which serves as the row index; the group picks
        // the type.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this process's uid and package; false gives
        // MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertNothingStarted() {
        // peekNextStartedService leaves the queue untouched, so repeated checks in one test see
        // the same state.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** The type's default is the newest MediaStore entry: its flag, title, folder and the track's bytes. */
    private void assertDefault(int type, String flag, String folder, String title, byte[] bytes) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The URI is the failure message, so a null or foreign URI shows in the report.
        assertTrue(String.valueOf(uri), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is taken as this type's copy, so each set must be asserted before the
        // next one; after the notification step, for example, it is the Evening file copy.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(flag));
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the type's public folder, such as DIRECTORY_ALARMS for the
        // alarm.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    private static byte[] asset(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }
}
