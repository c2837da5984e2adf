/*
 * Robolectric tests that launch the Audio535669 screen through Host and check what a user sees:
 * the titles in its RecyclerView, the text it shares, the dialog a long press opens and the go-to
 * toast. Three static helpers read the screen. rows collects the title text of each attached row.
 * shared clicks the share menu item and returns the intent's text. trackMenu long-presses a row
 * and flattens the dialog into its title followed by its item labels. The offline and phoneless
 * cases change a system shadow before relaunching or reopening.
 */
package com.sytato.songs.fatnahits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The screen as a person sees it: its list, the share and go-to items and the track menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Only the child views the RecyclerView has attached are read, in child order, so rows that
     * were never laid out are not counted.
     */
    private static List<String> rows(Audio535669 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_list_item_title)).getText().toString());
        }
        return rows;
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees only the
     * share it just triggered.
     */
    private static String shared(Audio535669 activity) {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and returns the header and the items of the menu that opens. */
    private static List<String> trackMenu(Audio535669 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> menu = new ArrayList<>();
        // The header comes first, so index 0 of the result is the dialog title and the item labels
        // follow from index 1.
        menu.add(String.valueOf(shadowOf(dialog).getTitle()));
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            menu.add(items.getAdapter().getItem(i).toString());
        }
        return menu;
    }

    @Test
    public void listsTheArraysTracksOnlineAndOffline() {
        // The expected rows come from the string array resource, so the test follows whatever
        // titles that array holds.
        String[] titles = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio535669_track_titles);
        assertEquals(Arrays.asList(titles), rows(Host.launch(Audio535669.class, null).get()));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the second launch run offline; it must still list the
        // same titles.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(titles), rows(Host.launch(Audio535669.class, null).get()));
    }

    @Test
    public void sharesTheScreenTitleThenWhatPlaysThenTheCurrentItem() {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        // Before anything has played, the shared text names the screen title.
        assertEquals("Listening to Songs", shared(activity));

        // Tags as a saved playlist file carries them.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The playlist is taken from the adapter, so the tags set below land on the same items the
        // screen shows.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        for (AudioItem item : playlist.items) {
            item.album = "First Hits";
            item.artist = "Fatna";
            item.year = "2019";
        }
        // Row 1 is Evening Tone; once it plays, the shared text names it without its tags.
        list.getChildAt(1).performClick();
        Host.settle();
        assertEquals("Listening to Evening Tone", shared(activity));

        // After stop, the shared text names the current item and appends its tags in album,
        // artist, year order.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals("Listening to Evening Tone (First Hits, Fatna, 2019)", shared(activity));
    }

    @Test
    public void trackMenuHasHeaderAndItemsWithoutRingtoneOnAPhonelessDevice() {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        // While a phone type is present, the header is the row's title and five items follow, the
        // ringtone item included.
        assertEquals(Arrays.asList("Evening Tone", "Track info", "Set as ringtone",
                "Set as notification sound", "Set as alarm sound", "Share"), trackMenu(activity, 1));

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Back closes the open dialog, so the second long press opens a new one that reflects the
        // changed phone type.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Evening Tone", "Track info",
                "Set as notification sound", "Set as alarm sound", "Share"), trackMenu(activity, 1));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();
        // Nothing has been played yet, so this item can only show the no-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
