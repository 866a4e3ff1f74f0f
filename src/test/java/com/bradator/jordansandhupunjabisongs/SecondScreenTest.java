/*
 * Drives Audio266866 through one sequence: fill the list, play the first row, read its track info,
 * refresh the playlist, then read the live row's stream figures. Every wait goes through
 * Phone.until with a limit in milliseconds. Each step relies on the state the step before it left,
 * so the steps can't be reordered freely.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The second screen, Audio266866, from its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    /**
     * Context menu group id for the Track info action; the menu item's own id carries the row
     * position.
     */
    private static final int TRACK_INFO = 6;

    /** Long-presses a row and picks "Track info"; returns the info dialog once it shows that track. */
    private static Dialog trackInfo(Phone phone, Audio266866 screen, int position, String title) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(item);
        // The dialog shows asynchronously, so the test waits for the latest dialog to be a showing
        // AlertDialog instead of reading it at once.
        assertTrue(phone.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void playsShowsTrackInfoAndRefreshes() throws Exception {
        Phone phone = Phone.boot();
        ActivityController<Audio266866> controller = phone.launch(Audio266866.class);
        Audio266866 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        assertEquals("Remote Tone Four", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(4)).title);
        // The playlist file has to exist before the refresh step below resets its timestamp.
        assertTrue(phone.until(() -> Audio266866_PlaylistManager.isSaved(screen), 15000));

        // The list is laid out at 480 by 800 so that it has row views; getChildAt(0) is then the
        // first row.
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        AudioService player = phone.service(AudioService.class);
        assertTrue(phone.until(player::isPlaying, 5000));
        assertEquals("Evening Tone", player.getCurrentItem().title);

        Dialog info = trackInfo(phone, screen, 0, "Evening Tone");
        assertEquals("Test Artist C", text(info, R.id.artist_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Menu menu = new PopupMenu(screen, list).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        File saved = phone.app.getFileStreamPath("Audio266866_playlist.json");
        // The file time is set back to 1000 ms, so the later lastModified() > 1000 check passes
        // only if the refresh writes the file again.
        assertTrue(saved.setLastModified(1000));
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the item's action view is a ProgressBar; the wait below treats
        // its removal, together with a fresh save, as the end of the refresh.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(phone.until(() -> refresh.getActionView() == null && Audio266866_PlaylistManager.isSaved(screen), 15000));
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(saved.lastModified() > 1000);

        Dialog streamInfo = trackInfo(phone, screen, 3, "Live Radio");
        assertTrue(text(streamInfo, R.id.title_text).contains("Stand-in Radio - "));
        assertTrue(text(streamInfo, R.id.shoutcast_text).contains("128"));
        // The test ends only once isStarted is false, so the playlist manager isn't still running
        // when it finishes.
        assertTrue(phone.until(() -> !Audio266866_PlaylistManager.isStarted(screen), 15000));
    }
}
