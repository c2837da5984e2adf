/*
 * Serves four tracks from an in-process HttpServer and, through a local broadcast receiver,
 * records each FileDownloader event, the last error message and the notification's progress
 * maximum, all on the main thread. Tests drive the cache through the screen's track context menu
 * or AudioCacheService's methods, then poll with await, which lets the host run between checks.
 * Every handler holds its exchange open on the release latch, so a test that needs downloads to
 * finish counts it down first, and tearDown counts it down so no handler is left waiting.
 */
package com.sytato.songs.fatnahits;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache against an HTTP server on 127.0.0.1 started by this run (its address is a
 * setting of the run): FileDownloader's download, refusal and cancel, the cache file's save and
 * load, and the merge of the screen's old cache file, through AudioCacheService and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.sytato.songs.fatnahits.extra.";
    /**
     * A path's index here is its position in the playlist launch builds and the track argument of
     * choose.
     */
    private static final String[] TRACKS = {"/a.mp3", "/b.ogg", "/page.html", "/slow.mp3"};

    private final byte[] song = new byte[30000];
    private byte[] ogg;
    private final CountDownLatch release = new CountDownLatch(1);
    /** FileDownloader broadcasts as "ACTION uri"; written on the main thread. */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Written by a server thread on each request and read by the test thread, hence volatile; it
     * holds the Accept header of the latest request.
     */
    private volatile String accept;
    /**
     * The ERROR_MESSAGE of the last ERROR event, or null if none came.
     */
    private String errorMessage;
    /** The download notification's progress maximum, seen at each track's PROGRESS. */
    private final Map<String, Integer> progressMax = new HashMap<>();
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The fixed seed makes the 30000 bytes the same in every run.
        new Random(7).nextBytes(song);
        // Read from the source tree, relative to the working directory.
        ogg = Files.readAllBytes(new File("src/main/assets/song2.ogg").toPath());
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String track : TRACKS) {
            // Only the HTML page is sent as text/html; the Ogg file is sent as audio/mpeg like the
            // others.
            String type = track.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
            byte[] body = body(track);
            server.createContext(track, exchange -> {
                accept = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().set("Content-Type", type);
                // The declared length is the full body, so the download knows its total; for a.mp3
                // that is the 30000 the progress maximum is checked against.
                exchange.sendResponseHeaders(200, body.length);
                // The slow track stops after 8 KB until the test releases it.
                int first = track.startsWith("/slow") ? 8192 : body.length;
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, first);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    // The rest is 21808 bytes for the slow track and nothing for the others; it is
                    // written even when the 10 s wait runs out, since the result of await is
                    // ignored.
                    out.write(body, first, body.length - first);
                } catch (InterruptedException | IOException e) {
                    // a cancelled download may close the connection
                }
            });
        }
        // A pool of threads, so an exchange blocked on release does not hold back the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context app = RuntimeEnvironment.getApplication();
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.sytato.songs.fatnahits.FileDownloader.broadcast." + action);
        // Registered after the service's receiver, so it sees the notification that one posts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action's last dotted segment, e.g. PROGRESS, is what events holds and the
                // tests compare.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                events.add(action + " " + uri);
                if (action.equals("PROGRESS"))
                    progressMax.put(uri, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                if (action.equals("ERROR"))
                    errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Freeing the latch lets any handler still waiting finish before the server stops with no
        // delay.
        release.countDown();
        server.stop(0);
    }

    /** The second track is a real Ogg file, so the player can play it. */
    private byte[] body(String track) {
        return track.equals(TRACKS[1]) ? ogg : song;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Launches the screen and, once its first cache sync pass is over, gives its playlist the
     * served tracks as links.
     */
    private ActivityController<Audio535669> launch() throws Exception {
        ActivityController<Audio535669> controller = Host.launch(Audio535669.class, null);
        // The task instance is read once and polled until FINISHED; a sync task started later is
        // not waited for.
        AsyncTask<?, ?, ?> sync = (AsyncTask<?, ?, ?>) field(controller.get(), "cacheTask");
        await(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
        List<AudioItem> items = ((Playlist) field(controller.get(), "playlist")).items;
        items.clear();
        for (String track : TRACKS)
            items.add(new AudioItem(base + track, track, "", AudioItem.Type.LINK));
        return controller;
    }

    /** Chooses a track context menu action, as onCreateTrackContextMenu's items carry it. */
    private static void choose(Audio535669 screen, int action, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        // The action code goes in the group id and the track position in the item id; here 11
        // downloads and plays, 12 downloads, 13 cancels and 19 deletes.
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    /** Lets the host run until the condition holds (downloads run on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds, then one last check whose failure fails
        // the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static CacheItem.CacheStatus status(AudioCacheService cache, String key) {
        return cache.getCacheItem(key).status;
    }

    @Test
    public void screenDownloadsTracksWithProgressThenDeletesOne() throws Exception {
        Audio535669 screen = launch().get();
        String a = base + TRACKS[0], b = base + TRACKS[1];
        // Released first so both downloads can complete.
        release.countDown();
        choose(screen, 12, 0);
        choose(screen, 12, 1);
        await(() -> cache.isSaved(a) && cache.isSaved(b));

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(cache, b));
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getCachedPath(a)).toPath()));
        assertArrayEquals(ogg, Files.readAllBytes(new File(cache.getCachedPath(b)).toPath()));
        assertTrue(cache.getCachedPath(a).endsWith(".mp3") && cache.getCachedPath(b).endsWith(".ogg"));
        assertEquals("audio/*", accept);
        assertTrue(events.contains("PROGRESS " + a) && events.contains("DOWNLOADED " + b));
        // The progress maximum equals the song's declared length of 30000 bytes.
        assertEquals(song.length, (int) progressMax.get(a));
        // A request for a saved track starts no download and leaves the service out of the foreground.
        choose(screen, 12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());

        File file = new File(cache.getCachedPath(a));
        // 19 deletes a.mp3's saved file; its entry goes back to READY rather than being removed.
        choose(screen, 19, 0);
        await(() -> !file.exists() && status(cache, a) == CacheItem.CacheStatus.READY);
        assertFalse(cache.isSaved(a));
    }

    @Test
    public void htmlPageIsRefused() throws Exception {
        Audio535669 screen = launch().get();
        String page = base + TRACKS[2];
        choose(screen, 12, 2);
        await(() -> status(cache, page) == CacheItem.CacheStatus.ERROR);

        assertTrue(errorMessage, errorMessage.contains("text/html"));
        // createPath gives the path a download of the page would use; no file may be left there.
        assertFalse(new File(cache.cacheMap.createPath(page)).exists());
    }

    @Test
    public void cancelStopsDownloadAndRemovesFile() throws Exception {
        Audio535669 screen = launch().get();
        String slow = base + TRACKS[3];
        choose(screen, 12, 3);
        // The first PROGRESS comes from the 8192 bytes sent before the handler waits, so the
        // download is still open.
        await(() -> events.contains("PROGRESS " + slow));
        File partial = new File(cache.getCachedPath(slow));
        assertTrue(partial.exists());

        // Cancel is chosen while the server still holds back the remaining 21808 bytes.
        choose(screen, 13, 3);
        release.countDown();
        await(() -> status(cache, slow) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(events.contains("DOWNLOADED " + slow));
    }

    @Test
    public void downloadAndPlayPlaysTheSavedFileWithoutTheServer() throws Exception {
        ActivityController<Audio535669> controller = launch();
        String b = base + TRACKS[1];
        // The player is told only what the downloaded file holds, not the link.
        Host.readTags(cache.cacheMap.createPath(b), ogg);
        release.countDown();
        choose(controller.get(), 11, 1);
        AudioService player = Host.service(AudioService.class);
        await(() -> player.getState() == AudioService.State.Playing);
        assertTrue(cache.isSaved(b));
        // The current item keeps the link as its uri even though the download is saved.
        assertEquals(b, player.getCurrentItem().uri);

        // With the server gone, the track plays again from its file, and the next sync pass marks it PLAYING.
        server.stop(0);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        controller.stop();
        controller.start();
        Host.settle();
        await(() -> player.getState() == AudioService.State.Playing && status(cache, b) == CacheItem.CacheStatus.PLAYING);
        // isStreaming is false, so the player reads the saved file, as the server is stopped.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String slow = base + TRACKS[3];
        cache.switchCacheFile("audio_cache.dat", false);
        // The download starts while audio_cache.dat is the current cache file.
        cache.downloadFile(slow);
        await(() -> events.contains("PROGRESS " + slow));
        // Another cache file becomes current while the download runs, as onServiceConnected switches.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache.cacheMap);
        cache.saveFile("audio_cache.dat");
        cache.switchCacheFile("other.dat", false);
        Host.settle();

        release.countDown();
        // Reads audio_cache.dat from disk on each poll, so it passes only once the finished
        // download is saved into that file; a read failure counts as not yet.
        await(() -> {
            try {
                return AudioCacheMap.load(app, "audio_cache.dat").isSaved(slow);
            } catch (IOException e) {
                return false;
            }
        });
        // The current map, from other.dat, holds no entry for the download.
        assertFalse(cache.hasItem(slow));
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() throws Exception {
        String key = base + TRACKS[0];
        // Built directly, not through Host, so the test can destroy it and build a second
        // instance.
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.switchCacheFile("saved.dat", false);
        Host.settle();
        // The entry gets a path, the persisted flag and 1234 of progress, with no file written on
        // disk.
        first.cacheMap.setPath(key, first.cacheMap.createPath(key));
        first.setPersisted(key, true);
        first.updateProgress(key, 1234);
        Intent save = new Intent("com.sytato.songs.fatnahits.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat");
        // SAVE_CACHE starts the saver service, whose intent the shadow hands to the saver run by
        // hand below.
        first.onStartCommand(save, 0, 1);
        // The status changes after the saver has written the file and before its SAVED arrives;
        // the next save of changes only still writes it.
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The clock moves on 1 ms before the status change, so the change does not fall at the
        // same instant as the first save.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        first.updateStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        Host.settle();
        first.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        Host.settle();
        first.onDestroy();
        // A new process starts with an empty registry.
        AudioCacheService.registerCacheMap("saved.dat", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCacheFile("saved.dat", false);
        Host.settle();
        CacheItem item = second.getCacheItem(key);
        assertTrue(second.isSaved(key));
        // DOWNLOADED can come only from the second save, since the first was written before the
        // status changed.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // The progress set before the first save is kept as well.
        assertEquals(1234, item.progress);
        // The path comes back as createPath gives it for the key.
        assertEquals(second.cacheMap.createPath(key), second.getCachedPath(key));
    }

    @Test
    public void screenMergesItsOldCacheFileAndSyncsFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String kept = base + TRACKS[0], gone = base + TRACKS[1], old = base + TRACKS[3];
        AudioCacheMap shared = new AudioCacheMap(null);
        for (String key : new String[] {kept, gone}) {
            // Both entries get a path and are persisted, but only kept's file is written below, so
            // gone's path has no file.
            shared.setPath(key, shared.createPath(key));
            shared.setPersisted(key, true);
        }
        // The cache directory may not exist yet, and the write below needs it.
        new File(shared.getDirectory()).mkdirs();
        Files.write(new File(shared.getPath(kept)).toPath(), song);
        // Saved under the shared name audio_cache.dat; the screen's own older file is
        // Audio535669_cache.dat.
        shared.save(app, "audio_cache.dat");
        AudioCacheMap screenFile = new AudioCacheMap(null);
        screenFile.setStatus(old, CacheItem.CacheStatus.DOWNLOADED);
        screenFile.save(app, "Audio535669_cache.dat");

        ActivityController<Audio535669> controller = launch();
        // After launch the cache holds the screen file's entry and both shared ones.
        assertTrue(cache.hasItem(old) && cache.isSaved(kept) && cache.isSaved(gone));
        // The screen's old file is deleted once merged, and isNotFound reports it absent.
        assertFalse(app.getFileStreamPath("Audio535669_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio535669_cache.dat"));

        // The next start binds again, and the sync pass finds the loaded entries.
        controller.stop();
        controller.start();
        Host.settle();
        // The sync pass finds no file for gone and clears its persisted flag, while kept, whose
        // file exists, stays saved.
        await(() -> !cache.getCacheItem(gone).persisted);
        assertTrue(cache.isSaved(kept));
    }
}
