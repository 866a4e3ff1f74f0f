/*
 * Drives one MediaPlayer through the life of each track. onStartCommand turns requests into
 * handlePlay, pause or playTrack calls. playTrack builds a player and starts prepareAsync, and the
 * player callbacks onPrepared, onCompletion and onError move on to playing, to the next track or
 * to a stop. The state field is the one record of where playback is: setStateQuietly mirrors it
 * into the held playlist, and setState also broadcasts it. A play request for a playlist that is
 * not held waits in the pending fields until a manager hands that playlist to the static instance
 * on the main thread.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Requests arrive as start intents (the
 * actions below); the state is reported through local broadcasts. An asset track is played from
 * the assets, a downloaded track from its cache file, and any other track is streamed from its
 * URL. Playback positions are kept by AudioCacheService, which this service binds to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack to onPrepared; Stopped is also the state before any track and
     * after any failure.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.bradator.jordansandhupunjabisongs.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Reads as -1 when absent, which handlePlay takes to mean that no track was asked for.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * playTrack and resume both use this id, so each call updates the one ongoing notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, set and cleared on the main thread; onPlaylistLoaded and
     * onPlaylistExpanded hand their playlist to it.
     */
    private static AudioService instance;

    /**
     * An explicit start offset in ms for the next track started; used once. When 0, the track
     * starts at the position remembered by the cache service.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Guards every player call that needs a prepared player: pause, leaveTrack, seekTo and the
     * position and duration getters; releasePlayer clears it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * The last PLAYER_TYPE received; requests without that extra keep it, and every state
     * broadcast carries it.
     */
    private int playerType;

    /**
     * A play request waiting for its playlist to be loaded by a playlist manager. autoStart is
     * set when the load is requested; setAutoStart(false) drops the request.
     */
    private boolean autoStart;
    /**
     * Kept until a handed-over playlist has this id; compared in playPendingRequest.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * Null until the binding connects and after it drops. Until it connects, positions are neither
     * saved nor read and downloaded tracks are streamed instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder holding the cache service; any other binder makes
            // this cast throw.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, once it has loaded a playlist. If a play
     * request is waiting for that playlist, the running service takes it and plays the track.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /**
     * As onPlaylistLoaded, for a playlist that a manager has expanded.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Posting to the main looper moves the hand-over off the manager's thread, so the playlist
        // and player fields are touched only on the thread where the service callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running instance no request can be waiting, so the playlist is dropped.
                if (instance != null)
                    instance.playPendingRequest(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Notification channels exist from Android O on; LOW importance makes the player
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Binding is asynchronous. cacheBound records only whether the bind was accepted, so
        // onDestroy unbinds exactly when there is a binding to undo.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // leaveTrack must come before releasePlayer, because it reads the position from the player
        // that releasePlayer discards.
        leaveTrack();
        releasePlayer();
        // No broadcast goes out here; only the state and the held playlist's marker are reset.
        setStateQuietly(State.Stopped);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * START (also the action of the bind intent) only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown or missing action matches no branch and only leaves the service running.
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The position is saved before the player is released, so the stopped track can later
            // start where it was.
            leaveTrack();
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist moves its current index first, and playTrack then starts whatever index
            // it settled on. When the playlist does not move, playback is left as it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                playTrack(playlist.getCurrentIndex());
        }

        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Without a track index a paused track resumes. A playlist id other than the held playlist's
     * makes the playlist manager load that playlist first (through the load intent); the track is
     * played once the manager hands the playlist over. The track already loaded is resumed or left
     * playing rather than restarted. A TITLE extra picks the track by title when the one at the
     * index has another title.
     */
    private void handlePlay(Intent intent) {
        // The previous player type is the default, so a request without the extra keeps it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A null id means the held playlist. Any id that differs from the held one takes the load
        // path, even while a track plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Without a load intent the request is dropped, because there is no way to get the
            // playlist.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The manager can no longer be reached, so the request is dropped.
                    autoStart = false;
                }
            }
            // The index belongs to the other playlist, so nothing is played from the held one.
            return;
        }

        // For example, PLAY without an index while Paused resumes at the paused position without
        // touching the playlist.
        if (index < 0 && state == State.Paused) {
            resume();
            return;
        }

        if (playlist == null)
            return;

        // For example, with current index 3 of 10, index 3 is kept or replayed; an invalid current
        // index falls back to the first track.
        if (index < 0)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        index = findTrack(playlist, index, title);

        AudioItem item = playlist.getItem(index);

        // For the same track while not stopped, only the current index is updated. A Playing or
        // Preparing track goes on untouched, and a Paused one resumes.
        if (state != State.Stopped && currentItem != null && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused)
                resume();
        } else
            playTrack(index);
    }

    private void playPendingRequest(Playlist newPlaylist) {
        // Only a hand-over with the awaited id is taken. Any other playlist, or one arriving after
        // setAutoStart(false), leaves the service as it is.
        if (!autoStart || newPlaylist == null || pendingPlaylistId == null
                || !pendingPlaylistId.equals(newPlaylist.id))
            return;

        // Cleared before playing, so a second hand-over of the same playlist does not restart the
        // track.
        autoStart = false;
        setPlaylist(newPlaylist);
        playTrack(findTrack(newPlaylist, pendingTrackIndex, pendingTitle));
    }

    /**
     * The track at index, unless a title is given that the track there does not have; then the
     * first track with that title. Falls back to index when no track has the title.
     */
    private static int findTrack(Playlist list, int index, String title) {
        if (title != null) {
            // For example, with title "A" and index 2 holding "B", "A" at index 0 gives 0; with no
            // "A" anywhere it gives 2. When titles repeat, the first match wins.
            AudioItem item = list.getItem(index);

            if (item == null || !title.equals(item.title)) {
                for (int i = 0; i < list.size(); i++) {
                    AudioItem candidate = list.getItem(i);
                    if (candidate != null && title.equals(candidate.title))
                        return i;
                }
            }
        }
        return index;
    }

    private void playTrack(int index) {
        // With no playlist or an invalid index, any current track goes on untouched.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // Saves the old track's position, then discards its player; in the reverse order
        // leaveTrack would find no prepared player.
        leaveTrack();
        releasePlayer();

        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        // A new player for each track; the listeners route prepare, completion and error back to
        // this service.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // These broadcasts go out before the data source is set, so receivers show the new track
        // even if opening it fails right after.
        setState(State.Preparing);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        try {
            setDataSource(currentItem);
        } catch (IOException e) {
            // fail stops the service and reports the error; no foreground notification is shown
            // for this track.
            fail();
            return;
        }
        // The service enters the foreground only once the source is open, so prepareAsync runs
        // under the notification. The result arrives in onPrepared or onError.
        startForeground(NOTIFICATION_ID, buildNotification());
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        String url = item.fileUrl;

        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "songs" and url "a.mp3" open "songs/a.mp3"; a null or empty
            // folder opens the url from the asset root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + url : url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource succeeds; a failure still
                // reaches playTrack as an IOException.
                afd.close();
            }
            streaming = false;
        } else if (item.isCacheable() && cacheService != null && cacheService.isDownloaded(url)
                && new File(cacheService.getLocalPath(url)).exists()) {
            player.setDataSource(cacheService.getLocalPath(url));
            streaming = false;
        } else {
            // Everything else plays from the URL. That includes live streams and downloads the
            // cache service does not report, for example while it is not yet connected.
            player.setDataSource(url);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so the position getters and pause work from here on.
        prepared = true;

        int start = startPosition;
        // Consumed here, so a later track does not inherit the offset.
        startPosition = 0;
        if (start <= 0)
            start = getSavedPosition(currentItem);
        // For example, a saved 30000 ms on a 25000 ms track is out of range and ignored, so the
        // track starts at 0.
        if (start > 0 && start < mp.getDuration())
            mp.seekTo(start);

        mp.start();
        setState(State.Playing);
    }

    /**
     * The finished track will start from the beginning next time. The playlist decides, by its
     * repeat and shuffle modes, which track follows, if any.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stored while the item is still at hand. The player is then released, so the leaveTrack
        // inside the next playTrack finds nothing prepared and cannot overwrite this 0.
        savePosition(currentItem, 0);
        releasePlayer();

        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A track still being prepared cannot be paused; its loading is stopped instead, and the next
     * play request starts it again.
     */
    private void pause() {
        if (state == State.Playing && prepared) {
            // The position is saved at the moment of pausing. stopForeground(true) removes the
            // notification while the service keeps running with the paused player.
            player.pause();
            savePosition(currentItem, player.getCurrentPosition());
            setState(State.Paused);
            stopForeground(true);
        } else if (state == State.Preparing) {
            // Stopping releases the half-loaded player and ends the service.
            stopPlayback();
        }
    }

    private void resume() {
        // Reached only from handlePlay in state Paused, where the prepared player is still held.
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Remembers how far the loaded track was played.
     */
    private void leaveTrack() {
        // prepared implies a live player. After releasePlayer this does nothing, so a position
        // saved earlier is kept.
        if (prepared && currentItem != null)
            savePosition(currentItem, player.getCurrentPosition());
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        // stopSelf lets the service end once no clients are bound; onDestroy then unbinds from the
        // cache service.
        stopSelf();
    }

    /**
     * Stopped goes out before the error, so receivers that blank the title on Stopped keep
     * showing the error message.
     */
    private void fail() {
        // stopPlayback leaves currentItem in place, so the message names the track that failed.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stopPlayback();
        sendLocalBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so after this call neither flag describes a player
        // that is gone.
        prepared = false;
        streaming = false;
    }

    private void savePosition(AudioItem item, int ms) {
        // Live streams store no position. Positions are keyed by fileUrl, so two items with the
        // same URL share one.
        if (cacheService != null && item != null && !item.type.isLiveStream())
            cacheService.setPlaybackPosition(item.fileUrl, ms);
    }

    private int getSavedPosition(AudioItem item) {
        if (cacheService != null && item != null && !item.type.isLiveStream())
            return cacheService.getPlaybackPosition(item.fileUrl);
        return 0;
    }

    private void setState(State newState) {
        // Each broadcast carries the state name along with the last player type received.
        setStateQuietly(newState);
        sendLocalBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * The held playlist's playerState follows the player, so its list marks the current track.
     */
    private void setStateQuietly(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that is replaced by another object no longer follows the player.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // For example, replacing list A by list B while Playing marks A Stopped and B Playing;
        // setting the same object again only refreshes its state copy.
        if (playlist != null && playlist != newPlaylist)
            playlist.playerState = State.Stopped;
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the loaded track plays from its URL rather than from an asset or a cache file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // The check keeps callers away from the MediaPlayer while it is released or still
        // preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Receivers get the requested position, not one read back from the player.
            sendLocalBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /**
     * The title of the loaded track, or its URL when it has no title; "" before any track.
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.fileUrl;
    }

    /**
     * The playlist's item that was current when the loaded track was started.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        // Callers build start intents with these getters, since the action constants are private.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getPlaylistMode() {
        // Gives SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
