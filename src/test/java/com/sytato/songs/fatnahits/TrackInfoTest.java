/*
 * Robolectric tests of the track info dialog and of parsing a stream status page.
 * StreamMetadataTask.parse is checked on its own. The other tests open the dialog with trackInfo,
 * which fakes a group 6 menu choice and polls until an AlertDialog shows, and then flatten its
 * text views with fields. A local HttpServer serves the page field and counts hits in requests, so
 * a test can swap the page and see how often the app fetched it. playlist is package-private and
 * also used by SetRingtoneTest.
 */
package com.sytato.songs.fatnahits;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Atomic and volatile because the server handler runs on its own thread while the test thread
     * sets page and reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String page;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void parsesStatusPage() {
        // The first six comma fields are numbers: current 12, status 1, peak 40, max 500, unique 9
        // and bitrate 128. Everything after the sixth comma, commas included, is the song title,
        // and the surrounding tags are dropped.
        TrackMetadata m = StreamMetadataTask.parse(
                "<html><body>12,1,40,500,9,128,Fatna - Hits, Vol. 2, Live</body></html>");
        assertEquals("12 1 40 500 9 128", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
        assertEquals("Fatna - Hits, Vol. 2, Live", m.getSongTitle());
        // Six fields with no title give null, and so does a non-numeric value among the first six.
        assertNull(StreamMetadataTask.parse("12,1,40,500,9,128"));
        assertNull(StreamMetadataTask.parse("12,1,forty,500,9,128,Song"));
    }

    @Test
    public void showsTagsOfAssetAndFileTracks() throws Exception {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        // Fields join with a bar; the stream status field is empty for an asset track.
        assertEquals("Morning Tone|Fatna|First Hits|2019||A bright tone to start the day",
                fields(trackInfo(activity, 0)));

        // A file the run made
        File file = new File(activity.getCacheDir(), "night.ogg");
        try (InputStream in = activity.getAssets().open("song3.ogg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Host.readTags(file);
        // Appended after the three asset rows, so it is row 3.
        playlist(activity).items.add(new AudioItem(file.getPath(), "Night copy", "", AudioItem.Type.FILE));
        // The description is empty because the item was built with an empty one.
        assertEquals("Night Tone|Fatna|Second Hits|2021||", fields(trackInfo(activity, 3)));
    }

    @Test
    public void showsStreamStatusAndRemembersAFailingStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // Such servers answer browsers only
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla/");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Parsed as 3 current listeners, status 1 shown as online, peak 7, max 100, 2 unique and
        // 128 kbps.
        page = "<html><body>3,1,7,100,2,128,Song, with commas</body></html>";

        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        playlist(activity).items.add(new AudioItem(url, "Radio", "On air", AudioItem.Type.LIVE_STREAM));
        String line = System.getProperty("line.separator");
        // The title view shows the item name, a blank line, then the song from the page, and the
        // status view shows five lines. The expected texts join lines with the platform line
        // separator.
        assertEquals("Radio" + line + line + "Song, with commas||||" + String.join(line,
                "The stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 7",
                "Max listeners: 100", "Bitrate: 128 kbps") + "|On air", fields(trackInfo(activity, 3)));

        // Once the page no longer parses, no status is shown, and two more opens add only one
        // request, for two in all. The failing stream is therefore not fetched again.
        page = "<html><body>Server is down</body></html>";
        assertEquals("Radio|||||On air", fields(trackInfo(activity, 3)));
        assertEquals("Radio|||||On air", fields(trackInfo(activity, 3)));
        assertEquals(2, requests.get());
    }

    /** Chooses Track info in the track's context menu and waits for dialog 2; returns its view. */
    static View trackInfo(Audio535669 activity, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 selects track info; the item id is the row index.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, because the dialog can show
        // only after work elsewhere finishes.
        for (int i = 0; i < 1000; i++) {
            Host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // The view is kept before the positive button closes the dialog; once it is
                // closed, isShowing is false, so the next call cannot match it.
                View view = dialog.getWindow().getDecorView();
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Host.settle();
                return view;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** The dialog's shown texts: title, artist, album, year, stream status, description. */
    private static String fields(View view) {
        StringBuilder texts = new StringBuilder(((TextView) view.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView text = (TextView) view.findViewById(id);
            // A hidden view adds an empty string, so a hidden field and an empty one look the
            // same.
            texts.append('|').append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
        }
        return texts.toString();
    }

    static Playlist playlist(Audio535669 activity) throws Exception {
        // Reads the private field by reflection; renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        Field field = Audio535669.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }
}
