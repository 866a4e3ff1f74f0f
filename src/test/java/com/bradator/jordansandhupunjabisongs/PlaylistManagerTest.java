/*
 * Follows the playlist manager through its broadcasts while a list screen loads, expands, saves
 * and refreshes its playlist. boot registers a LocalBroadcastManager receiver that records each
 * manager broadcast as a short string, and hear waits for one of them, then drains everything
 * recorded so far. Tests assert that sequence, the adapter's titles and the json file in the app's
 * files folder. StandInServer is taken down, or its port held by a socket that never answers, to
 * make expansion fail or hang, and each such test restores it in a finally. Every launched screen
 * goes into screens, and closeScreens takes them down after each test and waits for the manager to
 * stop.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.arch.lifecycle.Lifecycle;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.bradator.jordansandhupunjabisongs.stubs.StandInServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio266874's playlist through Audio266874_PlaylistManager: load, expand, save and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action the manager broadcasts is this prefix plus "broadcast." plus a name; the
     * receiver strips both to keep only the name.
     */
    private static final String MANAGER = "com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.";
    /**
     * One hour in milliseconds, kept as long so the ages subtracted from currentTimeMillis stay in
     * long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Filled by the receiver and emptied by each hear call, so it only ever holds what arrived
     * since the last call.
     */
    private final List<String> heard = new ArrayList<>();
    private Phone phone;
    private File file;
    private final List<ActivityController<Audio266874>> screens = new ArrayList<>();

    /** Boots the phone and records the manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
    private void boot() throws Exception {
        phone = Phone.boot();
        // The path the manager saves to; tests check it exists, age it, or put a folder in its
        // place.
        file = phone.app.getFileStreamPath("Audio266874_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + name);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts that carry the default category would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra's key has its own prefix, separate from the action prefix
                // above.
                String status = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.STATUS");
                // A broadcast of ERROR with status CANCELLED_EXPANDING is recorded as
                // "ERROR:CANCELLED_EXPANDING", and one with no status as the bare name.
                heard.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio266874> launch() {
        ActivityController<Audio266874> screen = phone.launch(Audio266874.class);
        screens.add(screen);
        return screen;
    }

    /** Closes the screens left open and lets the manager end, so no job runs on into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio266874> screen : screens) {
            // The state is read once before any step, so a resumed screen runs pause, stop and
            // destroy in turn, and a stopped one only destroy.
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED))
                screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED))
                screen.stop();
            if (state != Lifecycle.State.DESTROYED)
                screen.destroy();
        }
        // Waits up to 20 s for the manager to end so its work does not reach into the next test;
        // the result is not asserted.
        phone.until(() -> !Audio266874_PlaylistManager.isStarted(phone.app), 20000);
    }

    /** Waits for the broadcast, then returns what was heard since the last call. */
    private List<String> hear(String last) {
        // The failure message shows everything heard so far, and the returned list also holds any
        // broadcasts that came before or after last.
        assertTrue(heard + " lacks " + last, phone.until(() -> heard.contains(last), 20000));
        List<String> got = new ArrayList<>(heard);
        heard.clear();
        return got;
    }

    private static List<String> titles(Audio266874 screen) {
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A null adapter gives an empty list rather than an exception, which the cancel test
        // relies on.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private static MenuItem refreshItem(Audio266874 screen) {
        // A PopupMenu only supplies a real Menu for the screen to fill; the refresh item it
        // returns shows whether a progress view is attached.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoadsAndRefreshFollowsTheServer() throws Exception {
        boot();
        ActivityController<Audio266874> first = launch();
        // With no saved file the first start reports NOT_FOUND, then expands the playlist and
        // saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), hear("PLAYLIST_SAVED"));
        List<String> all = List.of("Morning Tone", "Noon Tone", "Remote Tone One", "Live Radio", "Remote Tone Three", "Remote Tone Four");
        assertEquals(all, titles(first.get()));
        assertTrue(file.isFile());
        first.pause().stop().destroy();
        // Settles after destroy so the first screen's saving is done before the second launch
        // reads the file.
        phone.settle();

        Audio266874 screen = launch().get();
        // A later start loads the file, and SAVED still arrives after LOADED, which is why hear
        // waits for it.
        assertEquals("PLAYLIST_LOADED", hear("PLAYLIST_SAVED").get(0));
        assertEquals(all, titles(screen));

        // Refresh with the server down: the remote playlist drops out, the other tracks stay.
        MenuItem refresh = refreshItem(screen);
        StandInServer.start(0).stop();
        try {
            screen.onOptionsItemSelected(refresh);
            // While refreshing, the item's action view is a ProgressBar; it is cleared once
            // EXPANDED arrives.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            hear("PLAYLIST_EXPANDED");
            assertNull(refresh.getActionView());
            // Only the first four titles survive: the two remote tracks came from the server that
            // is down.
            assertEquals(all.subList(0, 4), titles(screen));
        } finally {
            StandInServer.start(StandInServer.DEFAULT_PORT);
        }
        screen.onOptionsItemSelected(refresh);
        hear("PLAYLIST_SAVED");
        assertEquals(all, titles(screen));
        // The service showed the old copy, so it follows the new one.
        assertSame(Audio266874_PlaylistManager.getLoadedPlaylist(), phone.service(AudioService.class).getPlaylist());
    }

    @Test
    public void savedFileIsLoadedForADayThenExpandedAgain() throws Exception {
        boot();
        ActivityController<Audio266874> screen = launch();
        hear("PLAYLIST_SAVED");
        // onRestart re-runs the last step: SAVED loads the file with the 24-hour limit.
        for (long age : new long[] {23 * HOUR, 25 * HOUR, -HOUR}) {
            screen.pause().stop();
            phone.settle();
            // Back-dates the file: 23 hours loads it, 25 hours is stale, and a modification time
            // an hour in the future is stale too.
            file.setLastModified(System.currentTimeMillis() - age);
            screen.restart().start().resume();
            assertEquals("age " + age, age == 23 * HOUR ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED:STALE",
                    hear("PLAYLIST_SAVED").get(0));
            // Whether loaded or expanded again, the list ends with the same six titles.
            assertEquals(6, titles(screen.get()).size());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        boot();
        StandInServer.start(0).stop();
        // A server that takes the playlist request and never answers keeps the expansion running.
        List<Socket> held = new ArrayList<>();
        // Takes the default port on the loopback address with a backlog of 5, so the manager's
        // request connects but gets no answer.
        ServerSocket silent = new ServerSocket(StandInServer.DEFAULT_PORT, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                // Keeps accepting until closing silent makes accept throw, which ends the thread.
                while (true)
                    held.add(silent.accept());
            } catch (Exception closed) {
            }
        });
        acceptor.start();
        try {
            Audio266874 screen = launch().get();
            // Waits for the manager's connection before cancelling, so the cancel hits an
            // expansion already under way.
            assertTrue(phone.until(() -> !held.isEmpty(), 5000));
            assertTrue(Audio266874_PlaylistManager.isStarted(screen));
            // The cancel reaches the manager as a startService intent with the CANCEL action.
            phone.app.startService(new Intent(MANAGER + "action.CANCEL", null, phone.app, Audio266874_PlaylistManager.class));
            phone.settle();
            assertFalse(Audio266874_PlaylistManager.isStarted(screen));
            silent.close();
            for (Socket socket : held)
                socket.close();
            // Only NOT_FOUND came before the cancel: nothing was expanded, so nothing was saved
            // and the list stays empty.
            assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), hear("ERROR:CANCELLED_EXPANDING"));
            assertEquals(0, titles(screen).size());
            assertFalse(file.exists());
        } finally {
            silent.close();
            acceptor.join(2000);
            StandInServer.start(StandInServer.DEFAULT_PORT);
        }
    }

    @Test
    public void failedSaveIsReportedAndOnStopSavesAgain() throws Exception {
        boot();
        // A folder where the file goes makes the save fail.
        assertTrue(file.mkdirs());
        ActivityController<Audio266874> screen = launch();
        // The error is third, after NOT_FOUND and EXPANDED, so the playlist is still shown and the
        // progress view is still removed.
        assertEquals("ERROR:ERROR_SAVING", hear("ERROR:ERROR_SAVING").get(2));
        assertEquals(6, titles(screen.get()).size());
        assertNull(refreshItem(screen.get()).getActionView());

        assertTrue(file.delete());
        // Once the folder is gone, stopping the screen saves again, and this time the file is
        // written.
        screen.pause().stop();
        hear("PLAYLIST_SAVED");
        assertTrue(file.isFile());
        assertTrue(Audio266874_PlaylistManager.isSaved(screen.get()));
    }
}
