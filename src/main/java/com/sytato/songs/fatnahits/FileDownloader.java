package com.sytato.songs.fatnahits;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, each download in its own background task. It broadcasts
 * DOWNLOADING, then PROGRESS, then DOWNLOADED; ERROR when the download fails or the server sends
 * one of the UNACCEPTABLE_MIME_TYPES; CANCELLED after a CANCEL request for that URL. Every
 * broadcast carries all extras of the request, so FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT
 * and AUDIO_CACHE_FILENAME come back as they were sent. The service stops when no download is
 * left.
 */
public class FileDownloader extends Service {

    /** Running downloads by URL; touched on the UI thread only. */
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The action "com.sytato.songs.fatnahits.FileDownloader.action.CANCEL" stops the download of
     * FROM_URI; any other intent starts one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
        if ("com.sytato.songs.fatnahits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(url);
            if (download != null)
                download.cancel(false);
            else if (downloads.isEmpty())
                stopSelf();
        } else {
            Download download = new Download(intent);
            downloads.put(url, download);
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    private void broadcast(Intent bc) {
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }

    /**
     * One download. doInBackground returns null on success and the error message otherwise. A
     * cancel is seen between two reads; AsyncTask then calls onCancelled instead of
     * onPostExecute, which removes the partial file.
     */
    private final class Download extends AsyncTask<Void, Long, String> {
        private final Intent request;
        private final String url;
        private final File file;

        Download(Intent request) {
            this.request = request;
            url = request.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
            file = new File(request.getStringExtra("com.sytato.songs.fatnahits.extra.TO_PATH"));
        }

        private Intent result(String action) {
            return new Intent(action).putExtras(request);
        }

        @Override
        protected void onPreExecute() {
            broadcast(result("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING"));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra("com.sytato.songs.fatnahits.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return getString(R.string.download_failed, url, connection.getResponseCode() + " " + connection.getResponseMessage());
                // "text/html; charset=utf-8" is compared as "text/html".
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.sytato.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (refused.contains(type))
                        return getString(R.string.download_refused_type, url, type);
                }
                long total = connection.getContentLength();
                long done = 0;
                long lastProgressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        done += count;
                        // The first read is reported, then at most one every quarter second.
                        if (System.currentTimeMillis() - lastProgressTime >= 250) {
                            lastProgressTime = System.currentTimeMillis();
                            publishProgress(done, total);
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                return getString(R.string.download_failed, url, e.toString());
            }
        } // end doInBackground(Void...)

        @Override
        protected void onProgressUpdate(Long... values) {
            Intent bc = result("com.sytato.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
            bc.putExtra("com.sytato.songs.fatnahits.extra.PROGRESS_BYTES", values[0]);
            bc.putExtra("com.sytato.songs.fatnahits.extra.TOTAL_BYTES", values[1]);
            broadcast(bc);
        }

        @Override
        protected void onPostExecute(String error) {
            finish();
            if (error == null) {
                broadcast(result("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED"));
            } else {
                broadcast(result("com.sytato.songs.fatnahits.FileDownloader.broadcast.ERROR")
                        .putExtra("com.sytato.songs.fatnahits.extra.ERROR_MESSAGE", error));
            }
        }

        @Override
        protected void onCancelled() {
            finish();
            file.delete();
            broadcast(result("com.sytato.songs.fatnahits.FileDownloader.broadcast.CANCELLED"));
        }

        private void finish() {
            downloads.remove(url);
            if (downloads.isEmpty())
                stopSelf();
        }
    } // end class Download
}
