/*
 * Drives the download cache end to end under Robolectric through Phone. Each test boots a fresh
 * process, opens a screen and waits for its six-row list. It then picks cache entries from the
 * context menu of row 2 and checks what the menu offers next, the player's state, the cache's
 * records and the files on disk. Menu groups above 10 are the cache entries, and offered lists
 * them in menu order, so the assertions also fix that order. Work on other threads is awaited with
 * Phone.until and its timeouts.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The download cache as a user reaches it: the track's context menu (groups 11-19) on the remote
 * track "Remote Tone One" of the first screen, the cache and player services behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Tracks that StandInServer serves once Phone.boot has started it; REMOTE is the track on row
     * 2.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote1.wav";
    private static final String REMOTE3 = "http://localhost:8765/tracks/remote3.wav";
    private static final int DOWNLOAD = 11, QUEUE = 12, PAUSE_DOWNLOAD = 13, PLAY = 14, STREAM = 15,
            PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

    private Phone phone;
    /**
     * Every opened screen, so that endProcess can take each one down.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Audio266874 screen;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void freshProcess() throws Exception {
        // The maps the cache service keeps for the process go with it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        phone = Phone.boot();
        cache = phone.service(AudioCacheService.class);
        player = phone.service(AudioService.class);
    }

    @After
    public void endProcess() {
        // The screens end first, then the services they are bound to.
        for (ActivityController<? extends Activity> controller : screens)
            controller.pause().stop().destroy();
        phone.shutdown();
    }

    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = phone.launch(type);
        screens.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Six items show that the screen has loaded its playlist; the wait allows up to 15
        // seconds.
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 15000));
        return controller.get();
    }

    /** The cache groups of the track's context menu, as a long press builds it. */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        return menu;
    }

    private List<Integer> offered(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(position);
        // Groups 10 and below belong to the menu's other entries and are left out.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the entry of the remote track's menu, without waiting for what it starts. */
    private void tap(int group) {
        // A new menu is built for each tap, so its entries match the state at that moment.
        ContextMenuBuilder menu = menu(2);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        // The message lists what was offered instead, to show the state the menu saw.
        throw new AssertionError(group + " not offered: " + offered(2));
    }

    private void select(int group) {
        tap(group);
        // select waits for the started work to settle; tap leaves the state in between open to
        // checks.
        phone.settle();
    }

    private boolean playsDownloadedRemote() {
        // Playing the downloaded track means playing it from the local file, not streaming it, and
        // that file must exist.
        return phone.until(() -> player.isPlaying() && "Remote Tone One".equals(player.getCurrentItem().title), 10000)
                && !player.isStreaming() && cache.isCached(REMOTE) && new File(cache.getLocalPath(REMOTE)).exists();
    }

    @Test
    public void downloadPlaysPausesRewindsDeletesAndQueuesFromTheTrackMenu() throws Exception {
        screen = open(Audio266874.class);
        // A track that is not cached offers download, queue and stream only.
        assertEquals(Arrays.asList(DOWNLOAD, QUEUE, STREAM), offered(2));

        select(DOWNLOAD);
        assertTrue(playsDownloadedRemote());
        // While it plays from the cache, the menu offers pause, stop, play, delete and rewind, in
        // that order.
        assertEquals(Arrays.asList(PAUSE, STOP, PLAY, DELETE, REWIND), offered(2));

        // The player records where it paused or left the track and starts it there next time.
        phone.advance(1000);
        select(PAUSE);
        int paused = cache.getPlaybackPosition(REMOTE);
        assertTrue(paused >= 1000);
        select(STOP);
        select(PLAY);
        assertTrue(phone.until(() -> player.isPlaying(), 5000));
        // Play resumes from the recorded position, not from the start.
        assertTrue(player.getCurrentPosition() >= paused);
        select(REWIND);
        assertEquals(0, cache.getPlaybackPosition(REMOTE));
        // Rewind resets both the recorded position and the player's position.
        assertTrue(player.getCurrentPosition() < paused);
        select(STOP);

        String path = cache.getLocalPath(REMOTE);
        select(DELETE);
        assertTrue(phone.until(() -> !new File(path).exists(), 5000));
        // After the delete the track is offered as uncached again, and Rewind stays.
        assertEquals(Arrays.asList(DOWNLOAD, QUEUE, STREAM, REWIND), offered(2));

        // tap, not select, so the status is still QUEUED when it is checked.
        tap(QUEUE);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(REMOTE).status);
        assertTrue(offered(2).contains(PAUSE_DOWNLOAD));
        assertTrue(phone.until(() -> cache.isCached(REMOTE) && new File(path).exists(), 10000));
        assertTrue(offered(2).containsAll(Arrays.asList(PLAY, DELETE)));
        // The finished download saved the cache file.
        assertTrue(phone.until(() -> screen.getFileStreamPath("audio_cache.dat").exists(), 5000));
        assertTrue(AudioCacheMap.read(screen.getFileStreamPath("audio_cache.dat")).isCached(REMOTE));
        // A request for a track already on disk starts no download, so no notification is left.
        assertTrue(cache.download(REMOTE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private void playOnTheSecondScreenThenOpenTheFirst() {
        // Row 2 of the second screen starts playing, so the player holds that screen's playlist.
        open(Audio266866.class).onItemClicked(2);
        assertTrue(phone.until(() -> player.isPlaying(), 5000));
        // The second screen is paused and stopped here and taken off the list, so endProcess does
        // not take it down a second time.
        screens.remove(0).pause().stop();
        screen = open(Audio266874.class);
    }

    @Test
    public void downloadPlaysThroughThePlaylistLoadWhenThePlayerHoldsAnotherPlaylist() {
        playOnTheSecondScreenThenOpenTheFirst();
        select(DOWNLOAD);
        assertTrue(playsDownloadedRemote());
        // The player now holds the first screen's playlist, whose id starts with that screen's
        // class name.
        assertTrue(player.getPlaylist().id.startsWith("Audio266874/"));
    }

    @Test
    public void downloadPlaysThroughTheExpansionWhenTheSavedPlaylistIsGone() {
        playOnTheSecondScreenThenOpenTheFirst();
        File saved = screen.getFileStreamPath("Audio266874_playlist.json");
        // Waits until the playlist file is saved and its manager service has ended before the file
        // is deleted.
        assertTrue(phone.until(() -> saved.exists() && phone.service(Audio266874_PlaylistManager.class) == null, 5000));
        assertTrue(saved.delete());
        // The load finds no file, so the screen expands the playlist and the player takes that.
        select(DOWNLOAD);
        assertTrue(playsDownloadedRemote());
    }

    @Test
    public void restartLoadsTheCacheMergesTheOldScreenFileAndSyncsRecordsWithFiles() throws Exception {
        // Builds what an earlier process left behind: a record for REMOTE whose file is gone, a
        // downloaded REMOTE3 with its file, and an older per-screen file that holds a playback
        // position for REMOTE.
        File dir = new File(phone.app.getFilesDir(), "audio_cache");
        dir.mkdirs();
        File wav = new File(dir, "remote3.wav");
        assertTrue(wav.createNewFile());
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(REMOTE, new File(dir, "remote1.wav").getPath());
        saved.setFlag(REMOTE, true); // its file is gone
        saved.setPath(REMOTE3, wav.getPath());
        saved.setStatus(REMOTE3, CacheItem.Status.DOWNLOADED);
        saved.write(phone.app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPlaybackPosition(REMOTE, 1500);
        old.write(phone.app.getFileStreamPath("Audio266874_cache.dat"));

        screen = open(Audio266874.class);
        // Opening the screen loads the cache: REMOTE3 stays cached, REMOTE is no longer cached
        // because its file is missing, and the 1500 ms position comes from the older file.
        assertTrue(phone.until(() -> cache.isCached(REMOTE3) && !cache.isCached(REMOTE)
                && cache.getPlaybackPosition(REMOTE) == 1500, 5000));
        // The older file is removed once it has been merged.
        assertFalse(phone.app.getFileStreamPath("Audio266874_cache.dat").exists());
        assertEquals(Arrays.asList(DOWNLOAD, QUEUE, STREAM, REWIND), offered(2));
        // Row 4 is offered play and delete, as a cached track is.
        assertEquals(Arrays.asList(PLAY, DELETE), offered(4));
    }

    @Test
    public void refusedPageFailsWithAnErrorAndPauseCancelsRunningAndQueuedDownloads() {
        screen = open(Audio266874.class);
        List<String> errors = new ArrayList<>();
        // Adding the default category lets the filter match an error broadcast that carries that
        // category.
        IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILE"));
            }
        }, filter);
        String page = "http://localhost:8765/page.html";
        // The page is served as text/html, so the download ends in ERROR, one error broadcast
        // names that type, and no file is left behind.
        assertTrue(cache.download(page));
        assertTrue(phone.until(() -> cache.getItem(page).status == CacheItem.Status.ERROR, 5000));
        assertTrue(errors.toString(), errors.size() == 1 && errors.get(0).contains("text/html"));
        assertFalse(new File(cache.getLocalPath(page)).exists());

        // The live stream keeps the downloader busy, so the track waits behind it.
        String stream = "http://localhost:8765/stream";
        cache.download(stream);
        assertTrue(phone.until(() -> cache.getItem(stream).status == CacheItem.Status.DOWNLOADING, 5000));
        // Queued behind the stream, the track is offered only the pause of its download.
        select(QUEUE);
        assertEquals(Arrays.asList(PAUSE_DOWNLOAD), offered(2));
        select(PAUSE_DOWNLOAD);
        // Pausing a queued download cancels it before it starts.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(REMOTE).status);
        cache.cancelDownload(stream);
        assertTrue(phone.until(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED, 5000));
        // Neither cancelled download leaves a file in the cache directory.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertEquals(Arrays.asList(DOWNLOAD, QUEUE, STREAM), offered(2));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        screen = open(Audio266874.class);
        cache.download(REMOTE3);
        // The current file is switched after the request, so the download stays tagged with
        // audio_cache.dat, which the service no longer holds in memory.
        cache.switchCurrentFile("other.dat");
        assertTrue(phone.until(() -> new File(AudioCacheMap.getDirectory(), "remote3.wav").exists(), 10000));
        assertTrue(phone.until(() -> {
            try {
                // The finished download is written to audio_cache.dat on disk.
                return AudioCacheMap.read(screen.getFileStreamPath("audio_cache.dat")).isCached(REMOTE3);
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The service's in-memory map, now that of other.dat, does not list the track.
        assertFalse(cache.isCached(REMOTE3));
    }
}
