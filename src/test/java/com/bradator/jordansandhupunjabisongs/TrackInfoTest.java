/*
 * Exercises the Track info action of Audio266874 and the ShoutcastInfoTask lookup. chooseTrackInfo
 * sends a context item with group 6 and the row position. infoDialog then waits for the dialog
 * that replaces the progress dialog. shown maps a hidden section to null, which lets the tests
 * tell an absent field from its text. The stream row needs StandInServer on its default port; one
 * test stops it to make the lookup fail, and another feeds 7.html pages from a local HttpServer.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bradator.jordansandhupunjabisongs.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info from a track's context menu: the info dialog for an asset, a remote file and the
 * live stream, across a recreation, and the lookups that fail or are cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The failed-lookup test expects lastFailedStreamUrl to equal this exact string.
     */
    private static final String STREAM_URL = "http://localhost:8765/stream";

    private Phone phone;
    private ActivityController<Audio266874> screen;

    /** Opens the screen from the launcher; its tracks: 0, 1 assets, 2 a remote file, 3 the live stream. */
    private Audio266874 launch() throws Exception {
        phone = Phone.boot();
        screen = phone.launch(Audio266874.class);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3, 15000));
        return screen.get();
    }

    /** "Track info" in the context menu of the track at the position. */
    private void chooseTrackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.get().onContextItemSelected(item);
    }

    /** Waits for the progress dialog to give way to the info dialog. */
    private Dialog infoDialog() {
        // Any latest dialog that isn't a ProgressDialog ends the wait; isShowing is then asserted,
        // so an earlier cancelled dialog can't pass for the new one.
        assertTrue(phone.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a section of the dialog, null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsEachKindOfTrackAndSurvivesRecreation() throws Exception {
        launch();
        chooseTrackInfo(0);
        Dialog info = infoDialog();
        assertEquals("Morning Tone", shown(info, R.id.title_text));
        assertEquals("Test Artist A", shown(info, R.id.artist_text));
        assertEquals("First Album", shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        // The asset has no stream figures, so the shoutcast section is hidden.
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("A bundled track.", shown(info, R.id.description_text));
        info.cancel();

        chooseTrackInfo(2);
        info = infoDialog();
        assertEquals("Remote Tone One", shown(info, R.id.title_text));
        assertEquals("Remote Artist E", shown(info, R.id.artist_text));
        assertEquals("Remote Album One", shown(info, R.id.album_text));
        assertEquals("2011", shown(info, R.id.year_text));
        info.cancel();

        // Row 3's figures come from StandInServer's /7.html, so the server must run before that
        // row is chosen; start returns the running one if an earlier test left it up.
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        chooseTrackInfo(3);
        info = infoDialog();
        assertTrue(shown(info, R.id.title_text).startsWith("Live Radio\n\nStand-in Radio - "));
        assertNull(shown(info, R.id.artist_text));
        // Listeners read 0 because no /stream connection is open; the peak comes from the server,
        // since earlier connections in the same JVM may have raised it; 32 and 128 are its
        // MAX_LISTENERS and BITRATE_KBPS.
        String streamLines = "Stream is online\nListeners: 0 (0 unique)\nPeak listeners: " + server.getPeakListeners()
                + "\nMax listeners: 32\nBitrate: 128 kbps";
        assertEquals(streamLines, shown(info, R.id.shoutcast_text));
        assertEquals("A live stream.", shown(info, R.id.description_text));

        // A rotation keeps the open dialog.
        screen.recreate();
        phone.settle();
        info = infoDialog();
        assertEquals(streamLines, shown(info, R.id.shoutcast_text));
        info.cancel();

        // A rotation during a fetch resumes it, before the playlist is back.
        chooseTrackInfo(1);
        // recreate runs while row 1's fetch is pending, with no settle before infoDialog; row 1's
        // tags must still arrive.
        screen.recreate();
        info = infoDialog();
        assertEquals("Noon Tone", shown(info, R.id.title_text));
        assertEquals("Test Artist B", shown(info, R.id.artist_text));
        assertEquals("Second Album", shown(info, R.id.album_text));
    }

    @Test
    public void sevenHtmlFiguresAreReadInTheirOrderAndAnUnreadablePageFails() throws Exception {
        phone = Phone.boot();
        // The page sits in a one-element array so the handler lambda sees the test replace it
        // before the second lookup.
        String[] page = {"<html><body>3,1,7,50,2,64,Band, Song &amp; More</body></html>"};
        // Port 0 lets the system choose a free port, read back through getAddress, so this server
        // doesn't clash with StandInServer on 8765.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
            List<Object> heard = lookUp(url);
            ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
            assertEquals(1, heard.size());
            // The figures are read by position: current listeners, status, peak, max, unique,
            // bitrate, then the title, which keeps its commas and has &amp; decoded.
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(7, info.peakListeners);
            assertEquals(50, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Band, Song & More", info.getTitle());

            page[0] = "<html><body>Server is busy</body></html>";
            heard = lookUp(url);
            // An unreadable page gives a status of the URL with -3, followed by the shared
            // ShoutcastInfo.empty() instance.
            assertEquals(url + " -3", heard.get(0));
            assertSame(ShoutcastInfo.empty(), heard.get(1));
        } finally {
            server.stop(0);
        }
    }

    /** What a stream lookup's listener hears: each status as "streamUrl code", then the result. */
    private List<Object> lookUp(String url) {
        List<Object> heard = new ArrayList<>();
        new ShoutcastInfoTask(new TrackLookup.Listener() {
            @Override
            public void onLookupStatus(String streamUrl, int code) {
                heard.add(streamUrl + " " + code);
            }

            @Override
            public void onLookupResult(ShoutcastInfo result) {
                heard.add(result);
            }
        }).execute(url);
        // The result arrives after any statuses, so the wait ends when the last entry heard is a
        // ShoutcastInfo.
        assertTrue(phone.until(() -> heard.size() > 0 && heard.get(heard.size() - 1) instanceof ShoutcastInfo, 10000));
        return heard;
    }

    @Test
    public void failedLookupIsNotRepeatedAndFetchesThatFailOrAreCancelledEndTheProgress() throws Exception {
        Audio266874 activity = launch();
        // Starting and then stopping clears the running instance and closes port 8765, so row 3's
        // lookup can't connect; the finally block starts a new server.
        StandInServer.start(StandInServer.DEFAULT_PORT).stop();
        try {
            chooseTrackInfo(3);
            Dialog info = infoDialog();
            assertEquals(STREAM_URL, activity.lastFailedStreamUrl);
            assertEquals("Live Radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals("A live stream.", shown(info, R.id.description_text));
            info.cancel();
        } finally {
            StandInServer.start(StandInServer.DEFAULT_PORT);
        }
        // The URL that failed is not fetched again, though its server is back.
        chooseTrackInfo(3);
        // No TrackInfoTask is created for the URL kept in lastFailedStreamUrl, even though its
        // server is back.
        assertNull(activity.pendingTask);
        Dialog again = infoDialog();
        assertEquals("Live Radio", shown(again, R.id.title_text));
        assertNull(shown(again, R.id.shoutcast_text));
        again.cancel();

        // An asset that can't be opened shows the title and description only ($18).
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(1)).fileUrl = "missing.wav";
        chooseTrackInfo(1);
        Dialog info = infoDialog();
        assertEquals("Noon Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("Another bundled track.", shown(info, R.id.description_text));
        info.cancel();

        // A progress dialog with nothing pending ends with a toast ($19).
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        phone.settle();
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // Cancelling the progress dialog cancels the fetch: no info dialog follows. (The phone is
        // slow here: the fetch waits until the cancel has been handled.)
        List<Runnable> background = new ArrayList<>();
        // Background jobs are held in the list instead of run, so the fetch can't start until the
        // test runs them after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        chooseTrackInfo(2);
        TrackInfoTask fetch = activity.pendingTask;
        progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        phone.settle();
        // The held jobs run only after the cancel; the task must end cancelled and FINISHED, the
        // hidden progress dialog must stay the latest, and showingTrackInfo must be false.
        background.forEach(Runnable::run);
        phone.settle();
        assertTrue(fetch.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, fetch.getStatus());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }
}
