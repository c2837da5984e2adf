/*
 * Robolectric tests of the shuffle and repeat indicator buttons, the matching options menu items,
 * the modes saved in shared preferences and the order playback follows under shuffle. launch
 * stores the controller and screen in fields, so it must run before the other helpers. click and
 * menu each settle after acting, colour reads the indicator's PorterDuff tint, and list reaches
 * the playlist through the RecyclerView adapter. The first test relaunches the activity to check
 * that the stored modes come back on the screen, the playlist and AudioService. The second plays
 * with shuffle and repeat-all on and follows the index through next and through track ends.
 */
package com.sytato.songs.fatnahits;

import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shuffle and repeat controls of the screen, the stored modes and the shuffle order. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    /**
     * PLAYLIST_MODE and REPEAT_MODE are read from this preferences file.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.sytato.songs.fatnahits.AudioActivity", 0);
    /**
     * Kept so the first test can pause, stop and destroy the activity before launching a new one.
     */
    private ActivityController<Audio535669> controller;
    private Audio535669 screen;

    private void launch() {
        controller = Host.launch(Audio535669.class, null);
        screen = controller.get();
    }

    private ImageView view(int id) {
        return (ImageView) screen.findViewById(id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    private int colour(int id) {
        // The cast holds only while the indicator's filter is a PorterDuffColorFilter.
        return ((PorterDuffColorFilter) view(id).getColorFilter()).getColor();
    }

    private Playlist list() {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test public void buttonsCycleMenuChecksAndANewStartRestoresTheModes() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The tint with shuffle on is kept as the active colour and compared again after the
        // relaunch for both indicators.
        int active = colour(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(active, colour(R.id.indicator_shuffle));

        List<String> seen = new ArrayList<>();
        // Three clicks step from the starting mode through ONE_TRACK, ALL_TRACKS and OFF; each
        // step records its toast, stored value and drawable resource id.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            seen.add(ShadowToast.getTextOfLatestToast() + "/" + prefs.getString("REPEAT_MODE", null) + "/"
                    + shadowOf(view(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        }
        int one = R.drawable.ic_repeat_one_black_24dp, plain = R.drawable.ic_repeat_black_24dp;
        assertEquals(Arrays.asList("Repeating the current song/ONE_TRACK/" + one,
                "Repeating all songs/ALL_TRACKS/" + plain, "Repeat is off/OFF/" + plain), seen);

        // Menu entries apply without a toast, and the menu checks the stored modes
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The menu is rebuilt and the looper idled, so the checked states come from the modes just
        // stored.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

        // After full teardown, the new launch must read the modes back from storage rather than
        // from the old screen.
        controller.pause().stop().destroy();
        Host.settle();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list().repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
        assertEquals(active, colour(R.id.indicator_shuffle));
        assertEquals(active, colour(R.id.indicator_repeat));
    }

    @Test public void whilePlayingNextAndTrackEndsFollowTheShuffleOrderAndWrap() {
        launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.settle();
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        Playlist playing = Host.service(AudioService.class).getPlaylist();
        List<Integer> order = playing.shuffleOrder;
        // The shuffle order must be a permutation of the three rows.
        assertEquals(Arrays.asList(0, 1, 2), sorted(order));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(order.get(2)).performClick();
        Host.settle();
        click(R.id.next);
        List<Integer> visited = new ArrayList<>();
        visited.add(playing.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            // Each pass idles the main looper for 3000 ms and records the index. The expected list
            // holds only if each track ends within that time. With order [2, 0, 1], next goes to 2
            // and the track ends give 0, 1 and then 2 again, which is [2, 0, 1, 2].
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            Host.settle();
            visited.add(playing.getCurrentIndex());
        }
        assertEquals(Arrays.asList(order.get(0), order.get(1), order.get(2), order.get(0)), visited);
        // Under repeat-all, playback continues after the wrap.
        assertTrue(Host.service(AudioService.class).isPlaying());
    }

    private static List<Integer> sorted(List<Integer> order) {
        List<Integer> copy = new ArrayList<>(order);
        // A null comparator sorts by natural order; sorting a copy leaves the service's order
        // untouched.
        copy.sort(null);
        return copy;
    }
}
