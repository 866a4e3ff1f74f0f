/*
 * Checks that the shuffle and repeat buttons and the options menu change the player's modes. It
 * also checks that the screen shows those modes through icons, tint and checked menu items, and
 * that they survive a relaunch of the screen. After every click the tests let the work settle
 * through Phone before they read the player service's state.
 */
package com.bradator.jordansandhupunjabisongs;

import static com.bradator.jordansandhupunjabisongs.PlaybackTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The shuffle and repeat buttons and menus set how the playlist plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private Phone phone;

    private ActivityController<Audio266874> launch() throws Exception {
        // The phone boots only on the first launch, so a second launch in the same test reopens
        // the screen in the same process with the same services.
        if (phone == null)
            phone = Phone.boot();
        ActivityController<Audio266874> controller = phone.launch(Audio266874.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Six rows show that the playlist has loaded.
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        return controller;
    }

    private Menu preparedMenu(Audio266874 screen) {
        Menu menu = new MenuBuilder(screen);
        // Both calls run, as the platform does before it shows the menu, so the checked states
        // match the current modes.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void click(Audio266874 screen, int id) {
        screen.findViewById(id).performClick();
        // settle hands any start requests to the services and runs the main thread before any
        // state is read.
        phone.settle();
    }

    private static int icon(Audio266874 screen, int id) {
        // The icon is identified by the resource id its drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean highlighted(Audio266874 screen, int id) {
        // A button counts as highlighted when its colour filter equals the play button's.
        return ((ImageView) screen.findViewById(id)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private AudioService player() {
        return phone.service(AudioService.class);
    }

    /** The rows the player goes through on Next, from the current one. */
    private List<Integer> nexts(Audio266874 screen, int count) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            click(screen, R.id.next);
            // Each Next click is settled before the current index is read.
            rows.add(player().getPlaylist().getCurrentIndex());
        }
        return rows;
    }

    @Test
    public void buttonsAndMenusSetTheModesAndARestartKeepsThem() throws Exception {
        ActivityController<Audio266874> controller = launch();
        Audio266874 screen = controller.get();
        // Repeat starts off, and off shares this icon with repeat-all.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(highlighted(screen, R.id.indicator_shuffle));
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());

        // One prepared menu is used for several selections in a row.
        Menu menu = preparedMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylistMode());

        // The screen is destroyed and launched again without rebooting the phone.
        controller.pause().stop().destroy();
        screen = launch().get();
        assertTrue(highlighted(screen, R.id.indicator_shuffle));
        // Repeat-all and off share this icon; the checked menu item tells them apart.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void theRepeatButtonCyclesOffOneTrackAllTracks() throws Exception {
        Audio266874 screen = launch().get();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Off and all tracks share an icon, so the highlight is what tells them apart.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
            assertEquals(icons[i], icon(screen, R.id.indicator_repeat));
            // Only a repeat mode other than off is highlighted.
            assertEquals(modes[i] != Playlist.RepeatMode.OFF, highlighted(screen, R.id.indicator_repeat));
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackReachable() throws Exception {
        Audio266874 screen = launch().get();
        // Row 3 starts playing before shuffle is turned on.
        row(screen, 3).performClick();
        phone.settle();
        click(screen, R.id.indicator_shuffle);

        // Repeat is off: each track is played to its end until the player stops.
        List<Integer> played = new ArrayList<>();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Eight rounds leave room for the six tracks, and the loop ends as soon as the player
        // stops.
        for (int i = 0; i < 8 && player().isPlaying(); i++) {
            played.add(player().getPlaylist().getCurrentIndex());
            // Seeking to 50 ms before the end and then letting 200 ms pass plays the track to its
            // end.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, player().getDuration() - 50, true);
            phone.advance(200);
        }
        assertEquals("the current track first", 3, (int) played.get(0));
        assertEquals("then every other track once", 6, new HashSet<>(played).size());
        // With repeat off, the player stops after the last shuffled track.
        assertEquals(AudioService.State.Stopped, player().getState());

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(highlighted(screen, R.id.indicator_shuffle));
        // After row 3 is clicked again, Next follows list order: 4, then 5.
        row(screen, 3).performClick();
        assertEquals("list order again", List.of(4, 5), nexts(screen, 2));
    }
}
