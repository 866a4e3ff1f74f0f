/*
 * Checks the ACTION_SEND text that Audio266874 produces from its share menu item and from a row's
 * context menu share. open waits for six rows and for Audio266874_PlaylistManager to be gone.
 * shared checks the intent's action and type, then returns EXTRA_TEXT. The first test follows the
 * menu text through play and stop; the second builds row text from tags it sets directly on the
 * items.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Share from the options menu and from a track's context menu, as the launcher opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Remote tracks and the live stream add their URL to the share text; bundled assets add none.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote1.wav";

    private Phone phone;
    private Audio266874 screen;

    private void open() throws Exception {
        phone = Phone.boot();
        screen = phone.launch(Audio266874.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                && phone.service(Audio266874_PlaylistManager.class) == null, 15000));  // expanded, manager done
    }

    private String shared(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String menuShare() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        return shared(shadowOf(screen).getNextStartedActivity());
    }

    private String rowShare(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group id 4 picks the share action in onContextItemSelected; the item id is the row
        // position.
        item.setGroupId(4);
        assertTrue(screen.onContextItemSelected(item));
        return shared(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void menuAndRowShareTellWhatIsPlaying() throws Exception {
        open();
        // Before any track has played, the menu share text carries no track title.
        assertEquals("Listening to Jordan Sandhu Punjabi Songs", menuShare());

        String[] expected = {"Listening to Morning Tone", "Listening to Remote Tone One " + REMOTE};
        int[] rows = {0, 2};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], rowShare(rows[i]));

            RecyclerView list = screen.findViewById(R.id.recycler);
            // Clicking the row starts AudioService on that track; the test waits for isPrepared
            // before reading the menu share again.
            list.findViewHolderForAdapterPosition(rows[i]).itemView.performClick();
            AudioService service = phone.service(AudioService.class);
            assertTrue(phone.until(service::isPrepared, 10000));
            assertEquals(expected[i], menuShare());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            assertTrue(phone.until(() -> !service.isPrepared(), 5000));
            // After stop, the menu share still names the last track played instead of going back
            // to the text without one.
            assertEquals(expected[i], menuShare());
        }
    }

    @Test
    public void shareTextNamesTheTagsThereAreAndOnlyARemoteUrl() throws Exception {
        open();
        AudioItem asset = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Each row gives artist, album, year and the expected suffix: null and empty tags are both
        // left out, and the brackets vanish when nothing remains, as in the last row with null, ""
        // and "".
        String[][] tags = {  // artist, album, year -> text after the title
                {"A", "B", "2001", " (A, B, 2001)"}, {"A", null, "2001", " (A, 2001)"}, {"", "B", "2001", " (B, 2001)"},
                {null, null, "2001", " (2001)"}, {"A", "", null, " (A)"}, {null, "", "", ""}};
        for (String[] tag : tags) {
            asset.artist = tag[0];
            asset.album = tag[1];
            asset.year = tag[2];
            assertEquals("Listening to Morning Tone" + tag[3], rowShare(0));
        }

        AudioItem remote = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        remote.year = "2011";
        assertEquals("Listening to Remote Tone One (2011) " + REMOTE, rowShare(2));
        // An empty title leaves only the URL after "Listening to", while a null asset title falls
        // back to the asset's file name, track1.wav.
        remote.title = "";
        assertEquals("Listening to " + REMOTE, rowShare(2));
        asset.title = null;
        assertEquals("Listening to track1.wav", rowShare(0));
        assertEquals("Listening to Live Radio http://localhost:8765/stream", rowShare(3));
    }
}
