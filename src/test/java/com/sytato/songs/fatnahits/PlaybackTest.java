/*
 * Drives the music screen's transport controls against the real AudioService and checks what the
 * bar and the service show. Each test launches Audio535669 through Host, which also hands back the
 * one AudioService instance the screen is bound to, so the test and the screen see the same
 * player. Every user action is followed by Host.settle, which delivers started intents and idles
 * the loopers before anything is asserted. Playback time passes only through pass, which moves the
 * main looper's virtual clock. The bar helper folds title, elapsed time, total time and play/pause
 * state into one string, so a single assertion checks all four.
 */
package com.sytato.songs.fatnahits;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's transport controls driving AudioService, on the shipped tracks (3 s each). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Audio535669 activity;
    private AudioService service;

    /**
     * Host.service returns the instance of the controller Host created when it bound AudioService,
     * so this is the same object the screen talks to, not a second service.
     */
    private void launch(Intent intent) {
        activity = Host.launch(Audio535669.class, intent).get();
        service = Host.service(AudioService.class);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * performClick may only start service intents or post work, so settle must run before the bar
     * reflects the click.
     */
    private void click(int id) {
        view(id).performClick();
        Host.settle();
    }

    /**
     * getChildAt counts laid-out children, so row matches the adapter position only while the list
     * has not been scrolled.
     */
    private void tapRow(int row) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(row).performClick();
        Host.settle();
    }

    /**
     * idleFor runs every main-looper task due within millis of virtual time, which is how 3 s
     * tracks end without real waiting; settle then delivers any intents those tasks started.
     */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** Title, elapsed and total time, and which of play and pause shows. */
    private String bar() {
        // For example "Morning Tone 0:01/0:03 pause" means one second into a 3 s track with the
        // pause button showing, that is, while playing.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (view(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    @Test
    public void rowPlaysAndBarFollowsPauseResumeAndSeek() {
        launch(null);
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The 0:03 total and the 3000 maximum come from the duration Host computes from the Ogg
        // header and gives to the shadow media player.
        assertEquals("Morning Tone 0:00/0:03 pause", bar());
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        pass(1000);
        assertEquals("Morning Tone 0:01/0:03 pause", bar());

        // Dragging the bar seeks the player
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.settle();
        assertEquals(2000, service.getPosition());
        assertEquals("Morning Tone 0:02/0:03 pause", bar());

        click(R.id.pause);
        assertEquals("Morning Tone 0:02/0:03 play", bar());
        // After a pause the elapsed time blinks: hidden after 500 ms, shown again after another
        // 500 ms, while the position stays at 2000.
        pass(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(2000, service.getPosition());

        click(R.id.play);
        assertEquals("Morning Tone 0:02/0:03 pause", bar());
        pass(500);
        // The 100 ms tolerance allows for the player's position not landing exactly on 500 ms of
        // virtual time after resuming.
        assertEquals(2500, service.getPosition(), 100);
    }

    @Test
    public void previousAndNextMoveThePlayerOrOnlyTheCursor() {
        launch(null);
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone 0:00/0:03 pause", bar());
        // From Evening Tone at index 1, prev goes to 0 and then wraps to 2, Night Tone.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Night Tone 0:00/0:03 pause", bar());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // While the service plays another list, the buttons only move this list's cursor
        Playlist screenList = service.getPlaylist();
        // The builder takes parallel arrays with one entry per track, here a single ASSET track.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"song1.ogg"},
                new String[]{"Other Tone"}, new String[]{""}, new String[]{"ASSET"}).build();
        service.setPlaylist(other);
        click(R.id.next);
        // Next from index 2 wraps the screen list's cursor to 0, while the other list stays at -1
        // (no current track) and the player keeps Night Tone.
        assertEquals(0, screenList.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
        assertEquals("Night Tone", service.getNowPlayingText());
    }

    @Test
    public void stopFromMenuResetsTheBar() {
        launch(null);
        tapRow(1);
        pass(1000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.settle();
        // Stop clears the title and the elapsed time, but the total still shows the last track's 3
        // s.
        assertEquals("No track playing 0:00/0:03 play", bar());
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnConnect() {
        // The AutoPlayTrack extra is acted on during launch's settle, so no tap is needed before
        // the bar shows track 2 playing.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Night Tone 0:00/0:03 pause", bar());
    }

    @Test
    public void failingSourceShowsTheErrorInTheTitle() {
        launch(null);
        // A uri with no asset behind it makes the source fail; with no duration known, the total
        // reads 0:00.
        service.getPlaylist().items.get(1).uri = "missing.ogg";
        tapRow(1);
        assertEquals("Unable to play Evening Tone 0:00/0:00 play", bar());
        assertTrue(service.isStopped());
    }

    @Test
    public void linkWithoutSavedCopyStreams() throws Exception {
        launch(null);
        AudioItem item = service.getPlaylist().items.get(1);
        item.uri = "http://localhost/song2.ogg";
        item.type = AudioItem.Type.LINK;
        // Registers the stream's duration and tags under its address so the shadow player can
        // prepare it; without this call the total could not read 0:03.
        Host.readTags(item.uri, Files.readAllBytes(Paths.get("src/main/assets/song2.ogg")));
        tapRow(1);
        assertEquals("Evening Tone 0:00/0:03 pause", bar());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playRequestForAnotherListLoadsItThenPlays() {
        launch(null);
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        // The download-and-play request of the screen's track menu, arriving at a service that
        // holds no list
        Context app = activity.getApplicationContext();
        Intent load = Audio535669_PlaylistManager.createLoadIntent(app, "Audio535669_playlist.json");
        // The request names track 2 and a list id while the service holds no list, so the service
        // must fire the pending load intent, wait for the manager's result, then play.
        Host.deliver(new Intent("com.sytato.songs.fatnahits.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.sytato.songs.fatnahits.extra.TRACK_INDEX", 2)
                .putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_ID", id)
                .putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0)));
        Host.settle();
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Night Tone 0:00/0:03 pause", bar());
    }

    @Test
    public void playRequestWaitingForTheListPlaysItOnceExpanded() {
        launch(null);
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        Host.deliver(new Intent("com.sytato.songs.fatnahits.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.sytato.songs.fatnahits.extra.TRACK_INDEX", 2)
                .putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_ID", id));
        // The refresh expands the list again from the resource arrays.
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        Host.settle();
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Night Tone 0:00/0:03 pause", bar());
    }

    /** Plays a track with a repeat mode chosen in the options menu and lets it end. */
    private void playToEnd(int menuId, int row) {
        // The repeat mode is picked before the tap so it applies to this play; passing 3000 ms
        // runs exactly one 3 s track to its end.
        launch(null);
        assertTrue(shadowOf(activity).clickMenuItem(menuId));
        tapRow(row);
        pass(3000);
    }

    @Test
    public void repeatOffMovesOnThenStopsAfterTheLastTrack() {
        playToEnd(R.id.repeat_mode_off, 1);
        // With repeat off, the end of row 1 moves on to row 2; the end of row 2, the last track,
        // stops and clears the index to -1.
        assertEquals("Night Tone 0:00/0:03 pause", bar());
        pass(3000);
        assertEquals("No track playing 0:00/0:03 play", bar());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatOneTrackPlaysItAgain() {
        playToEnd(R.id.repeat_mode_single, 2);
        assertEquals("Night Tone 0:00/0:03 pause", bar());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        // Repeat all moves from the last track, index 2, back to index 0.
        playToEnd(R.id.repeat_mode_all, 2);
        assertEquals("Morning Tone 0:00/0:03 pause", bar());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        launch(null);
        // Turning shuffle on fills shuffleOrder; the test plays its second entry, checks that the
        // third follows, and expects a stop after that last one.
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(1));
        pass(3000);
        assertEquals(order.get(2).intValue(), service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        pass(3000);
        assertTrue(service.isStopped());
    }
}
