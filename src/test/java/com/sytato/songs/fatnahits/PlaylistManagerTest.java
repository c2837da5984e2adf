/*
 * Tests the playlist manager's LOAD, SAVE, EXPAND and CANCEL jobs, both as the screen triggers
 * them and when run directly, along with the file they save. Every local broadcast the manager
 * sends is recorded in events as its action suffix plus any status, so each test checks the exact
 * order of outcomes. Jobs run as started intents delivered by Host.settle, except in the cancel
 * test, which calls the service directly on the test thread. The manager's state lives in the
 * STATUS shared preference, which tests set through status to stage what a restart finds.
 */
package com.sytato.songs.fatnahits;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's jobs as the screen uses them, and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.sytato.songs.fatnahits.Audio535669.PlaylistManager.";
    private static final String FILE = "Audio535669_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Host.settle first resets the process for this test's application, including the
     * LocalBroadcastManager singleton, so the receiver must be registered afterwards or it would
     * sit on a discarded manager.
     */
    @Before public void listen() {
        // A new process (through the host): no playlist yet, and a fresh broadcast manager.
        Host.settle();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.STATUS");
                // The extra 10 characters strip "broadcast.", so for example a NOT_FOUND result is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test public void firstStartExpandsAndSavesThenStopAndRestartFollowTheStatus() {
        ActivityController<Audio535669> screen = Host.launch(Audio535669.class, null);
        // On first start no file exists (NOT_FOUND), so the list is expanded from the resource
        // arrays and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio535669_PlaylistManager.getStatus(app));
        assertEquals(3, list(screen).playlist.size());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // No save while one runs; EXPANDED re-expands on restart, SAVED reloads (and the load saves again).
        events.clear();
        // Expected trace: a stop with SAVING sends nothing; a restart with EXPANDED sends EXPANDED
        // and SAVED; the stop sends SAVED; a restart with SAVED sends LOADED and SAVED.
        status("SAVING");
        screen.pause().stop();
        Host.settle();
        status("EXPANDED");
        screen.restart().start().resume();
        Host.settle();
        screen.pause().stop();
        Host.settle();
        // The user's stored modes override those of the saved file.
        app.getSharedPreferences("com.sytato.songs.fatnahits.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        screen.restart().start().resume();
        Host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_SAVED"), events);
        Playlist shown = list(screen).playlist;
        // The adapter holds the manager's current playlist object itself, not a copy.
        assertSame(Audio535669_PlaylistManager.getCurrentPlaylist(), shown);
        assertEquals(Arrays.asList("Morning Tone", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(shown.getItem(0).title, shown.shuffleMode, shown.repeatMode));
    }

    @Test public void savedFileKeepsEveryField() {
        // The tracks cover three item types and include nulls in the title and third arrays, to
        // check that nulls and each type survive a save and load.
        Playlist p = new Playlist.PlaylistBuilder("list-1", "Name").addTracks(
                new String[] {"a.ogg", "/sdcard/b.ogg", "https://example.org/c.ogg"}, new String[] {"A", "B", null},
                new String[] {"da", null, "dc"}, new String[] {"ASSET", "FILE", "LIVE_STREAM"}).build();
        p.title = "T";
        p.category = "C";
        p.description = "D";
        p.version = 7;
        p.audioFolder = "music";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order and the index set here are both checked after the reload, so they must
        // be set before the save.
        p.shuffle();
        p.setCurrentIndex(2);
        p.playerState = AudioService.State.Paused;
        AudioItem b = p.getItem(1);
        b.album = "Al";
        b.artist = "Ar";
        b.year = "1999";
        Audio535669_PlaylistManager.setCurrentPlaylist(p);
        run("SAVE", 0L);
        // Clearing the current list makes LOAD build a new object from the file, which
        // assertNotSame confirms.
        Audio535669_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", 0L);

        Playlist q = Audio535669_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, q);
        assertEquals(Arrays.asList("list-1", "Name", "T", "C", "D", "music", 7),
                Arrays.asList(q.id, q.name, q.title, q.category, q.description, q.audioFolder, q.version));
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE, AudioService.State.Paused, 2),
                Arrays.asList(q.repeatMode, q.shuffleMode, q.playerState, q.getCurrentIndex()));
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(p.items, q.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, q.getItem(2).type);
        assertEquals("1999", q.getItem(1).year);
    }

    /**
     * A null maxAge leaves the age extra off. With it off, a stamp 25 hours old (90,000,000 ms)
     * and one an hour in the future are both STALE, while one an hour old loads.
     */
    @Test public void missingTruncatedStaleAndFutureFiles() throws Exception {
        run("LOAD", 0L);
        Audio535669_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        run("SAVE", 0L);
        File file = new File(app.getFilesDir(), FILE);
        long now = System.currentTimeMillis();
        stamp(file, now - 90000000L);
        run("LOAD", null);
        stamp(file, now + 3600000L);
        run("LOAD", null);
        stamp(file, now - 3600000L);
        run("LOAD", null);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Cutting the last 3 bytes leaves the file unparsable, which yields ERROR_LOADING
            // instead of STALE.
            raf.setLength(raf.length() - 3);
        }
        run("LOAD", 0L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);

        // The screen expands a list it cannot load.
        events.clear();
        // The screen reads the same truncated file, fails, and falls back to expanding and saving.
        Audio535669 screen = Host.launch(Audio535669.class, null).get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test public void refreshShowsProgressUntilExpandedOrFailed() {
        // An expansion already running when the screen opens starts the indicator once the menu exists.
        status("EXPANDING");
        Audio535669 screen = Host.launch(Audio535669.class, null).get();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio535669_PlaylistManager.class));
        Host.settle();
        // The EXPAND job started here ends in ERROR_EXPANDING, and that error alone clears the
        // indicator.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // A refresh from the menu shows the indicator at once; it stays until settle completes the
        // expansion.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test public void offlineHasNoRefreshAndBuildsFromTheArrays() {
        // A null active network is treated as offline: no refresh item, the list built from the
        // arrays, and no broadcasts even on stop.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<Audio535669> screen = Host.launch(Audio535669.class, null);
        assertNull(((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals("Night Tone", list(screen).playlist.getItem(2).title);
        screen.pause().stop();
        Host.settle();
        assertEquals(new ArrayList<String>(), events);
    }

    @Test public void cancelArrivingWhileLoadingOrExpandingIsReported() {
        Audio535669_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        run("SAVE", 0L);
        events.clear();
        SharedPreferences prefs = app.getSharedPreferences("com.sytato.songs.fatnahits.Audio535669.PlaylistManager", 0);
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            // Built outside Host so that onHandleIntent runs synchronously on the test thread and
            // CANCEL can reach this instance while its job is running.
            final Audio535669_PlaylistManager manager = Robolectric.buildService(Audio535669_PlaylistManager.class).create().get();
            // The CANCEL comes in on the main thread once the job has started.
            SharedPreferences.OnSharedPreferenceChangeListener cancel = (p, key) -> {
                // Fires when the job writes a status ending in ING (LOADING or EXPANDING), so the
                // CANCEL arrives after the job has started, as it would from the main thread.
                if (p.getString(key, "").endsWith("ING")) manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
            };
            prefs.registerOnSharedPreferenceChangeListener(cancel);
            manager.onHandleIntent(intent(action, 0L));
            // Unregistering before the next round keeps the first manager's listener from firing
            // on the second job.
            prefs.unregisterOnSharedPreferenceChangeListener(cancel);
        }
        // LocalBroadcastManager delivers on the main looper, so the cancel errors appear in events
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
    }

    private void status(String name) {
        // commit writes synchronously, so the status is in place before the next lifecycle step
        // reads it.
        app.getSharedPreferences("com.sytato.songs.fatnahits.Audio535669.PlaylistManager", 0).edit()
                .putString("STATUS", name).commit();
    }

    private static PlaylistAdapter list(ActivityController<Audio535669> screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    }

    private Intent intent(String action, Long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio535669_PlaylistManager.class);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME", FILE);
        if (maxAge != null) intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void run(String action, Long maxAge) {
        app.startService(intent(action, maxAge));
        Host.settle();
    }

    /** The save time follows the file's 4-byte mark. */
    private static void stamp(File file, long millis) throws Exception {
        // The save time is an 8-byte long at offset 4, so this rewrites it without touching the
        // playlist data.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(4);
            raf.writeLong(millis);
        }
    }
}
