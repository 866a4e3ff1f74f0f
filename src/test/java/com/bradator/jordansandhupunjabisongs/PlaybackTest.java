/*
 * Drives the playback screen through Robolectric and checks the AudioService and the screen's
 * views against each other. Each test opens a list screen, waits for its six rows, then taps rows,
 * buttons, the seek bar or menu items. After each action, phone.settle() lets queued work finish
 * before anything is asserted, and phone.advance moves the clock to play tracks out or flip the
 * blinking time. The helpers row, text and shown read what the screen shows. The phone field is
 * booted lazily by phone(), so player() and direct phone calls only work after open or phone() has
 * run.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradator.jordansandhupunjabisongs.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A tapped track plays and the controls under the list follow the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until phone() first runs; the tests share it through player() and direct calls such as
     * phone.settle().
     */
    private Phone phone;

    private Phone phone() throws Exception {
        // Boots once per test instance, so later calls in the same test reuse the same Phone and
        // its running services.
        if (phone == null)
            phone = Phone.boot();
        return phone;
    }

    /** Launches the screen and waits until its list holds the expanded playlist. */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        // launch hands back an ActivityController, and get() unwraps the activity it built.
        T screen = phone().launch(type).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter can still be null when launch returns, so both checks are needed; the wait
        // gives up after 15000 ms and the assertion fails.
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        return screen;
    }

    /** The row on screen, laid out as a phone's screen lays the list out. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling alone binds nothing; the measure and layout pass on a 1080x1920 frame makes
        // the RecyclerView bind the row at that position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition returns null for a position that was not bound, and
        // reading itemView would then throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return shown(screen.findViewById(id));
    }

    static boolean shown(View view) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown, which the blink check
        // relies on.
        return view.getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return phone.service(AudioService.class);
    }

    @Test
    public void tappedTracksPlayAndTheControlsFollow() throws Exception {
        Audio266874 screen = open(Audio266874.class);

        row(screen, 0).performClick();
        phone.settle();
        // A tap on row 0 starts playback at once, so the state after one settle is already
        // Playing.
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        // The total time is the track's length formatted as minutes and two-digit seconds, here
        // three seconds.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        row(screen, 1).performClick();
        phone.settle();
        assertEquals("Noon Tone", text(screen, R.id.track_title));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        // Only the playing row shows the row_state indicator, so after the second tap row 1 shows
        // it and row 0 no longer does.
        assertTrue(shown(row(screen, 1).findViewById(R.id.row_state)) && !shown(row(screen, 0).findViewById(R.id.row_state)));

        screen.findViewById(R.id.pause).performClick();
        phone.settle();
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // The value is read before the clock moves rather than compared with a fixed value,
        // because the pause may have landed in either half of the blink.
        boolean visible = shown(screen, R.id.time_current);
        phone.advance(500);
        // 500 ms is enough for the paused time display to toggle once.
        assertTrue("the current time blinks", visible != shown(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        phone.settle();
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Noon Tone", player().getNowPlayingText());

        screen.findViewById(R.id.next).performClick();
        phone.settle();
        // next moves from index 1 to index 2, a remote track, so the service is now streaming.
        assertEquals("Remote Tone One", text(screen, R.id.track_title));
        assertTrue(player().isStreaming());
        screen.findViewById(R.id.prev).performClick();
        phone.settle();
        assertEquals("Noon Tone", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2000 ms would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        phone.settle();
        // At least 2000 rather than exactly, because playback goes on after the seek; 2000 ms
        // shows as 0:02.
        assertTrue(player().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        phone.settle();
        assertEquals(AudioService.State.Stopped, player().getState());
        // Stopping clears the title to an empty string and brings the play button back.
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatMode() throws Exception {
        Audio266874 screen = open(Audio266874.class);

        // Row 5 is the last of the six, so under the OFF repeat mode nothing follows it; the extra
        // 500 ms gives the track room to end.
        row(screen, 5).performClick();
        phone.advance(Phone.TRACK_MILLIS + 500);
        assertEquals("OFF stops after the last track", AudioService.State.Stopped, player().getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // With single repeat the same last track starts over, so it is still Playing under its own
        // title.
        row(screen, 5).performClick();
        phone.advance(Phone.TRACK_MILLIS + 500);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Remote Tone Four", text(screen, R.id.track_title));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // One more track length ends the repeated track, and the all-tracks mode wraps to index 0.
        phone.advance(Phone.TRACK_MILLIS);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("ALL_TRACKS wraps", "Morning Tone", text(screen, R.id.track_title));
        assertTrue(shown(row(screen, 0).findViewById(R.id.row_state)));
    }

    @Test
    public void prevAndNextMoveTheListsCursorWhileAnotherListPlays() throws Exception {
        // Another list screen plays its row 0 first, so the service holds a different list when
        // the second screen opens.
        ActivityController<Audio266866> other = phone().launch(Audio266866.class);
        RecyclerView list = other.get().findViewById(R.id.recycler);
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        row(other.get(), 0).performClick();
        phone.settle();
        // The other screen is stopped but not destroyed, and the service keeps playing its track.
        other.pause().stop();
        Audio266874 screen = open(Audio266874.class);

        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // While another list plays, next and prev only move this screen's cursor: the service
        // keeps its track and the title reads "No track selected".
        screen.findViewById(R.id.prev).performClick();
        phone.settle();
        assertEquals("Evening Tone", player().getNowPlayingText());
        assertEquals("No track selected", text(screen, R.id.track_title));

        // Play hands this list to the service, starting at the cursor's track, and from then on
        // next moves the service.
        screen.findViewById(R.id.play).performClick();
        phone.settle();
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        phone.settle();
        assertEquals("now the service moves", "Noon Tone", text(screen, R.id.track_title));
    }

    @Test
    public void aSourceThatDoesNotAnswerShowsTheError() throws Exception {
        Audio266874 screen = open(Audio266874.class);
        // StandInServer on the default port is taken down, so the remote row's connection fails.
        StandInServer.start(StandInServer.DEFAULT_PORT).stop();
        try {
            row(screen, 2).performClick();
            phone.advance(100);
        } finally {
            // Restarted in finally so later tests find the server again, even if the click throws.
            StandInServer.start(StandInServer.DEFAULT_PORT);
        }
        // The failed source leaves an error message in the title and the player Stopped.
        assertEquals("Unable to play Remote Tone One", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void autoPlayTrackStartsOnceAndARebindAdoptsTheServicesList() throws Exception {
        // Boots the phone first because phone.app is read below, before any screen is launched.
        phone();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(phone.app, Audio266874.class).putExtra("AutoPlayTrack", 1);
        // Built by hand rather than through phone.launch so the launch intent can carry the
        // AutoPlayTrack extra, here row 1.
        ActivityController<Audio266874> controller = Robolectric.buildActivity(Audio266874.class, intent).setup();
        Audio266874 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        // The extra alone starts Noon Tone, index 1, with no tap.
        assertEquals("Noon Tone", player().getNowPlayingText());

        controller.pause().stop();
        // With the screen stopped, the service plays on: after one track length it has moved to
        // index 2.
        phone.advance(Phone.TRACK_MILLIS + 500);
        assertEquals("Remote Tone One", player().getNowPlayingText());
        // The restarted screen still has AutoPlayTrack 1 in its intent; the track must not start
        // again, and the screen takes on the service's list and position instead.
        controller.restart().start().resume();
        phone.settle();
        assertEquals("Remote Tone One", player().getNowPlayingText());
        assertEquals("Remote Tone One", text(screen, R.id.track_title));
        // The indicator follows the service to row 2 and leaves row 1.
        assertTrue(shown(row(screen, 2).findViewById(R.id.row_state)) && !shown(row(screen, 1).findViewById(R.id.row_state)));
        assertTrue(shown(screen, R.id.pause));
    }
}
