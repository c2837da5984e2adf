package com.sytato.songs.fatnahits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page 7.html, at the stream URL's scheme,
 * host and port. The page body is comma-separated: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title, which may itself hold
 * commas.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Called on the UI thread with the stream's status, or on failure: no answer, a status other
     * than 200 or a malformed body.
     */
    interface Callback {

        void onMetadataLoaded(TrackMetadata metadata);

        void onMetadataFailed();

    }

    // Such servers answer a browser only
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected TrackMetadata doInBackground(String... streamUrl) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    } // end doInBackground(String...)

    @Override protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onMetadataFailed();
        } else {
            callback.onMetadataLoaded(metadata);
        }
    }

    /**
     * The metadata in a 7.html page, or null when the body is malformed. The page's markup is
     * dropped first, so only the text of its body is read.
     */
    static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    } // end parse(String)

}
