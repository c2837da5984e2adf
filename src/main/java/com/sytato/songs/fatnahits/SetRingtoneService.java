package com.sytato.songs.fatnahits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio is
 * copied into the shared folder for that type, registered in MediaStore and set as the default.
 * The activity has checked storage, the track kind, the phone and both permissions before it
 * starts this. The outcome is broadcast as RINGTONE_SET or ERROR, the latter with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        AudioItem item = intent.getParcelableExtra("com.sytato.songs.fatnahits.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.sytato.songs.fatnahits.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.sytato.songs.fatnahits.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        try {
            if (item == null || item.uri == null) throw new IOException("No track to set");
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) throw new IOException("No file name in " + item.uri);

            File folder = Environment.getExternalStoragePublicDirectory(getFolderName(type));
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Unable to create " + folder);
            File target = new File(folder, name);
            copy(openAudio(item, audioFolder), target);

            // A former entry of the same file is replaced
            String path = target.getAbsolutePath();
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Unable to register " + path);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent("com.sytato.songs.fatnahits.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent("com.sytato.songs.fatnahits.SetRingtoneService.ERROR");
            error.putExtra("com.sytato.songs.fatnahits.extra.ERROR_MESSAGE", e.toString());
            broadcast(error);
        }
    } // end onHandleIntent(Intent)

    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    } // end getFolderName(int)

    /**
     * Asset names carry the playlist's folder prefix, as in the activity; a file is read from its
     * path and a link from its URL.
     */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(audioFolder == null || "".equals(audioFolder) ? item.uri
                    : audioFolder + "/" + item.uri);
        }
        if (item.isLink()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    } // end openAudio(AudioItem, String)

    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    } // end copy(InputStream, File)

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
